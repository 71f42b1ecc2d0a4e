/*
 * Creates, signs and extends PAdES, XAdES, CAdES and ASiC signatures with the DSS library. A
 * signature is made in three steps that share one SDDSSSignatureParameters object. First,
 * getDataToSign chooses a format from the signature level's name and the ASiC container type,
 * builds the matching parameters and service, and computes the bytes to be signed. Next,
 * sign(ToBeSigned, ...) turns those bytes into a SignatureValue through the provider's token or
 * another application. Last, signDocument reuses the stored parameters and service to embed the
 * value, adding a timestamp source when the attached TimeStampParameter has a URL.
 * sign(SignRequest) runs the three steps in that order, while extend builds fresh parameters for a
 * document that is already signed. Every service gets a new certificate verifier, and building one
 * refreshes the trusted lists over the network. The timestamp URL, the callback and the proxy
 * manager fields are read whenever timestamp sources and verifiers are built.
 */
package hu.zensafen.keaesz.sign.service;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.EncryptionAlgorithm;
import eu.europa.esig.dss.SignatureValue;
import eu.europa.esig.dss.ToBeSigned;
import eu.europa.esig.dss.asic.ASiCWithCAdESSignatureParameters;
import eu.europa.esig.dss.asic.ASiCWithXAdESSignatureParameters;
import eu.europa.esig.dss.asic.signature.ASiCWithCAdESService;
import eu.europa.esig.dss.asic.signature.ASiCWithXAdESService;
import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.commons.NativeCommonsDataLoader;
import eu.europa.esig.dss.client.http.commons.OCSPDataLoader;
import eu.europa.esig.dss.client.http.proxy.ProxyPreferenceManager;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.client.tsp.OnlineTSPSource;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.tsl.service.TSLRepository;
import eu.europa.esig.dss.tsl.service.TSLValidationJob;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.x509.CertificateToken;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;

import hu.zensafen.keaesz.sign.model.CertificateSelector;
import hu.zensafen.keaesz.sign.model.SDDSSSignatureParameters;
import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.SignatureContainer;
import hu.zensafen.keaesz.sign.model.SignatureParameter;
import hu.zensafen.keaesz.sign.model.StoreType;
import hu.zensafen.keaesz.sign.model.TimeStampParameter;
import hu.zensafen.keaesz.tsp.callback.GOVCATimestampSignCallback;
import hu.zensafen.keaesz.tsp.handler.GOVCATimestampDataLoader;
import hu.zensafen.keaesz.utils.TrustedListSettings;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instances hold only the timestamp settings and the proxy manager. Everything tied to one
 * signature travels in the SDDSSSignatureParameters passed between getDataToSign and signDocument.
 */
public class SignService {

    private static final Logger LOGGER = LoggerFactory.getLogger(SignService.class);

    /**
     * Passed as the second URL to every GOVCATimestampDataLoader, alongside the request's own
     * timestamp URL. It is null when the no-argument constructor is used.
     */
    private String niszTimestampURL;

    /**
     * Handed unchanged to every GOVCATimestampDataLoader that getTspSource creates.
     */
    private GOVCATimestampSignCallback approvalContentToSignCallback;

    /**
     * When non-null, this manager is applied to the shared HTTP loader of each certificate
     * verifier and to each timestamp data loader. It is not applied to the OCSP loader.
     */
    private ProxyPreferenceManager proxyPreferenceManager;

    public ProxyPreferenceManager getProxyPreferenceManager() {
        return proxyPreferenceManager;
    }

    /**
     * This field is read when verifiers and timestamp sources are created, not afterwards. Set it
     * before calling getDataToSign, signDocument or extend so that their loaders pick it up.
     */
    public void setProxyPreferenceManager(ProxyPreferenceManager proxyPreferenceManager) {
        this.proxyPreferenceManager = proxyPreferenceManager;
    }

    /**
     * Leaves niszTimestampURL and the callback null, and getTspSource passes those nulls on to the
     * data loader.
     */
    public SignService() {
    }

    public SignService(String niszTimestampURL, GOVCATimestampSignCallback approvalContentToSignCallback) {
        this.niszTimestampURL = niszTimestampURL;
        this.approvalContentToSignCallback = approvalContentToSignCallback;
    }

    /**
     * Checks whether the key algorithm name contains "EC". For example, an "EC" key gives ECDSA,
     * while "RSA" or any other name without that substring falls back to RSA.
     */
    private EncryptionAlgorithm getEncryptionAlgorithmByCertificateToken(CertificateToken certificateToken) {
        if (certificateToken.getPublicKey().getAlgorithm().contains("EC")) {
            return EncryptionAlgorithm.ECDSA;
        }
        return EncryptionAlgorithm.RSA;
    }


