/*
 * Turns a row's chosen digest, signature level and packaging into DSS signature parameters, and
 * then builds the sign request from the row's certificate profile and timestamp profile. Callers
 * such as SignTask.process first call createSignatureParameter, then pass its result to
 * createSignRequest, and treat a null request as "do not sign". The certificate branch fills the
 * token bytes, password, selector and store type. The timestamp branch then chooses a trust store
 * and key store, or for some profile types a nested timestamp request, from the row's timestamp
 * profile type. setErrorMessage turns any exception caught by a caller into the row's message.
 */
package hu.zensafen.keaesz.standalone.services;

import eu.europa.esig.dss.ASiCContainerType;
import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;

import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.SignatureParameter;
import hu.zensafen.keaesz.sign.model.StoreType;
import hu.zensafen.keaesz.sign.model.TimeStampParameter;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.model.CertificateProfile;
import hu.zensafen.keaesz.standalone.model.ExtraData;
import hu.zensafen.keaesz.standalone.model.JKSCertificateProfile;
import hu.zensafen.keaesz.standalone.model.KeaeszDigestAlgorithm;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureLevel;
import hu.zensafen.keaesz.standalone.model.KeaeszSignaturePackaging;
import hu.zensafen.keaesz.standalone.model.MSCAPICertificateProfile;
import hu.zensafen.keaesz.standalone.model.P11CertificateProfile;
import hu.zensafen.keaesz.standalone.model.P12CertificateProfile;
import hu.zensafen.keaesz.standalone.model.SignableFile;
import hu.zensafen.keaesz.standalone.model.TimestampProfileType;
import hu.zensafen.keaesz.standalone.utils.EncryptDecryptUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Builds the sign request of one row from its certificate and timestamp profile, the same way for
 * BundledSignTask, SignTask and CLISignController.
 */
public final class SignRequestBuilder {

    /**
     * Shared by all static methods; it logs why a request could not be built.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(SignRequestBuilder.class);

    /**
     * The class has only static methods, so the private constructor keeps it from being
     * instantiated.
     */
    private SignRequestBuilder() {
    }

    /**
     * Maps the application's digest, level and packaging to the DSS ones.
     */
    public static SignatureParameter createSignatureParameter(KeaeszDigestAlgorithm digestAlgorithm,
            KeaeszSignatureLevel signatureLevel, KeaeszSignaturePackaging signaturePackaging) {
        SignatureParameter signatureParameter = new SignatureParameter();

        // The application's constant names must equal the DSS DigestAlgorithm names, or valueOf
        // throws IllegalArgumentException; a null digestAlgorithm throws a NullPointerException.
        signatureParameter.setDigestAlgorithm(DigestAlgorithm.valueOf(digestAlgorithm.name()));

        // The level is matched by its enum name, so the ASiC-E test below works on the name text
        // and not on the enum value.
        String signatureLevelName = signatureLevel.name();

        // Signature levels named "ASiC_E_*" are mapped to the matching XAdES level inside an
        // ASiC-E container. For example, ASiC_E_BASELINE_B becomes XAdES_BASELINE_B. Other
        // names must exactly match a SignatureLevel constant, otherwise valueOf throws.
        if (signatureLevelName.toLowerCase().contains("asic_e")) {
            signatureParameter.setSignatureLevel(SignatureLevel.valueOf(signatureLevelName.replace("ASiC_E_", "XAdES_")));
            signatureParameter.setAsicContainerType(ASiCContainerType.ASiC_E);
        } else {
            signatureParameter.setSignatureLevel(SignatureLevel.valueOf(signatureLevelName));
            // Clears the container type explicitly, so a non-ASiC level never carries an ASiC
            // container setting into signing.
            signatureParameter.setAsicContainerType(null);
        }

        // Packaging is mapped by name like the digest, e.g. ENVELOPED maps only if DSS has a
        // constant of that exact name.
        signatureParameter.setSignaturePackaging(SignaturePackaging.valueOf(signaturePackaging.name()));
        return signatureParameter;
    }

