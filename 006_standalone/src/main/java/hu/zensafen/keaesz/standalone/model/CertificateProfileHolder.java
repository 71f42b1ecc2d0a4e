/*
 * Pairs a display name with an optional CertificateProfile. toString returns the name, and the
 * name holds a fixed Hungarian placeholder until it is set.
 */
package hu.zensafen.keaesz.standalone.model;

import java.io.Serializable;

public class CertificateProfileHolder implements Serializable {

    private static final long serialVersionUID = 3450372473619959621L;

    private String name = "nincs megadva";

    private CertificateProfile certificateProfile;

    public CertificateProfile getCertificateProfile() {
        return certificateProfile;
    }

    public void setCertificateProfile(CertificateProfile certificateProfile) {
        this.certificateProfile = certificateProfile;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    /**
     * Empty means no profile is attached, whatever the name is.
     */
    public boolean isEmpty() {
        return certificateProfile == null;
    }

    @Override
    public String toString() {
        return name;
    }

    public boolean isSame(Object obj) {
        if (obj instanceof CertificateProfileHolder) {
            CertificateProfileHolder holder = (CertificateProfileHolder) obj;
            // Compares the names null-safely, then delegates to the profile's own isSame. A null
            // profile matches only another null.
            return ((name != null) ? name.equals(holder.getName()) : holder.getName() == null)
                    && ((certificateProfile != null) ? certificateProfile.isSame(holder.getCertificateProfile())
                            : holder.getCertificateProfile() == null);
        }
        return false;
    }
}
