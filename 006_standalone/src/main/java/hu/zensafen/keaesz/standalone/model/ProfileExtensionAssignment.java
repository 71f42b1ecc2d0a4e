/*
 * JavaFX-observable row that ties one file extension to its signing settings: certificate profile
 * holder, signature level, timestamp profile, digest algorithm and packaging. Each value lives in
 * its own property so a view can bind to it. The plain getters and setters read and write through
 * those same properties, so a change made either way reaches every listener. Every property starts
 * with a null value until a setter or binding fills it.
 */
package hu.zensafen.keaesz.standalone.model;

import javafx.beans.property.ObjectProperty;
import javafx.beans.property.SimpleObjectProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ProfileExtensionAssignment {

    /**
     * The property objects are final and only their values change, so a binding made once stays
     * attached for the whole life of the row.
     */
    private final StringProperty extension;
    private final ObjectProperty<CertificateProfileHolder> certificateProfileHolder;
    private final ObjectProperty<KeaeszSignatureLevel> signatureLevel;
    private final ObjectProperty<TimestampProfile> timestampProfile;
    private final ObjectProperty<KeaeszDigestAlgorithm> digestAlgorithm;
    private final ObjectProperty<KeaeszSignaturePackaging> packaging;

    /**
     * No defaults are applied: extension and all five settings are null right after construction.
     */
    public ProfileExtensionAssignment() {
        this.extension = new SimpleStringProperty();
        this.certificateProfileHolder = new SimpleObjectProperty();
        this.signatureLevel = new SimpleObjectProperty();
        this.timestampProfile = new SimpleObjectProperty();
        this.digestAlgorithm = new SimpleObjectProperty();
        this.packaging = new SimpleObjectProperty();
    }

    public StringProperty extensionProperty() {
        return extension;
    }

    public String getExtension() {
        return this.extension.get();
    }

    public void setExtension(String extension) {
        this.extension.set(extension);
    }

    public ObjectProperty<KeaeszDigestAlgorithm> digestAlgorithmProperty() {
        return digestAlgorithm;
    }

    public KeaeszDigestAlgorithm getDigestAlgorithm() {
        return this.digestAlgorithm.get();
    }

    public void setDigestAlgorithm(KeaeszDigestAlgorithm keaeszDigestAlgorithm) {
        this.digestAlgorithm.set(keaeszDigestAlgorithm);
    }

    public ObjectProperty<TimestampProfile> timestampProfileProperty() {
        return timestampProfile;
    }

    public TimestampProfile getTimestampProfile() {
        return this.timestampProfile.get();
    }

    public void setTimestampProfile(TimestampProfile timestampProfile) {
        this.timestampProfile.set(timestampProfile);
    }

    /**
     * The accessor name differs from the field. This exposes the holder property, and the getter
     * below returns the holder itself, not the certificate profile inside it.
     */
    public ObjectProperty<CertificateProfileHolder> certificateProfileProperty() {
        return certificateProfileHolder;
    }

    public CertificateProfileHolder getCertificateProfileHolder() {
        return this.certificateProfileHolder.get();
    }

    public void setCertificateProfileHolder(CertificateProfileHolder certificateProfile) {
        this.certificateProfileHolder.set(certificateProfile);
    }

    /**
     * Level and packaging have the same property, getter and setter shape as the other settings;
     * only their setters are declared final.
     */
    public ObjectProperty<KeaeszSignatureLevel> signatureLevelProperty() {
        return signatureLevel;
    }

    public KeaeszSignatureLevel getSignatureLevel() {
        return this.signatureLevel.get();
    }

    public final void setSignatureLevel(KeaeszSignatureLevel signatureLevel) {
        this.signatureLevel.set(signatureLevel);
    }

    public ObjectProperty<KeaeszSignaturePackaging> packagingProperty() {
        return packaging;
    }

    public KeaeszSignaturePackaging getPackaging() {
        return this.packaging.get();
    }

    public final void setPackaging(KeaeszSignaturePackaging packaging) {
        this.packaging.set(packaging);
    }
}