    /**
     * Lekérdezi az aláírandó objektum leírását.
     *
     * @param documents
     * @param signatureParameter
     * @param certificateToken
     * @return
     * @throws Exception
     */
    public SDDSSSignatureParameters getDataToSign(List<DSSDocument> documents, SignatureParameter signatureParameter, CertificateToken certificateToken) throws Exception {
        // Passes false for oldXaDeSFormat, so the XAdES en319132 flag keeps the library's default
        // value.
        return getDataToSign(documents, signatureParameter, certificateToken, false);
    }

    /**
     * Returns a holder with the parameters, the service, the container kind, the document list and
     * the computed ToBeSigned. signDocument needs all of these to finish the same signature.
     */
    public SDDSSSignatureParameters getDataToSign(List<DSSDocument> documents,
                                                  SignatureParameter signatureParameter,
                                                  CertificateToken certificateToken,
                                                  boolean oldXaDeSFormat) throws Exception {
        // Every branch below either assigns this or throws.
        ToBeSigned dataToSign = null;
        // A null list and an empty list are both rejected before any format is chosen.
        if (documents == null || documents.size() == 0) {
            throw new Exception("No document.");
        }
        if (signatureParameter == null) {
            throw new Exception("No signature parameter.");
        }
        // The level must be checked for null here because each branch below calls toString on it.
        if (signatureParameter.getSignatureLevel() == null) {
            throw new Exception("No signature level.");
        }
        SDDSSSignatureParameters response = new SDDSSSignatureParameters();
        // The format is chosen by a substring of the level's enum name, for example
        // PAdES_BASELINE_B contains "PAdES". PAdES is tested first and ignores the ASiC container
        // type, so a PAdES level always takes this branch.
        if (signatureParameter.getSignatureLevel().toString().contains("PAdES")) {
            // PAdES input parameterek
            PAdESSignatureParameters parameters = new PAdESSignatureParameters();
            parameters.setSignatureLevel(signatureParameter.getSignatureLevel());
            parameters.setSignaturePackaging(signatureParameter.getSignaturePackaging());
            parameters.setDigestAlgorithm(signatureParameter.getDigestAlgorithm());
            parameters.setSigningCertificate(certificateToken);
            // The encryption algorithm comes from the certificate's public key, so it matches the
            // key that will sign.
            parameters.setEncryptionAlgorithm(getEncryptionAlgorithmByCertificateToken(certificateToken));
            // Only the PAdES branch forwards the signature image parameters.
            parameters.setSignatureImageParameters(signatureParameter.getSignatureImageParameters());
            // PAdES service
            PAdESService service = new PAdESService(createCommonCertificateVerifier());
            // Lekérdezzük az adatot
            if (documents.size() != 1) {
                // PAdES signs exactly one PDF. This check runs after the service and its verifier
                // have already been built.
                throw new Exception("More than one file is set for PAdES sign.");
            }
            // Computes the bytes the key must sign, derived from the single document and these
            // parameters.
            dataToSign = service.getDataToSign(documents.get(0), parameters);
            // The same parameter and service objects are kept for signDocument, because the signed
            // bytes were computed from this parameter object.
            response.setAbstractSignatureParameters(parameters);
            response.setAbstractService(service);
            response.setSignatureContainer(SignatureContainer.PADES);
        } else if (signatureParameter.getSignatureLevel().toString().contains("XAdES") &&
                signatureParameter.getAsicContainerType() == null) {
            // XADES input parameterek
            XAdESSignatureParameters parameters = new XAdESSignatureParameters();
            parameters.setSignatureLevel(signatureParameter.getSignatureLevel());
            parameters.setSignaturePackaging(signatureParameter.getSignaturePackaging());
            parameters.setDigestAlgorithm(signatureParameter.getDigestAlgorithm());
            parameters.setSigningCertificate(certificateToken);
            parameters.setEncryptionAlgorithm(getEncryptionAlgorithmByCertificateToken(certificateToken));

            // Only when the old format is requested is the en319132 flag switched off. Otherwise
            // the library default stays in place.
            if (oldXaDeSFormat) {
                parameters.setEn319132(false);
            }

            // XADES service
            XAdESService service = new XAdESService(createCommonCertificateVerifier());
            // Lekérdezzük az adatot, ha egy file, ha több file
            if (documents.size() == 1) {
                dataToSign = service.getDataToSign(documents.get(0), parameters);
            } else {
                dataToSign = service.getDataToSign(documents, parameters);
            }
            response.setAbstractSignatureParameters(parameters);
            response.setAbstractService(service);
            response.setSignatureContainer(SignatureContainer.XADES);
        } else if (signatureParameter.getSignatureLevel().toString().contains("CAdES") &&
                signatureParameter.getAsicContainerType() == null) {
            // CAdES input parameterek
            CAdESSignatureParameters parameters = new CAdESSignatureParameters();
            parameters.setSignatureLevel(signatureParameter.getSignatureLevel());
            parameters.setSignaturePackaging(signatureParameter.getSignaturePackaging());
            parameters.setDigestAlgorithm(signatureParameter.getDigestAlgorithm());
            parameters.setSigningCertificate(certificateToken);
            parameters.setEncryptionAlgorithm(getEncryptionAlgorithmByCertificateToken(certificateToken));
            // CAdES service
            CAdESService service = new CAdESService(createCommonCertificateVerifier());
            // Lekérdezzük az adatot
            if (documents.size() != 1) {
                // Plain CAdES also accepts one document only, and signDocument checks this again.
                throw new Exception("More than one file is set for CAdES sign.");
            }
            dataToSign = service.getDataToSign(documents.get(0), parameters);
            response.setAbstractSignatureParameters(parameters);
            response.setAbstractService(service);
            response.setSignatureContainer(SignatureContainer.CADES);
        } else if (signatureParameter.getAsicContainerType() != null) {
            // CAdES is tested before XAdES here, but a level name contains only one of the two, so
            // the order does not change the result.
            if (signatureParameter.getSignatureLevel().toString().contains("CAdES")) {
                // CAdES input parameterek
                ASiCWithCAdESSignatureParameters parameters = new ASiCWithCAdESSignatureParameters();
                parameters.setSignatureLevel(signatureParameter.getSignatureLevel());
                parameters.setSignaturePackaging(signatureParameter.getSignaturePackaging());
                parameters.setDigestAlgorithm(signatureParameter.getDigestAlgorithm());
                parameters.setSigningCertificate(certificateToken);
                parameters.setEncryptionAlgorithm(getEncryptionAlgorithmByCertificateToken(certificateToken));
                // ASiC parameters get an explicit signing date of now, while the other branches
                // leave the signing date at the library default.
                parameters.bLevel().setSigningDate(new Date());
                // The container type is copied from the request, and its being non-null is what
                // routed the request into this branch.
                parameters.aSiC().setContainerType(signatureParameter.getAsicContainerType());
                // ASiC with CAdES service
                ASiCWithCAdESService service = new ASiCWithCAdESService(createCommonCertificateVerifier());
                // Lekérdezzük az adatot, ha egy file, ha több file
                if (documents.size() == 1) {
                    dataToSign = service.getDataToSign(documents.get(0), parameters);
                } else {
                    dataToSign = service.getDataToSign(documents, parameters);
                }
                response.setAbstractSignatureParameters(parameters);
                response.setAbstractService(service);
            } else if (signatureParameter.getSignatureLevel().toString().contains("XAdES")) {
                // XADES input parameterek
                ASiCWithXAdESSignatureParameters parameters = new ASiCWithXAdESSignatureParameters();
                parameters.setSignatureLevel(signatureParameter.getSignatureLevel());
                parameters.setSignaturePackaging(signatureParameter.getSignaturePackaging());
                parameters.setDigestAlgorithm(signatureParameter.getDigestAlgorithm());
                parameters.setSigningCertificate(certificateToken);
                parameters.setEncryptionAlgorithm(getEncryptionAlgorithmByCertificateToken(certificateToken));
                parameters.bLevel().setSigningDate(new Date());
                parameters.aSiC().setContainerType(signatureParameter.getAsicContainerType());
                // ASiC with XADES service
                ASiCWithXAdESService service = new ASiCWithXAdESService(createCommonCertificateVerifier());
                // Lekérdezzük az adatot, ha egy file, ha több file
                if (documents.size() == 1) {
                    dataToSign = service.getDataToSign(documents.get(0), parameters);
                } else {
                    dataToSign = service.getDataToSign(documents, parameters);
                }
                response.setAbstractSignatureParameters(parameters);
                response.setAbstractService(service);
            } else {
                // Any level whose name contains neither "CAdES" nor "XAdES" cannot go into an ASiC
                // container here.
                throw new Exception("Not supported signature level for ASiC container [" + signatureParameter.getSignatureLevel() + "]");
            }
            // Both ASiC variants share one container value, so signDocument tells them apart by
            // the level name kept in the parameters.
            response.setSignatureContainer(SignatureContainer.ASIC);
        } else {
            // Reached when no container type is set and the level name contains none of "PAdES",
            // "XAdES" or "CAdES".
            throw new Exception("Not supported signature level [" + signatureParameter.getSignatureLevel() + "]");
        }
        // The list object itself is stored, and signDocument later reads its size to choose an
        // overload.
        response.setDocuments(documents);
        response.setDataToSign(dataToSign);
        return response;
    }