    /**
     * The request for the documents with the row's certificate (when certificateRequired) and
     * timestamp profile. Returns null, with the row's message set, when a certificate is required
     * and the row has no usable certificate profile.
     */
    public static SignRequest createSignRequest(SignableFile signableFile, List<DSSDocument> documents,
            SignatureParameter signatureParameter, boolean certificateRequired) throws Exception {
        // Read once for the certificate branch; the GOVCA_ESZIG timestamp branch reads the profile
        // again from the row.
        CertificateProfile choosenCertificateProfile = signableFile.getCertificateProfile();

        SignRequest signRequest = new SignRequest();

        signRequest.setDocuments(documents);

        signRequest.setSignatureParameter(signatureParameter);

        // When no certificate is required, as in SignTask's extend mode with a non-GOVCA_ESZIG
        // timestamp, none of the token setters is called and the flow goes straight to the
        // timestamp part.
        if (!certificateRequired) {
            LOGGER.debug("A kéréshez nem kell aláíró tanúsítvány.");
        } else if (choosenCertificateProfile != null) {
            if (choosenCertificateProfile instanceof P12CertificateProfile) {

                P12CertificateProfile certificateProfile = (P12CertificateProfile) choosenCertificateProfile;

                // The whole key store file is read into memory as bytes and the stream is closed
                // by try-with-resources. A missing or unreadable file throws, and the exception
                // reaches the caller, which sets the row's message through setErrorMessage.
                try (InputStream certProfileFile = new FileInputStream(certificateProfile.getFile())) {
                    signRequest.setSignatureToken(IOUtils.toByteArray(certProfileFile));
                }

                signRequest.setSignatureTokenPassword(certificateProfile.getPassword());
                signRequest.setSigningCertificateSelector(certificateProfile.getCertificateSelector());
                // The store type tells the signing side how to open the token bytes; P12, JKS and
                // P11 profiles differ here and in the slot index.
                signRequest.setSignatureTokenType(StoreType.PKCS12);
            } else if (choosenCertificateProfile instanceof JKSCertificateProfile) {
                JKSCertificateProfile certificateProfile = (JKSCertificateProfile) choosenCertificateProfile;

                try (InputStream certProfileFile = new FileInputStream(certificateProfile.getFile())) {
                    signRequest.setSignatureToken(IOUtils.toByteArray(certProfileFile));
                }

                signRequest.setSignatureTokenPassword(certificateProfile.getPassword());
                signRequest.setSigningCertificateSelector(certificateProfile.getCertificateSelector());
                signRequest.setSignatureTokenType(StoreType.JKS);
            } else if (choosenCertificateProfile instanceof P11CertificateProfile) {
                P11CertificateProfile certificateProfile = (P11CertificateProfile) choosenCertificateProfile;

                try (InputStream certProfileFile = new FileInputStream(certificateProfile.getFile())) {
                    signRequest.setSignatureToken(IOUtils.toByteArray(certProfileFile));
                }

                signRequest.setSignatureTokenPassword(certificateProfile.getPassword());

                signRequest.setSigningCertificateSelector(certificateProfile.getCertificateSelector());
                signRequest.setSignatureTokenType(StoreType.PKCS11);
                // Only PKCS11 profiles pass a slot index, which selects the token slot on the
                // device described by the profile file.
                signRequest.setSlotIndex(certificateProfile.getSlotIndex());
            } else if (choosenCertificateProfile instanceof MSCAPICertificateProfile) {
                MSCAPICertificateProfile certificateProfile = (MSCAPICertificateProfile) choosenCertificateProfile;
                // MSCAPI profiles set no token bytes and no password; only the selector and the
                // store type are filled.
                signRequest.setSigningCertificateSelector(certificateProfile.getCertificateSelector());
                signRequest.setSignatureTokenType(StoreType.MSCAPI);
            } else {

                LOGGER.warn("Nincs kijelölt tanúsítvány a tanúsítványprofilban, így a fájl nem írható alá.");

                signableFile.setMessage("Nincs kijelölt tanúsítvány a tanúsítványprofilban, így a fájl nem írható alá.");

                // An unrecognised profile type or a missing profile returns null at once, with the
                // row's message set; the callers then fail without signing.
                return null;
            }
        } else {

            LOGGER.warn("Nincs kiválasztott tanúsítványprofil a fájlhoz, így az nem írható alá.");

            // The row's message is what the user sees in the list, so it is set before returning
            // null; callers count the row as not done.
            signableFile.setMessage("Nincs kiválasztott tanúsítványprofil a fájlokhoz, így az nem írható alá.");

            return null;
        }

        // A timestamp is requested only when the row has a timestamp profile with a non-blank URL;
        // otherwise the request carries no timestamp parameter.
        if (signableFile.getTimestampProfile() != null && StringUtils.isNotBlank(signableFile.getTimestampProfile().getTimestampURL())) {
            if (signableFile.getTimestampProfile().getTimestampProfileType() == TimestampProfileType.OTHER) {
                // OTHER profiles use the key store and trust store from the profile itself, each
                // one only when its path is not blank.
                TimeStampParameter timeStampParameter = new TimeStampParameter(signableFile.getTimestampProfile().getTimestampURL());

                if(StringUtils.isNotBlank(signableFile.getTimestampProfile().getKeystoreFile())){
                    String keyStorePath = signableFile.getTimestampProfile().getKeystoreFile();
                    String keyStorePassword = signableFile.getTimestampProfile().getKeystoreFilePassword();

                    timeStampParameter.setKeyStorePath(new File(keyStorePath));
                    timeStampParameter.setKeyStorePassword(keyStorePassword);
                    // The store type comes from the file extension, ignoring case: "ts.JKS" gives
                    // JKS, while "ts.p12" or a name with no extension gives PKCS12.
                    timeStampParameter.setKeyStoreType(signableFile.getTimestampProfile().getKeystoreFile().toLowerCase().endsWith(".jks") ? StoreType.JKS : StoreType.PKCS12);
                }

                if(StringUtils.isNotBlank(signableFile.getTimestampProfile().getTruststoreFile())){
                    String trustStorePath = signableFile.getTimestampProfile().getTruststoreFile();
                    String trustStorePassword = signableFile.getTimestampProfile().getTruststoreFilePassword();

                    timeStampParameter.setTrustStorePath(new File(trustStorePath));
                    timeStampParameter.setTrustStorePassword(trustStorePassword);
                    timeStampParameter.setTrustStoreType(signableFile.getTimestampProfile().getTruststoreFile().toLowerCase().endsWith(".jks") ? StoreType.JKS : StoreType.PKCS12);
                }

                signRequest.setTimeStampParameter(timeStampParameter);
            } else if (signableFile.getTimestampProfile().getTimestampProfileType() == TimestampProfileType.GOVCA_AUTH_CERT) {
                // GOVCA_AUTH_CERT uses the bundled trust store and, if set, a client key store
                // from the profile.
                TimeStampParameter timeStampParameter = new TimeStampParameter(signableFile.getTimestampProfile().getTimestampURL());

                // The bundled trust store resource is copied to the temp folder on every call,
                // overwriting any earlier copy, because the timestamp parameter takes a file path
                // and not a stream.
                try (InputStream in = SignRequestBuilder.class.getResourceAsStream("/nisz_timestamp.jks");
                     FileOutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir") + File.separator + "nisz_timestamp.jks"))) {

                    IOUtils.copy(in, out);
                }

                timeStampParameter.setTrustStorePath(new File(System.getProperty("java.io.tmpdir") + File.separator + "nisz_timestamp.jks"));
                timeStampParameter.setTrustStorePassword("changeit");
                timeStampParameter.setTrustStoreType(StoreType.JKS);

                if(StringUtils.isNotBlank(signableFile.getTimestampProfile().getKeystoreFile())){
                    String keyStorePath = signableFile.getTimestampProfile().getKeystoreFile();

                    String keyStorePassword = null;

                    // With eKAT enabled, the key store password from the decrypted extra data
                    // takes precedence. The profile's own password is used when there is no extra
                    // data or the decryption yields null.
                    if (VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()) {

                        if (VeltavoPropertyProvider.getInstance().getConfiguration().getExtraData() != null) {

                            ExtraData extraData = EncryptDecryptUtils.getExtraData(VeltavoPropertyProvider.getInstance().getConfiguration().getExtraData());

                            if (extraData != null) {

                                keyStorePassword = EncryptDecryptUtils.decryptAsString(extraData.getTimestampPassword());

                            }
                        }
                        if (keyStorePassword == null) {
                            keyStorePassword = signableFile.getTimestampProfile().getKeystoreFilePassword();
                        }

                    } else {
                        keyStorePassword = signableFile.getTimestampProfile().getKeystoreFilePassword();
                    }

                    timeStampParameter.setKeyStorePath(new File(keyStorePath));
                    timeStampParameter.setKeyStorePassword(keyStorePassword);
                    timeStampParameter.setKeyStoreType(signableFile.getTimestampProfile().getKeystoreFile().toLowerCase().endsWith(".jks") ? StoreType.JKS : StoreType.PKCS12);
                }

                signRequest.setTimeStampParameter(timeStampParameter);
            } else if (signableFile.getTimestampProfile().getTimestampProfileType() == TimestampProfileType.GOVCA_ESZIG || signableFile.getTimestampProfile().getTimestampProfileType() == null) {
                TimeStampParameter timeStampParameter = new TimeStampParameter(signableFile.getTimestampProfile().getTimestampURL());

                try (InputStream in = SignRequestBuilder.class.getResourceAsStream("/nisz_timestamp.jks");
                     FileOutputStream out = new FileOutputStream(new File(System.getProperty("java.io.tmpdir") + File.separator + "nisz_timestamp.jks"))) {

                    IOUtils.copy(in, out);
                }

                timeStampParameter.setTrustStorePath(new File(System.getProperty("java.io.tmpdir") + File.separator + "nisz_timestamp.jks"));
                timeStampParameter.setTrustStorePassword("changeit");
                timeStampParameter.setTrustStoreType(StoreType.JKS);

                // The timestamp request is signed with the signer's own token. Type, password and
                // selector are copied from the main request, so with certificateRequired false
                // they are whatever the main request holds without the certificate branch.
                SignRequest timestampSignRequest = new SignRequest();

                timestampSignRequest.setSignatureTokenType(signRequest.getSignatureTokenType());
                timestampSignRequest.setSignatureTokenPassword(signRequest.getSignatureTokenPassword());
                timestampSignRequest.setSigningCertificateSelector(signRequest.getSigningCertificateSelector());

                // The nested request is attached before its token bytes are set below. This works
                // because the parameter holds the object itself, not a copy of its fields.
                timeStampParameter.setTimestampSignRequest(timestampSignRequest);

                // The certificate file is read a second time for the nested request; an MSCAPI
                // profile matches none of these branches, so it gets no token bytes here.
                if (signableFile.getCertificateProfile() instanceof P12CertificateProfile) {

                    P12CertificateProfile certificateProfile = (P12CertificateProfile) signableFile.getCertificateProfile();

                    try (InputStream certProfileFile = new FileInputStream(certificateProfile.getFile())) {
                        timestampSignRequest.setSignatureToken(IOUtils.toByteArray(certProfileFile));
                    }

                } else if (signableFile.getCertificateProfile() instanceof JKSCertificateProfile) {
                    JKSCertificateProfile certificateProfile = (JKSCertificateProfile) signableFile.getCertificateProfile();

                    try (InputStream certProfileFile = new FileInputStream(certificateProfile.getFile())) {
                        timestampSignRequest.setSignatureToken(IOUtils.toByteArray(certProfileFile));
                    }

                } else if (signableFile.getCertificateProfile() instanceof P11CertificateProfile) {
                    P11CertificateProfile certificateProfile = (P11CertificateProfile) signableFile.getCertificateProfile();

                    try (InputStream certProfileFile = new FileInputStream(certificateProfile.getFile())) {
                        timestampSignRequest.setSignatureToken(IOUtils.toByteArray(certProfileFile));
                    }
                }

                signRequest.setTimeStampParameter(timeStampParameter);
            }
        }

        // Without a usable timestamp profile the request is returned with documents, parameters
        // and any token set, but no timestamp.
        return signRequest;
    }

