/*
 * Base class for certificate profiles. It holds an optional CertificateSelector and a simple-mode
 * flag, requires subclasses to supply copy, and defines isSame as a value comparison used instead
 * of equals.
 */
package hu.zensafen.keaesz.standalone.model;

import hu.zensafen.keaesz.sign.model.CertificateSelector;

public abstract class CertificateProfile {
    private CertificateSelector certificateSelector;
    private boolean simpleModeCertificateProfile = false;

    public abstract CertificateProfile copy();

    /**
     * Two profiles match when both selectors are null, or both are set with equal common names,
     * and the simple-mode flags also agree. Selectors with CN "A" and "A" and flags false and
     * false give true; differing flags give false. A null argument or any other type gives false.
     */
    public boolean isSame(Object obj) {
        if (obj instanceof CertificateProfile) {
            CertificateProfile profile = (CertificateProfile) obj;
            return ((certificateSelector == null && profile.getCertificateSelector() == null)
                || (certificateSelector != null && profile.getCertificateSelector() != null
                && certificateSelector.getCommonName().equals(profile.getCertificateSelector()
                .getCommonName())))
                && this.simpleModeCertificateProfile == profile.isSimpleModeCertificateProfile();
        }
        return false;
    }

    public CertificateSelector getCertificateSelector() {
        return certificateSelector;
    }

    public void setCertificateSelector(CertificateSelector certificateSelector) {
        this.certificateSelector = certificateSelector;
    }

    public boolean isSimpleModeCertificateProfile() {
        return simpleModeCertificateProfile;
    }

    public void setSimpleModeCertificateProfile(boolean simpleModeCertificateProfile) {
        this.simpleModeCertificateProfile = simpleModeCertificateProfile;
    }
}
