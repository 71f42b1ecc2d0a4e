package hu.zensafen.keaesz.sign.model;

import eu.europa.esig.dss.DSSDocument;

import java.io.Serializable;
import java.util.List;

/**
 * SignRequest class. This class is used as a parameter in sign requests for the {@link SignService}
 */
public class SignRequest implements Serializable {

    private static final long serialVersionUID = 1774621798465532540L;

    //necessary field, the documents that are designated to the api to be signed
    private List<DSSDocument> documents;

    /*sign parameters*/
    private SignatureParameter signatureParameter;
    /*key store token data, file as byte[]  */
    private byte[] signatureToken;

    /*key store password*/
    private String signatureTokenPassword;

    /*key store type*/
    private StoreType signatureTokenType;

    /*special field for PKCS11 type for specifying slot index*/
    private Integer slotIndex;

    /**
     * Read by NISZTimestampService through toString for callback approval, so it must be set when
     * a callback is used.
     */
    private CertificateSelector signingCertificateSelector;

    /**
     * Holds timestamping settings; for NISZ it carries a nested request used to sign the timestamp
     * request.
     */
    private TimeStampParameter timeStampParameter;

    /*flag for the old xades format, set when signing government timestamp requests*/
    private boolean oldXaDeSFormat;

    public List<DSSDocument> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DSSDocument> documents) {
        this.documents = documents;
    }

    public SignatureParameter getSignatureParameter() {
        return signatureParameter;
    }

    public void setSignatureParameter(SignatureParameter signatureParameter) {
        this.signatureParameter = signatureParameter;
    }


    public byte[] getSignatureToken() {
        return signatureToken;
    }

    public void setSignatureToken(byte[] signatureToken) {
        this.signatureToken = signatureToken;
    }


    public String getSignatureTokenPassword() {
        return signatureTokenPassword;
    }

    public void setSignatureTokenPassword(String signatureTokenPassword) {
        this.signatureTokenPassword = signatureTokenPassword;
    }


    public StoreType getSignatureTokenType() {
        return signatureTokenType;
    }

    public void setSignatureTokenType(StoreType signatureTokenType) {
        this.signatureTokenType = signatureTokenType;
    }

    public Integer getSlotIndex() {
        return slotIndex;
    }

    public void setSlotIndex(Integer slotIndex) {
        this.slotIndex = slotIndex;
    }

    public CertificateSelector getSigningCertificateSelector() {
        return signingCertificateSelector;
    }

    public void setSigningCertificateSelector(CertificateSelector signingCertificateSelector) {
        this.signingCertificateSelector = signingCertificateSelector;
    }

    public TimeStampParameter getTimeStampParameter() {
        return timeStampParameter;
    }

    public void setTimeStampParameter(TimeStampParameter timeStampParameter) {
        this.timeStampParameter = timeStampParameter;
    }

    /**
     * Set to true by NISZTimestampService before signing each timestamp request.
     */
    public boolean isOldXaDeSFormat() {
        return oldXaDeSFormat;
    }

    public void setOldXaDeSFormat(boolean oldXaDeSFormat) {
        this.oldXaDeSFormat = oldXaDeSFormat;
    }
}
