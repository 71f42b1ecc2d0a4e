/*
 * Holds the pieces of one signing operation as a plain mutable bean: the documents, the DSS
 * service and its parameters, the data to be signed and its hash, the container format, the
 * timestamp settings and the signer's certificate token. It has no logic or checks. Each field is
 * null until its setter runs. Getters return the stored references as they are, so changing a
 * returned list or hash array changes this object's state too.
 */
package hu.zensafen.keaesz.sign.model;

import eu.europa.esig.dss.AbstractSignatureParameters;
import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.signature.AbstractSignatureService;
import eu.europa.esig.dss.x509.CertificateToken;

import java.util.List;

public class SDDSSSignatureParameters {

    private List<DSSDocument> documents;

    private ToBeSigned dataToSign;

    /**
     * The wildcard lets a service built for any DSS parameter type be stored here, so a caller
     * reading it back must know which concrete service it set.
     */
    private AbstractSignatureService<?> abstractService;

    private AbstractSignatureParameters abstractSignatureParameters;

    /**
     * Kept and returned as the same array reference, with no copy on set or get.
     */
    private byte[] hash;

    /**
     * Selects which of the container formats the operation produces.
     */
    private SignatureContainer signatureContainer;

    private TimeStampParameter timeStampParameter;

    private CertificateToken certificateToken;

    public List<DSSDocument> getDocuments() {
        return documents;
    }

    public void setDocuments(List<DSSDocument> documents) {
        this.documents = documents;
    }

    public ToBeSigned getDataToSign() {
        return dataToSign;
    }

    public void setDataToSign(ToBeSigned dataToSign) {
        this.dataToSign = dataToSign;
    }

    public AbstractSignatureService<?> getAbstractService() {
        return abstractService;
    }

    public void setAbstractService(AbstractSignatureService<?> abstractService) {
        this.abstractService = abstractService;
    }

    public AbstractSignatureParameters getAbstractSignatureParameters() {
        return abstractSignatureParameters;
    }

    public void setAbstractSignatureParameters(AbstractSignatureParameters abstractSignatureParameters) {
        this.abstractSignatureParameters = abstractSignatureParameters;
    }

    public byte[] getHash() {
        return hash;
    }

    public void setHash(byte[] hash) {
        this.hash = hash;
    }

    public SignatureContainer getSignatureContainer() {
        return signatureContainer;
    }

    public void setSignatureContainer(SignatureContainer signatureContainer) {
        this.signatureContainer = signatureContainer;
    }

    public TimeStampParameter getTimeStampParameter() {
        return timeStampParameter;
    }

    public void setTimeStampParameter(TimeStampParameter timeStampParameter) {
        this.timeStampParameter = timeStampParameter;
    }

    public CertificateToken getCertificateToken() {
        return certificateToken;
    }

    public void setCertificateToken(CertificateToken certificateToken) {
        this.certificateToken = certificateToken;
    }
}