    /**
     * Aláírja az aláírandó adatot a security provider által adott tokennel.
     *
     * @param dataToSign
     * @param keaeszSecurityProvider
     * @param digestAlgorithm
     * @param certificateInfo
     * @return
     * @throws Exception
     */
    public SignatureValue sign(ToBeSigned dataToSign, KEAESZSecurityProvider keaeszSecurityProvider, DigestAlgorithm digestAlgorithm, CertificateSelector certificateInfo) throws Exception {
        if (dataToSign == null) {
            throw new Exception("Nincs aláírandó objektum!");
        }
        if (keaeszSecurityProvider == null) {
            throw new Exception("Nincs security provider beállítva!");
        }
        if (certificateInfo == null) {
            throw new Exception("Nem található a certificate leírója!");
        }
        if (digestAlgorithm == null) {
            throw new Exception("Nem található a digest algoritmus!");
        }
        // The entry may be null, in which case the hash is signed by the other-application path
        // below.
        DSSPrivateKeyEntry privateKey = keaeszSecurityProvider.getDSSPrivateKeyEntry(certificateInfo);
        AbstractSignatureTokenConnection signingToken = keaeszSecurityProvider.getSigningToken();
        // The certificate is resolved from the key entry, the token and the selector, and a null
        // result stops signing before the token is used.
        CertificateToken certificateToken = SignServiceUtil.getCertificateToken(privateKey, signingToken, certificateInfo);
        if (certificateToken == null) {
            throw new Exception("Nem található a tanúsítvány!");
        }
        SignatureValue signatureValue = null;
        try {
            if (privateKey == null) { // Ez az eset, amikor a hash és tanusítvány száma kell aláírni egy alkalmazásban.
                signatureValue = SignServiceUtil.getSignatureFromOtherApplication(certificateInfo, dataToSign, digestAlgorithm);
            } else {
                // The digest algorithm passed in must be the one the data was prepared with.
                // sign(SignRequest) takes both from the same signature parameter.
                signatureValue = signingToken.sign(dataToSign, digestAlgorithm, privateKey);
            }
        } finally {
            // The token is closed whichever path was taken and whether or not it succeeded.
            // sign(SignRequest) closes it again in its own finally block.
            signingToken.close();
        }
        return signatureValue;
    }

