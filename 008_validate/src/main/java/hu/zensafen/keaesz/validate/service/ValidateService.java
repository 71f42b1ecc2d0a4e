/*
 * Validates electronically signed documents with the DSS library and reduces the DSS reports to a
 * single ValidationResult. The seven-argument validate stores the policy file and truststore
 * settings in fields and then calls validate(DSSDocument, DSSDocument). That method sends AVDH
 * ASiC containers through validateAVDHASiC and every other document to the private list-based
 * validate. validateAVDHASiC writes each embedded ASiC to a temporary file and validates it
 * through the same entry point with no detached content. The private validate caches one
 * CertificateVerifier in a field and rebuilds it when the truststore file or password differs from
 * the values it was built with.
 */
package hu.zensafen.keaesz.validate.service;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.client.crl.OnlineCRLSource;
import eu.europa.esig.dss.client.http.commons.FileCacheDataLoader;
import eu.europa.esig.dss.client.http.commons.NativeCommonsDataLoader;
import eu.europa.esig.dss.client.http.proxy.ProxyPreferenceManager;
import eu.europa.esig.dss.client.ocsp.OnlineOCSPSource;
import eu.europa.esig.dss.jaxb.diagnostic.XmlSignature;
import eu.europa.esig.dss.jaxb.diagnostic.XmlTimestamp;
import eu.europa.esig.dss.tsl.ServiceInfo;
import eu.europa.esig.dss.tsl.TrustedListsCertificateSource;
import eu.europa.esig.dss.tsl.service.TSLRepository;
import eu.europa.esig.dss.tsl.service.TSLValidationJob;
import eu.europa.esig.dss.validation.CertificateVerifier;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.executor.ValidationLevel;
import eu.europa.esig.dss.validation.policy.rules.Indication;
import eu.europa.esig.dss.validation.policy.rules.SubIndication;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.x509.CertificateToken;

