/*
 * Holds the signing options as typed values rather than raw text. These are the input files as
 * File objects, the certificate store type and profile, the signature level, packaging and digest
 * as model types, a visual-signature profile and the timestamp settings. The output file and proxy
 * values come from the base class. Every reference starts null and every flag starts false. The
 * setters store what they are given without validation or cross-checks, so the consistency of the
 * values depends entirely on whoever fills this object.
 */
package hu.zensafen.keaesz.standalone.cli;

import hu.zensafen.keaesz.standalone.model.CertificateProfile;
import hu.zensafen.keaesz.standalone.model.CertificateTypes;
import hu.zensafen.keaesz.standalone.model.KeaeszDigestAlgorithm;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureLevel;
import hu.zensafen.keaesz.standalone.model.KeaeszSignaturePackaging;
import hu.zensafen.keaesz.standalone.model.TimestampProfile;
import hu.zensafen.keaesz.standalone.model.VisualSignatureProfile;

import java.io.File;
import java.util.List;

/**
 * A Keaesz Standalone CLI program aláíró paramétereinek az osztálya
 *
 */
public class KeaeszCLISignParameters extends KeaeszCLIParameters {

    /**
     * Files here are File objects, unlike the path strings in KeaeszCLIArguments; the getter
     * returns the same list reference the setter stored.
     */
    private List<File> inputFiles;

    /**
     * storeType and certificateProfile are set separately, and nothing in this class checks that
     * they match.
     */
    private CertificateTypes storeType;
    private CertificateProfile certificateProfile;

    private KeaeszSignatureLevel signatureLevel;
    private KeaeszSignaturePackaging signaturePackaging;
    private KeaeszDigestAlgorithm digestAlgorithm;

    /**
     * This class has no visual-signature flag, only this profile reference, which stays null until
     * it is set.
     */
    private VisualSignatureProfile visualSignatureSettings;

    /**
     * The flag and the profile are set separately, so the flag can be true while timestampProfile
     * is still null.
     */
    private boolean timestampRequired;
    private TimestampProfile timestampProfile;
    /**
     * The two store types are Strings, not typed model values, and are stored unchanged.
     */
    private String timestampTruststoreType;
    private String timestampKeystoreType;
    /**
     * Defaults to false and is independent of timestampRequired.
     */
    private boolean timestampSignRequired;


    public List<File> getInputFiles() {
        return inputFiles;
    }

    public void setInputFiles(List<File> inputFiles) {
        this.inputFiles = inputFiles;
    }

    public CertificateTypes getStoreType() {
        return storeType;
    }

    public void setStoreType(CertificateTypes storeType) {
        this.storeType = storeType;
    }

    public CertificateProfile getCertificateProfile() {
        return certificateProfile;
    }

    public void setCertificateProfile(CertificateProfile certificateProfile) {
        this.certificateProfile = certificateProfile;
    }

    public KeaeszSignatureLevel getSignatureLevel() {
        return signatureLevel;
    }

    public void setSignatureLevel(KeaeszSignatureLevel signatureLevel) {
        this.signatureLevel = signatureLevel;
    }

    public KeaeszSignaturePackaging getSignaturePackaging() {
        return signaturePackaging;
    }

    public void setSignaturePackaging(KeaeszSignaturePackaging signaturePackaging) {
        this.signaturePackaging = signaturePackaging;
    }

    public KeaeszDigestAlgorithm getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(KeaeszDigestAlgorithm digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public VisualSignatureProfile getVisualSignatureSettings() {
        return visualSignatureSettings;
    }

    public void setVisualSignatureSettings(VisualSignatureProfile visualSignatureSettings) {
        this.visualSignatureSettings = visualSignatureSettings;
    }

    public boolean isTimestampRequired() {
        return timestampRequired;
    }

    public void setTimestampRequired(boolean timestampRequired) {
        this.timestampRequired = timestampRequired;
    }

    public TimestampProfile getTimestampProfile() {
        return timestampProfile;
    }

    public void setTimestampProfile(TimestampProfile timestampProfile) {
        this.timestampProfile = timestampProfile;
    }

    public boolean isTimestampSignRequired() {
        return timestampSignRequired;
    }

    public void setTimestampSignRequired(boolean timestampSignRequired) {
        this.timestampSignRequired = timestampSignRequired;
    }

    public String getTimestampTruststoreType() {
        return timestampTruststoreType;
    }

    public void setTimestampTruststoreType(String timestampTruststoreType) {
        this.timestampTruststoreType = timestampTruststoreType;
    }

    public String getTimestampKeystoreType() {
        return timestampKeystoreType;
    }

    public void setTimestampKeystoreType(String timestampKeystoreType) {
        this.timestampKeystoreType = timestampKeystoreType;
    }
}