    /**
     * Finishes a signature started by getDataToSign and needs the same holder object, with the
     * timestamp parameter attached first if one is wanted. A container value that matches no
     * branch leaves the result null.
     */
    public DSSDocument signDocument(SDDSSSignatureParameters sddssSignatureParameters, SignatureValue signatureValue) throws Exception {
        DSSDocument signedDocument = null;
        if (SignatureContainer.PADES == sddssSignatureParameters.getSignatureContainer()) {
            PAdESSignatureParameters parameters =
                    (PAdESSignatureParameters) sddssSignatureParameters.getAbstractSignatureParameters();
            // PAdES service
            PAdESService service = (PAdESService) sddssSignatureParameters.getAbstractService();
            // The timestamp source is built fresh from the attached parameter. Without a timestamp
            // URL, this class sets no timestamp source on the service.
            OnlineTSPSource tspSource = getTspSource(sddssSignatureParameters.getTimeStampParameter());
            if (tspSource != null)
                service.setTspSource(tspSource);
            // PAdES always uses the first document, since getDataToSign allowed exactly one.
            signedDocument = service.signDocument(sddssSignatureParameters.getDocuments().get(0), parameters, signatureValue);
        } else if (SignatureContainer.XADES == sddssSignatureParameters.getSignatureContainer()) {
            // XADES input parameterek
            XAdESSignatureParameters parameters =
                    (XAdESSignatureParameters) sddssSignatureParameters.getAbstractSignatureParameters();
            // XADES service
            XAdESService service = (XAdESService) sddssSignatureParameters.getAbstractService();
            // TSP source lekérése
            OnlineTSPSource tspSource = getTspSource(sddssSignatureParameters.getTimeStampParameter());
            if (tspSource != null)
                service.setTspSource(tspSource);
            // Lekérdezzük az adatot, ha egy file, ha több file
            if (sddssSignatureParameters.getDocuments().size() == 1) {
                signedDocument = service.signDocument(sddssSignatureParameters.getDocuments().get(0), parameters, signatureValue);
            } else {
                signedDocument = service.signDocument(sddssSignatureParameters.getDocuments(), parameters, signatureValue);
            }
        } else if (SignatureContainer.CADES == sddssSignatureParameters.getSignatureContainer()) {
            CAdESSignatureParameters parameters =
                    (CAdESSignatureParameters) sddssSignatureParameters.getAbstractSignatureParameters();
            // CAdES service
            CAdESService service = (CAdESService) sddssSignatureParameters.getAbstractService();
            OnlineTSPSource tspSource = getTspSource(sddssSignatureParameters.getTimeStampParameter());
            if (tspSource != null)
                service.setTspSource(tspSource);
            // Lekérdezzük az adatot
            if (sddssSignatureParameters.getDocuments().size() != 1) {
                throw new Exception("Only one file is allowed for CAdES !");
            } else {
                signedDocument = service.signDocument(sddssSignatureParameters.getDocuments().get(0), parameters, signatureValue);
            }
        } else if (SignatureContainer.ASIC == sddssSignatureParameters.getSignatureContainer() &&
                sddssSignatureParameters.getAbstractSignatureParameters().getSignatureLevel().toString().contains("XAdES")) {
            ASiCWithXAdESSignatureParameters parameters =
                    (ASiCWithXAdESSignatureParameters) sddssSignatureParameters.getAbstractSignatureParameters();
            // ASiC with XADES service
            ASiCWithXAdESService service = (ASiCWithXAdESService) sddssSignatureParameters.getAbstractService();
            OnlineTSPSource tspSource = getTspSource(sddssSignatureParameters.getTimeStampParameter());
            if (tspSource != null)
                service.setTspSource(tspSource);
            // Lekérdezzük az adatot, ha egy file, ha több file
            if (sddssSignatureParameters.getDocuments().size() == 1) {
                signedDocument = service.signDocument(sddssSignatureParameters.getDocuments().get(0), parameters, signatureValue);
            } else {
                signedDocument = service.signDocument(sddssSignatureParameters.getDocuments(), parameters, signatureValue);
            }
        } else if (SignatureContainer.ASIC == sddssSignatureParameters.getSignatureContainer() &&
                sddssSignatureParameters.getAbstractSignatureParameters().getSignatureLevel().toString().contains("CAdES")) {
            ASiCWithCAdESSignatureParameters parameters =
                    (ASiCWithCAdESSignatureParameters) sddssSignatureParameters.getAbstractSignatureParameters();
            // ASiC with CAdES service
            ASiCWithCAdESService service = (ASiCWithCAdESService) sddssSignatureParameters.getAbstractService();
            OnlineTSPSource tspSource = getTspSource(sddssSignatureParameters.getTimeStampParameter());
            if (tspSource != null)
                service.setTspSource(tspSource);
            // Lekérdezzük az adatot, ha egy file, ha több file
            if (sddssSignatureParameters.getDocuments().size() == 1) {
                signedDocument = service.signDocument(sddssSignatureParameters.getDocuments().get(0), parameters, signatureValue);
            } else {
                signedDocument = service.signDocument(sddssSignatureParameters.getDocuments(), parameters, signatureValue);
            }
        }
        // The signed document comes back as a new DSSDocument, and the input documents in the
        // holder stay as they were.
        return signedDocument;
    }

