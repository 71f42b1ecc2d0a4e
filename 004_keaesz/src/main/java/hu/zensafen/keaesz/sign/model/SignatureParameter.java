package hu.zensafen.keaesz.sign.model;

import eu.europa.esig.dss.ASiCContainerType;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.pades.SignatureImageParameters;

import java.io.Serializable;

/**
 * Signature settings of a {@link SignRequest}: level, packaging, digest, the visual signature of a
 * PAdES signature and the ASiC container type (null means no container).
 */
public class SignatureParameter implements Serializable {

    private static final long serialVersionUID = 1L;

    private SignatureLevel signatureLevel;

    private SignaturePackaging signaturePackaging;

    private DigestAlgorithm digestAlgorithm;

    /*the stored instance is handed out, callers rewrite its text in place*/
    private transient SignatureImageParameters signatureImageParameters;

    private ASiCContainerType asicContainerType;

    public SignatureLevel getSignatureLevel() {
        return signatureLevel;
    }

    public void setSignatureLevel(SignatureLevel signatureLevel) {
        this.signatureLevel = signatureLevel;
    }

    public SignaturePackaging getSignaturePackaging() {
        return signaturePackaging;
    }

    public void setSignaturePackaging(SignaturePackaging signaturePackaging) {
        this.signaturePackaging = signaturePackaging;
    }

    public DigestAlgorithm getDigestAlgorithm() {
        return digestAlgorithm;
    }

    public void setDigestAlgorithm(DigestAlgorithm digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    public SignatureImageParameters getSignatureImageParameters() {
        return signatureImageParameters;
    }

    public void setSignatureImageParameters(SignatureImageParameters signatureImageParameters) {
        this.signatureImageParameters = signatureImageParameters;
    }

    public ASiCContainerType getAsicContainerType() {
        return asicContainerType;
    }

    public void setAsicContainerType(ASiCContainerType asicContainerType) {
        this.asicContainerType = asicContainerType;
    }
}