    /**
     * Sets the row's message for a failed signing or extension; failed is the message's lead.
     */
    public static void setErrorMessage(SignableFile signableFile, Exception signingException, String failed) {
        // A null message, or one containing the text "null", is reported as a configuration error.
        // For example, a NullPointerException without a message gives failed + " [Konfigurációs
        // hiba!]".
        if(signingException.getMessage()!=null && !signingException.getMessage().contains("null")) {
            // The known texts are checked in order and the first match wins. These replace the
            // whole message with a fixed text, so the failed lead is dropped.
            if(signingException.getMessage()!=null && signingException.getMessage().contains("Document format not recognized/handled")){
                signableFile.setMessage("Nem támogatott formátum!");
            }
            else if (signingException.getMessage()!=null && signingException.getMessage().contains("There is no signature to extend!")){
                signableFile.setMessage("Nincs aláírás, amit ki lehetne terjeszteni!");
            }
            else if (signingException.getMessage()!=null && signingException.getMessage().contains("Error: End-of-File, expected line")){
                signableFile.setMessage("Nem megfelelő formátum.");
            }
            else {
                // Any other text is shown after the lead. For example, failed "Aláírás nem
                // sikerült!" and message "timeout" give "Aláírás nem sikerült! [timeout]".
                signableFile.setMessage(failed + " [" + signingException.getMessage() + "]");
            }
        } else {
            signableFile.setMessage(failed + " [Konfigurációs hiba!]");
        }
    }
}