    /**
     * Aláírja a kérésben megadott dokumentumokat.
     *
     * @param signRequest
     * @return
     * @throws Exception
     */
    public DSSDocument sign(SignRequest signRequest) throws Exception {
        LOGGER.debug("Sign document");
        DSSDocument signedDocument = null;
        KEAESZSecurityProvider keaeszSecurityProvider = null;
        try {
            // A token is required unless the store type is MSCAPI, and a selector with a non-blank
            // common name is always required. For example, a non-MSCAPI request with a null token
            // throws, while an MSCAPI request with no token but a common name passes.
            if (((signRequest.getSignatureTokenType() != StoreType.MSCAPI) &&
                    (signRequest.getSignatureToken() == null)) ||
                    (signRequest.getSigningCertificateSelector() == null) ||
                    (StringUtils.isBlank(signRequest.getSigningCertificateSelector().getCommonName()))) {
                throw new Exception("Nincs megadva aláíró tanúsítvány!");
            }
            // Opens the provider from the token data, its password, the store type and the slot
            // index.
            keaeszSecurityProvider =
                    SignServiceUtil.getSigningToken(signRequest.getSignatureToken(),
                            signRequest.getSignatureTokenPassword(),
                            signRequest.getSignatureTokenType(),
                            signRequest.getSlotIndex());
            DSSPrivateKeyEntry privateKey = keaeszSecurityProvider.getDSSPrivateKeyEntry(signRequest.getSigningCertificateSelector());
            AbstractSignatureTokenConnection signingToken = keaeszSecurityProvider.getSigningToken();
            // The certificate is resolved before the data to sign is computed, because it goes
            // into the signature parameters.
            CertificateToken certificateToken = SignServiceUtil.getCertificateToken(privateKey, signingToken, signRequest.getSigningCertificateSelector());
            if (certificateToken == null) {
                throw new Exception("Nem található a tanúsítvány!");
            }
            // getDataToSign repeats the document and parameter checks, and this call also creates
            // the certificate verifier, which refreshes the trusted lists.
            SDDSSSignatureParameters toSignDocument = getDataToSign(signRequest.getDocuments(), signRequest.getSignatureParameter(),
                    certificateToken, signRequest.isOldXaDeSFormat());
            // The timestamp parameter is attached after getDataToSign because only signDocument
            // reads it, through getTspSource.
            toSignDocument.setTimeStampParameter(signRequest.getTimeStampParameter());
            // The digest algorithm comes from the same signature parameter that built the data to
            // sign, so the two match.
            SignatureValue signatureValue = sign(toSignDocument.getDataToSign(), keaeszSecurityProvider,
                    signRequest.getSignatureParameter().getDigestAlgorithm(), signRequest.getSigningCertificateSelector());
            signedDocument = signDocument(toSignDocument, signatureValue);
        } catch (Throwable t) {
            LOGGER.error("ERROR", t);
            throw new Exception(t);
        } finally {
            // The token is closed whether the signing succeeded or failed.
            if (keaeszSecurityProvider != null) {
                keaeszSecurityProvider.getSigningToken().close();
            }
        }
        return signedDocument;
    }