import hu.zensafen.keaesz.avdh.AVDHService;
import hu.zensafen.keaesz.avdh.AVDHServiceImpl;
import hu.zensafen.keaesz.utils.FileCacheSingleton;
import hu.zensafen.keaesz.utils.TrustedListSettings;
import hu.zensafen.keaesz.validate.model.ValidationResult;
import hu.zensafen.keaesz.validate.model.ValidationResultEnum;
import hu.zensafen.keaesz.validate.model.avdh.AVDHAsicDocument;
import hu.zensafen.keaesz.validate.model.avdh.AVDHDocument;
import hu.zensafen.keaesz.validate.model.avdh.FileNameDifferAVDHException;
import hu.zensafen.keaesz.validate.model.avdh.HashDifferAVDHException;
import hu.zensafen.keaesz.validate.model.avdh.NoAVDHASiCFileException;
import hu.zensafen.keaesz.validate.model.avdh.NoOriginalFileException;
import hu.zensafen.keaesz.validate.util.JKSSignatureToken;
import hu.zensafen.keaesz.validate.util.ValidationExceptionUtil;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidateService.class);

    /**
     * Applied to both data loaders only when the verifier is built, so a change here has no effect
     * until the next rebuild.
     */
    private ProxyPreferenceManager proxyPreferenceManager;

    /**
     * Passed to validateDocument on each run, and set to null when the file does not exist.
     */
    private File policyFile;
	private File trustStoreFile;
    private String trustStorePassword;
	/**
	 * Reused across validations; verifierTrustStoreFile and verifierTrustStorePassword record the
	 * truststore settings it was built with.
	 */
	private CertificateVerifier certificateVerifier;
	private File verifierTrustStoreFile;
	private String verifierTrustStorePassword;

    /**
     * Applied to every SignedDocumentValidator created in the private validate.
     */
    private ValidationLevel validationLevel = ValidationLevel.BASIC_SIGNATURES;

	/**
	 * Builds a verifier that trusts the certificates of an optional JKS truststore plus those
	 * loaded from the EU trusted lists. Trusted-list downloads go through the shared file-cache
	 * loader, while CRL and OCSP lookups use a separate native commons loader. Both loaders get
	 * the proxy settings when a manager is set.
	 */
	private CertificateVerifier defaultCertificateVerifier() throws IOException {
        LOGGER.debug("Set default certificate verifier.");
        
		CommonCertificateVerifier certificateVerifier = new CommonCertificateVerifier();
		FileCacheDataLoader fileCacheDataLoader = FileCacheSingleton.getInstance().getFileCacheDataLoader();
		
		if(proxyPreferenceManager != null) {
			fileCacheDataLoader.setProxyConfig(proxyPreferenceManager);
		}
		
		certificateVerifier.setDataLoader(fileCacheDataLoader);

		NativeCommonsDataLoader commonsDataLoader = new NativeCommonsDataLoader();
		if(proxyPreferenceManager != null) {
			commonsDataLoader.setProxyPreferenceManager(proxyPreferenceManager);
		}
		
		TrustedListsCertificateSource tslCertificateSource = new TrustedListsCertificateSource();
        // Any failure while reading the truststore is logged and swallowed, so the verifier is
        // still built from the trusted lists alone.
        try {
			if (trustStoreFile != null && trustStoreFile.exists() && trustStoreFile.isFile()) {
				JKSSignatureToken jks = new JKSSignatureToken(trustStorePassword.toCharArray(), trustStoreFile);
				List<CertificateToken> jksCertificates = jks.getAllKeys();
				for (CertificateToken certificateToken : jksCertificates) {
					// Each truststore certificate is registered with an empty ServiceInfo, beside
					// the certificates from the trusted lists.
					tslCertificateSource.addCertificate(certificateToken, new ServiceInfo());
					LOGGER.debug("Sikeres betoltes a trust listet bovito trust store-ból. Serial: {}", certificateToken.getSerialNumber());
				}
                LOGGER.debug("Sikeres betoltes a trust listet bovito trust store-ból. Betöltött kulcsok száma: {}", jksCertificates.size());
			} else {
                LOGGER.info("Nem kerult megadasra a trust listet bovito trust store.");
            }
		} catch (Exception e) {
            LOGGER.error("Nem sikerult betolteni a trust listet bovito trust store-t.", e);
		}

        // The repository writes into the same tslCertificateSource, so the refresh below adds
        // trusted-list certificates next to the truststore ones.
        TSLRepository tslRepository = new TSLRepository();
        tslRepository.setTrustedListsCertificateSource(tslCertificateSource);

        LOGGER.debug("TSL validation job refresh - start");
		TSLValidationJob job = new TSLValidationJob();
		job.setDataLoader(fileCacheDataLoader);
		// Signatures of the list of trusted lists and of each national list are both checked
		// during refresh.
		job.setCheckLOTLSignature(true);
		job.setCheckTSLSignatures(true);
		TrustedListSettings.configure(job, "https://ec.europa.eu/information_society/policy/esignature/trusted-list/tl-mp.xml");
		job.setLotlCode("EU");
		job.setRepository(tslRepository);
		// Runs synchronously and fetches the trusted lists each time a verifier is rebuilt.
		job.refresh();
        LOGGER.debug("TSL validation job refresh - end");
		
		certificateVerifier.setTrustedCertSource(tslCertificateSource);

		OnlineCRLSource onlineCRLSource = new OnlineCRLSource();
		onlineCRLSource.setDataLoader(commonsDataLoader);
		certificateVerifier.setCrlSource(onlineCRLSource);

		OnlineOCSPSource onlineOCSPSource = new OnlineOCSPSource();
		onlineOCSPSource.setDataLoader(commonsDataLoader);
		certificateVerifier.setOcspSource(onlineOCSPSource);
		
		return certificateVerifier;
	}
    
    
    /**
     * Takes the AVDH path only when detached content is given and the document is an AVDH ASiC. It
     * then returns the first inner report whose converted indication is not VALID, otherwise the
     * first report. For example, inner reports VALID, INDETERMINATE, INVALID give the second.
     * Returns null when there are no inner reports.
     */
    public Reports validate(DSSDocument toValidateDocument, DSSDocument detachedContent) throws Exception {
    	LOGGER.debug("validate");
    	 
		// Stays null when no detached content is given and is passed as is to setDetachedContents.
		List<DSSDocument> detachedContents = null;
   		if(detachedContent != null) {
   			// The stream is used only to detect AVDH and is closed before either path continues.
   			try(InputStream toValidateStream = toValidateDocument.openStream();) {
   				AVDHService avdhService = new AVDHServiceImpl();
   		    	if(avdhService.isAVDHAsic(toValidateStream)) {
   					LOGGER.debug("AVDH ASiC ["+toValidateDocument.getName()+"]");
   					
   					Reports reports = null;
   					List<Reports> reportsList = validateAVDHASiC(toValidateDocument, detachedContent);
   					
   					if(reportsList != null && reportsList.size() > 0) {
   						for (Reports r : reportsList) {
							ValidationResult res = convertToValidationResult(r);
							
							if(res.getIndication() != ValidationResultEnum.VALID) {
								reports = r;
								break;
							}
						}
   						
   						if(reports == null) {
   							reports = reportsList.get(0);
   						}
   					}
   					
   					return reports;
   		    	}
   			}
   	    	
   	    	detachedContents = new ArrayList<>();
   	    	detachedContents.add(detachedContent);
   		}
    	
    	return validate(toValidateDocument, detachedContents);
    }
    
    /**
     * Example: a first call with truststore A builds the verifier, a second call with A reuses it,
     * and a call with truststore B or a new password rebuilds it and refreshes the trusted lists
     * again.
     */
    private Reports validate(DSSDocument toValidateDocument, List<DSSDocument> detachedContents) throws Exception {

        SignedDocumentValidator documentValidator = SignedDocumentValidator.fromDocument(toValidateDocument);
        documentValidator.setDetachedContents(detachedContents);

        documentValidator.setValidationLevel(validationLevel);
        
		if (certificateVerifier == null || !Objects.equals(trustStoreFile, verifierTrustStoreFile)
				|| !Objects.equals(trustStorePassword, verifierTrustStorePassword)) {
			certificateVerifier = defaultCertificateVerifier();
			verifierTrustStoreFile = trustStoreFile;
			verifierTrustStorePassword = trustStorePassword;
		}
		documentValidator.setCertificateVerifier(certificateVerifier);

        // The field itself is cleared, so later calls also run without a policy file until one is
        // set again.
        if (policyFile != null && !policyFile.exists()) {
            LOGGER.warn("Policy file is not exists. [" + policyFile.getAbsolutePath() + "]");
            policyFile = null;
        }
        
        return documentValidator.validateDocument(policyFile);
    }

	/**
	 * Returns one report per embedded ASiC, in the order given by getAvdhAsicDocuments. A null
	 * input throws a dedicated exception before any stream is opened. A hash mismatch is checked
	 * before a file-name mismatch.
	 */
	public List<Reports> validateAVDHASiC(DSSDocument toValidateDocument, DSSDocument originalDocument) throws Exception {
		
		List<Reports> response = new ArrayList<Reports>();
		
		
		if(toValidateDocument == null) {
			throw new NoAVDHASiCFileException();
		}else if(originalDocument == null) {
			throw new NoOriginalFileException();
		}
		
		AVDHDocument avdhDocument = null;
		
		try(InputStream toValidateStream = toValidateDocument.openStream();
			InputStream originalStream = originalDocument.openStream();
		) {
			// Both streams are consumed here and closed right after, so AVDHDocument must keep
			// whatever it needs.
			avdhDocument = new AVDHDocument(toValidateDocument.getName(), toValidateStream, originalDocument.getName(), originalStream);
		}
		
		if (!avdhDocument.isHashValid()) {
			throw new HashDifferAVDHException();
		}else if(!avdhDocument.isOriginalFileNameMatch()) {
			throw new FileNameDifferAVDHException();
		}
		
		// Create tmp file dir
		File asicDirectory = new File(new File(System.getProperty("java.io.tmpdir")).getAbsolutePath() + File.separator+UUID.randomUUID().toString().replace("-", ""));
		asicDirectory.mkdirs();
		LOGGER.debug("AVDH temp directory: "+asicDirectory.getAbsolutePath());
		
		// The trailing separator stops a sibling such as "<dir>x" from passing the prefix test
		// below.
		String asicDirectoryPath = asicDirectory.getCanonicalPath() + File.separator;
		
		for (AVDHAsicDocument avdhAsicDocument : avdhDocument.getAvdhAsicDocuments()) {
			
			File avdhFile = new File(asicDirectory.getAbsolutePath() + File.separator + avdhAsicDocument.getName());
			// Rejects entry names whose canonical path leaves the temp directory, for example
			// names containing "..".
			if (!avdhFile.getCanonicalPath().startsWith(asicDirectoryPath)) {
				throw new IOException("Invalid AVDH entry name: " + avdhAsicDocument.getName());
			}
			
			// Save AVDH file
			FileUtils.writeByteArrayToFile(avdhFile, avdhAsicDocument.getAsicFile());
			
			DSSDocument validateAsicDocument = new FileDocument(avdhFile);
			
			Reports reportOne;
			try {
				// The cast selects the public two-document overload. With null detached content it
				// skips AVDH detection and goes straight to the list-based validate.
				reportOne = validate(validateAsicDocument, (DSSDocument) null);
			} catch (Exception e) {
				// Delete temp AVDH file dir
				FileUtils.deleteQuietly(asicDirectory);
				// On failure the whole temp directory is removed before the exception is rethrown.
				throw e;
			}
			
			LOGGER.debug("validationResult file: {}", avdhFile.getCanonicalPath());
			response.add(reportOne);
			
			// Delete AVDH impacted file
			avdhFile.delete();
		}
		
		// Delete temp AVDH file dir
		asicDirectory.delete();
		
		return response;
	}

	/**
	 * Overwrites policyFile, trustStoreFile and trustStorePassword on every call, so values set
	 * through the setters are replaced. It never throws: any exception becomes an error result
	 * from ValidationExceptionUtil.
	 */
	public ValidationResult validate(DSSDocument toValidateDocument, DSSDocument originalDocument, 
			String toValidateFileName, String originalFileName, File usedPolicyFile, 
			String storeOfTrustedCertificates, String storeOfTrustedCertificatesPassword) {
		
		ValidationResult validationResult = null;
		
		policyFile = usedPolicyFile;
		
		if(storeOfTrustedCertificates != null) {
			trustStoreFile = new File(storeOfTrustedCertificates);
		}else {
			trustStoreFile = null;
		}
		
		if(storeOfTrustedCertificatesPassword != null) {
			trustStorePassword = storeOfTrustedCertificatesPassword;
		}else {
			trustStorePassword = null;
		}
		
		try {
			Reports reports = validate(toValidateDocument, originalDocument);
			
			// Convert reports to ValidationResult
			validationResult = convertToValidationResult(reports);
		} catch (Exception e) {
			LOGGER.debug("Error", e);
			validationResult = ValidationExceptionUtil.getErrorValidationResult(e);
		}
		
		return validationResult;
	}
	
	/**
	 * Combines two checks. First, diagnostic data yields signatureValid and an error message;
	 * second, the simple report's per-signature indications yield the final indication. An empty
	 * signature ID list gives NO_SIGNATURE whatever the diagnostic check found.
	 */
	public ValidationResult convertToValidationResult(Reports reports) throws Exception {
		ValidationResult validationResult = new ValidationResult();
		
		String errorMessage = null;
		boolean signatureValid = false;
		List<XmlSignature> sigantures = reports.getDiagnosticDataJaxb().getSignatures();
		if(sigantures != null) {
			// errorMessage is never reset between signatures. A message set by an earlier
			// signature remains after a later one is found valid, and it also skips the timestamp
			// checks of later signatures.
			for (XmlSignature signature : sigantures) {
				
				// Only reference data that is both found and intact marks the signature valid; the
				// checks below can then clear it again.
				if(signature.getBasicSignature().isReferenceDataFound() && signature.getBasicSignature().isReferenceDataIntact()) {
					signatureValid = true;
				}
				
				/*
				 * Signature intact 
				 */
				if(!signature.getBasicSignature().isSignatureIntact()) {
					signatureValid = false;
					errorMessage = "Aláírás sérült, így érvénytelen!";
				}
				
				/*
				 * Signature valid 
				 */
				if(!signature.getBasicSignature().isSignatureValid()) {
					signatureValid = false;
					errorMessage = "Aláírás érvénytelen!";
				}
				
				/*
				 * Timestamp 
				 */
				List<XmlTimestamp> timestamps = signature.getTimestamps();
				if(timestamps != null && errorMessage == null) {
					for (XmlTimestamp timestamp : timestamps) {
						if(!timestamp.isMessageImprintDataFound() || !timestamp.isMessageImprintDataIntact()) {
							signatureValid = false;						
							errorMessage = "Időbélyeg érvénytelen!";
							break;
						}
					}
				}
				
				LOGGER.info("Signature id: [" + signature.getId() + "] is " + (signatureValid?"VALID":"NOT VALID") + (errorMessage != null?" message: " + errorMessage:""));
				
				// Stops at the first signature judged valid, so signatureValid reflects that
				// signature or else the last one checked.
				if(signatureValid) {
					break;
				}
			}
		}else {
			errorMessage = "Nincs aláírás!";
		}

		List<String> allErrors = new ArrayList<>();
		
		ValidationResultEnum indication = null;
		if(!reports.getSimpleReport().getSignatureIdList().isEmpty()) {
			
			// Starts VALID and only keeps it while every processed signature both passes in DSS
			// and signatureValid is true.
			indication = ValidationResultEnum.VALID;
			for (String signatureId : reports.getSimpleReport().getSignatureIdList()) {
				Indication reportIndication = reports.getSimpleReport().getIndication(signatureId);
				SubIndication subIndication = reports.getSimpleReport().getSubIndication(signatureId);
				
				List<String> errors = reports.getSimpleReport().getErrors(signatureId);
				if(errors != null) {
					allErrors.addAll(errors);
				}
				
				// Example: signatureValid false and DSS PASSED fall through to the last branch,
				// giving INDETERMINATE with its own message.
				if(ValidationResultEnum.VALID == indication && signatureValid && 
						(reportIndication == Indication.TOTAL_PASSED || reportIndication == Indication.PASSED)) {
					indication = ValidationResultEnum.VALID;
				}else if(reportIndication == Indication.INDETERMINATE) {
					indication = ValidationResultEnum.INDETERMINATE;
				}else if(reportIndication == Indication.FAILED || reportIndication == Indication.TOTAL_FAILED) {
					indication = ValidationResultEnum.INVALID;
					// Breaking here skips the subindication, so a FAILED signature leaves any
					// earlier subindication in place.
					break;
				}else {
					indication = ValidationResultEnum.INDETERMINATE;
					errorMessage = "Nincs megjegyzés az aláírásra vonatkozóan!";
				}
				
				if(subIndication != null) {
					validationResult.setSubIndication(subIndication.name());
				}
				
				// Processing stops at the first non-VALID signature. The stored subindication
				// therefore comes from the last signature processed.
				if(indication != ValidationResultEnum.VALID) {
					break;
				}
			}
		}else {
			indication = ValidationResultEnum.NO_SIGNATURE;
		}

		// The message from the checks above takes priority; otherwise the first DSS error
		// collected from the processed signatures is used.
		if(errorMessage == null && allErrors != null && allErrors.size() > 0) {
			validationResult.setErrorMessage(allErrors.get(0));
		}else {
			validationResult.setErrorMessage(errorMessage);
		}
		
		validationResult.setReports(reports);
		validationResult.setIndication(indication);
		
		return validationResult;
	}
    
    // Getters + setters

    public ProxyPreferenceManager getProxyPreferenceManager() {
        return proxyPreferenceManager;
    }

    /**
     * Takes effect only when the verifier is rebuilt, which happens when there is no verifier yet
     * or the truststore settings change.
     */
    public void setProxyPreferenceManager(ProxyPreferenceManager proxyPreferenceManager) {
        this.proxyPreferenceManager = proxyPreferenceManager;
    }

	public File getPolicyFile() {
		return policyFile;
	}

	/**
	 * Replaced by the seven-argument validate, which always assigns its own policy file.
	 */
	public void setPolicyFile(File policyFile) {
		this.policyFile = policyFile;
	}

	public File getTrustStoreFile() {
		return trustStoreFile;
	}

	/**
	 * A value different from the one the cached verifier was built with causes a rebuild on the
	 * next validation.
	 */
	public void setTrustStoreFile(File trustStoreFile) {
		this.trustStoreFile = trustStoreFile;
	}

	public String getTrustStorePassword() {
		return trustStorePassword;
	}

	public void setTrustStorePassword(String trustStorePassword) {
		this.trustStorePassword = trustStorePassword;
	}

	public CertificateVerifier getCertificateVerifier() {
		return certificateVerifier;
	}

	/**
	 * Kept only while the current truststore file and password equal the recorded ones. Initially
	 * both sides are null, but the seven-argument validate with a truststore path replaces it.
	 */
	public void setCertificateVerifier(CertificateVerifier certificateVerifier) {
		this.certificateVerifier = certificateVerifier;
	}

	public ValidationLevel getValidationLevel() {
		return validationLevel;
	}

	/**
	 * Read when each validator is created, so it applies from the next validation on.
	 */
	public void setValidationLevel(ValidationLevel validationLevel) {
		this.validationLevel = validationLevel;
	}
}