    /**
     * This method extends an input dss document.
     *
     * @param signRequest
     * @return
     * @throws Exception
     */
    public DSSDocument extend(SignRequest signRequest) throws Exception {
        // Adds validation data or timestamps to an already signed document up to the requested
        // level, using the library's extendDocument with no key and no certificate.
        LOGGER.debug("Extend document");
        if (signRequest == null) {
            throw new Exception("Üres kérés");
        }
        if (signRequest.getSignatureParameter() == null) {
            throw new Exception("Nincs megadva aláírási paraméter!");
        }
        // A level whose name ends in "B" is refused, for example PAdES_BASELINE_B.
        // PAdES_BASELINE_T passes this check.
        if (signRequest.getSignatureParameter().getSignatureLevel().toString().endsWith("B")) {
            throw new Exception("Alap aláírás konténer nem választható az aláírás kiterjesztése funkcióra.");
        }
        // Exactly one document can be extended, so null lists and lists of two or more are
        // rejected.
        if (signRequest.getDocuments() == null || signRequest.getDocuments().size() != 1) {
            throw new Exception("Csak egy dokumentum terjeszthető ki!");
        }
        DSSDocument extendedDocument = null;
        if (signRequest.getSignatureParameter().getSignatureLevel() != null) {
            // The same name and container type tests as in getDataToSign choose the format, with
            // PAdES again tested first.
            if (signRequest.getSignatureParameter().getSignatureLevel().toString().contains("PAdES")) {
                // PAdES input parameterek
                PAdESSignatureParameters parameters = new PAdESSignatureParameters();
                // Only the target level is set. The signatures already in the document supply
                // everything else.
                parameters.setSignatureLevel(signRequest.getSignatureParameter().getSignatureLevel());
                // PAdES service
                PAdESService service = new PAdESService(createCommonCertificateVerifier());
                // A timestamp source is set only when the request has a timestamp URL, since
                // extending to a timestamped level may need one.
                OnlineTSPSource tspSource = getTspSource(signRequest.getTimeStampParameter());
                if (tspSource != null) {
                    service.setTspSource(tspSource);
                }
                // Kiterjesztjük a dokumentumot
                extendedDocument = service.extendDocument(signRequest.getDocuments().get(0), parameters);
            } else if (signRequest.getSignatureParameter().getSignatureLevel().toString().contains("XAdES") &&
                    signRequest.getSignatureParameter().getAsicContainerType() == null) {
                // XADES input parameterek
                XAdESSignatureParameters parameters = new XAdESSignatureParameters();
                parameters.setSignatureLevel(signRequest.getSignatureParameter().getSignatureLevel());
                // XADES service
                XAdESService service = new XAdESService(createCommonCertificateVerifier());
                OnlineTSPSource tspSource = getTspSource(signRequest.getTimeStampParameter());
                if (tspSource != null) {
                    service.setTspSource(tspSource);
                }
                // Kiterjesztjük a dokumentumot
                extendedDocument = service.extendDocument(signRequest.getDocuments().get(0), parameters);
            } else if (signRequest.getSignatureParameter().getSignatureLevel().toString().contains("CAdES") &&
                    signRequest.getSignatureParameter().getAsicContainerType() == null) {
                // CAdES input parameterek
                CAdESSignatureParameters parameters = new CAdESSignatureParameters();
                parameters.setSignatureLevel(signRequest.getSignatureParameter().getSignatureLevel());
                // CAdES service
                CAdESService service = new CAdESService(createCommonCertificateVerifier());
                OnlineTSPSource tspSource = getTspSource(signRequest.getTimeStampParameter());
                if (tspSource != null) {
                    service.setTspSource(tspSource);
                }
                // Kiterjesztjük a dokumentumot
                extendedDocument = service.extendDocument(signRequest.getDocuments().get(0), parameters);
            } else if (signRequest.getSignatureParameter().getAsicContainerType() != null) {
                // Here XAdES is tested before CAdES, unlike in getDataToSign, but a level name
                // contains only one of them.
                if (signRequest.getSignatureParameter().getSignatureLevel().toString().contains("XAdES")) {
                    // ASiC with XADES input parameterek
                    ASiCWithXAdESSignatureParameters parameters = new ASiCWithXAdESSignatureParameters();
                    parameters.setSignatureLevel(signRequest.getSignatureParameter().getSignatureLevel());
                    // As when signing into ASiC, the signing date is set to now and the container
                    // type is copied from the request.
                    parameters.bLevel().setSigningDate(new Date());
                    parameters.aSiC().setContainerType(signRequest.getSignatureParameter().getAsicContainerType());
                    // ASiC with XADES service
                    ASiCWithXAdESService service = new ASiCWithXAdESService(createCommonCertificateVerifier());
                    OnlineTSPSource tspSource = getTspSource(signRequest.getTimeStampParameter());
                    if (tspSource != null) {
                        service.setTspSource(tspSource);
                    }
                    // Kiterjesztjük a dokumentumot
                    extendedDocument = service.extendDocument(signRequest.getDocuments().get(0), parameters);
                } else if (signRequest.getSignatureParameter().getSignatureLevel().toString().contains("CAdES")) {
                    // ASiC with CAdES input parameterek
                    ASiCWithCAdESSignatureParameters parameters = new ASiCWithCAdESSignatureParameters();
                    parameters.setSignatureLevel(signRequest.getSignatureParameter().getSignatureLevel());
                    parameters.bLevel().setSigningDate(new Date());
                    parameters.aSiC().setContainerType(signRequest.getSignatureParameter().getAsicContainerType());
                    // ASiC with CAdES service
                    ASiCWithCAdESService service = new ASiCWithCAdESService(createCommonCertificateVerifier());
                    OnlineTSPSource tspSource = getTspSource(signRequest.getTimeStampParameter());
                    if (tspSource != null) {
                        service.setTspSource(tspSource);
                    }
                    // Kiterjesztjük a dokumentumot
                    extendedDocument = service.extendDocument(signRequest.getDocuments().get(0), parameters);
                } else {
                    // An ASiC request whose level names neither XAdES nor CAdES cannot be
                    // extended.
                    throw new Exception("Not supported signature level for ASiC container [" + signRequest.getSignatureParameter().getSignatureLevel() + "]");
                }
            } else {
                throw new Exception("Not supported signature level [" + signRequest.getSignatureParameter().getSignatureLevel() + "]");
            }

        }
        // Returns the extended document produced by the chosen service.
        return extendedDocument;
    }

    /**
     * Returns null when the parameter or its URL is missing. Otherwise it builds a source on that
     * URL whose requests go through a GOVCATimestampDataLoader. That loader gets the request URL,
     * niszTimestampURL, the whole parameter and the callback.
     */
    private OnlineTSPSource getTspSource(TimeStampParameter timeStampParameter) {
        if (timeStampParameter != null && timeStampParameter.getTimestampUrl() != null) {
            OnlineTSPSource tspSource = new OnlineTSPSource(timeStampParameter.getTimestampUrl());
            GOVCATimestampDataLoader dataLoader = new GOVCATimestampDataLoader(
                    timeStampParameter.getTimestampUrl(), niszTimestampURL,
                    timeStampParameter, approvalContentToSignCallback);
            // The SSL settings are copied as given, and a null password is passed through as null.
            dataLoader.setSslKeystorePassword(timeStampParameter.getKeyStorePassword());
            // File paths are turned into absolute path strings and store types into their enum
            // names. A missing path or type becomes null instead of throwing.
            dataLoader.setSslKeystorePath(timeStampParameter.getKeyStorePath() != null ?
                    timeStampParameter.getKeyStorePath().getAbsolutePath() : null);
            dataLoader.setSslKeystoreType(timeStampParameter.getKeyStoreType() != null ?
                    timeStampParameter.getKeyStoreType().name() : null);
            dataLoader.setSslTruststorePassword(timeStampParameter.getTrustStorePassword());
            dataLoader.setSslTruststorePath(timeStampParameter.getTrustStorePath() != null ?
                    timeStampParameter.getTrustStorePath().getAbsolutePath() : null);
            dataLoader.setSslTruststoreType(timeStampParameter.getTrustStoreType() != null ?
                    timeStampParameter.getTrustStoreType().name() : null);
            // The proxy manager is set only when one is configured, so otherwise the loader keeps
            // its own proxy setting.
            if (proxyPreferenceManager != null) {
                dataLoader.setProxyPreferenceManager(proxyPreferenceManager);
            }
            // The custom loader replaces the source's data loader, so timestamp requests use the
            // SSL and proxy settings above.
            tspSource.setDataLoader(dataLoader);
            return tspSource;
        }
        return null;
    }

    /**
     * Builds a new verifier on every call. It refreshes the trusted lists synchronously before
     * returning, so each getDataToSign or extend call does this network work. One HTTP loader is
     * shared by the verifier, the trusted-list job and the CRL source.
     */
    private CommonCertificateVerifier createCommonCertificateVerifier() throws IOException {
        LOGGER.debug("createCommonCertificateVerifier");
        CommonCertificateVerifier certificateVerifier = new CommonCertificateVerifier();
        NativeCommonsDataLoader commonsDataLoader = new NativeCommonsDataLoader();
        if (proxyPreferenceManager != null) {
            commonsDataLoader.setProxyPreferenceManager(proxyPreferenceManager);
        }
        certificateVerifier.setDataLoader(commonsDataLoader);

        // This certificate source starts empty and is filled through the repository when the job
        // refreshes.
        TrustedListsCertificateSource tslCertificateSource = new TrustedListsCertificateSource();
        TSLRepository tslRepository = new TSLRepository();
        tslRepository.setTrustedListsCertificateSource(tslCertificateSource);

        LOGGER.debug("TSL validation job refresh - start");
        TSLValidationJob job = new TSLValidationJob();
        job.setDataLoader(commonsDataLoader);
        // Both the list of lists and each member list are accepted only if their signatures check
        // out.
        job.setCheckLOTLSignature(true);
        job.setCheckTSLSignatures(true);
        // The list of trusted lists is downloaded from the configured address (this one by default)
        // and checked with the configured key store, as is every member list's signature.
        TrustedListSettings.configure(job, "https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
        // Marks the entry with this code as the list of lists.
        job.setLotlCode("EU");
        job.setRepository(tslRepository);
        // The refresh runs before the trusted source is attached below, so the verifier gets the
        // loaded certificates.
        job.refresh();
        LOGGER.debug("TSL validation job refresh - end");
        certificateVerifier.setTrustedCertSource(tslCertificateSource);

        // Revocation lists are fetched through the shared loader, so they go through the same
        // proxy.
        OnlineCRLSource onlineCRLSource = new OnlineCRLSource();
        onlineCRLSource.setDataLoader(commonsDataLoader);
        certificateVerifier.setCrlSource(onlineCRLSource);

        // OCSP gets its own loader, and the proxy manager is not applied to it.
        OnlineOCSPSource onlineOCSPSource = new OnlineOCSPSource();
        onlineOCSPSource.setDataLoader(new OCSPDataLoader());
        certificateVerifier.setOcspSource(onlineOCSPSource);
        return certificateVerifier;
    }

}
