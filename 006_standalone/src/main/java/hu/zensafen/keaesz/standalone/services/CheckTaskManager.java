/*
 * Builds JavaFX background tasks that validate signed files with ValidateService. Each task sets
 * up the service with proxy settings from ProxyProvider and the policy XML from
 * VeltavoSystemPropertyProvider. The two single-file tasks return a text result that
 * ValidationUtils builds from the validation result and the SHA-256 digests of the files involved.
 * When validation throws, they fall back to an error result that carries the signed file's digest.
 * The directory task validates files one by one with a shared service and returns one wrapper per
 * input file, so a bad file does not stop the batch.
 */
package hu.zensafen.keaesz.standalone.services;

import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.FileDocument;

import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.model.ValidationResultWrapper;
import hu.zensafen.keaesz.standalone.services.proxy.ProxyProvider;
import hu.zensafen.keaesz.standalone.utils.ValidationUtils;
import hu.zensafen.keaesz.validate.model.ValidationResult;
import hu.zensafen.keaesz.validate.model.ValidationResultEnum;
import hu.zensafen.keaesz.validate.service.ValidateReportService;
import hu.zensafen.keaesz.validate.service.ValidateService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.concurrent.Task;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aláírás-ellenőrző háttérfolyamatok létrehozása
 */
public class CheckTaskManager {

	private static final Logger LOGGER = LoggerFactory.getLogger(CheckTaskManager.class);

	/**
	 * Validates a detached signature against the document it signs. The signature file comes first
	 * and the signed document second, and their names and digests follow the same order in the
	 * report call.
	 */
	public static Task<String> getCheckDetachedSignatureTask(File signatureFile, File originalFile) {

		return new Task<String>() {
			@Override
			protected String call() throws Exception {
				String result;
				try {
					ValidateService validateService = new ValidateService();
					validateService.setProxyPreferenceManager(ProxyProvider.createProxyPreferenceManager());
					ValidationResult validationResult = validateService.validate(
							new FileDocument(signatureFile), 
							new FileDocument(originalFile), 
							signatureFile.getName(), 
							originalFile.getName(), 
							VeltavoSystemPropertyProvider.getInstance().getPolicyXML(), 
							null,
							null);
					result = ValidationUtils.getValidationResult(validationResult, signatureFile.getName(), signatureFile,
							new FileDocument(signatureFile).getDigest(DigestAlgorithm.SHA256),
							originalFile.getName(), new FileDocument(originalFile).getDigest(DigestAlgorithm.SHA256));
				} catch (Exception e) {
					// Any exception, including one from digesting the document, yields the error
					// result, which names only the signature file. The digest is computed again
					// here without its own guard, so an exception from it fails the task.
					LOGGER.error("Error", e);
					result = ValidationUtils.getValidationResultByException(signatureFile.getName(),
							new FileDocument(signatureFile).getDigest(DigestAlgorithm.SHA256));
				}
				return result;
			}
		};
	}

	/**
	 * Validates a file that carries its own signature. The second document and its name and digest
	 * stay null.
	 */
	public static Task<String> getCheckSignatureTask(File signedFile) {
		return new Task<String>() {

			@Override
			protected String call() throws Exception {
				String result = null;
				try {
					ValidateService validateService = new ValidateService();
					validateService.setProxyPreferenceManager(ProxyProvider.createProxyPreferenceManager());
					ValidationResult validationResult = validateService.validate(
							new FileDocument(signedFile),
							null, 
							signedFile.getName(), 
							null, 
							VeltavoSystemPropertyProvider.getInstance().getPolicyXML(), 
							null,
							null);
					result = ValidationUtils.getValidationResult(validationResult, signedFile.getName(), signedFile,
							new FileDocument(signedFile).getDigest(DigestAlgorithm.SHA256), null, null);
				} catch (Throwable e) {
					LOGGER.error("Error", e);
					result = ValidationUtils.getValidationResultByException(signedFile.getName(),
							new FileDocument(signedFile).getDigest(DigestAlgorithm.SHA256));
				}

				return result;
			}

		};
	}

	/**
	 * One ValidateService is created and reused for all files. Results keep the array's order, and
	 * an empty array gives an empty list.
	 */
	public static Task<List<ValidationResultWrapper>> getCheckFileInDirectoryTask(File[] files) {
		return new Task<List<ValidationResultWrapper>>() {
			@Override
			protected List<ValidationResultWrapper> call() throws Exception {
				List<ValidationResultWrapper> results = new ArrayList<>();
				ValidateService validateService = new ValidateService();
				validateService.setProxyPreferenceManager(ProxyProvider.createProxyPreferenceManager());
				for(File file: files) {
					try {
						ValidationResultWrapper result = new ValidationResultWrapper();

						ValidationResult validationResult = validateService.validate(new FileDocument(file), 
								null,
								file.getName(),
								null,
								VeltavoSystemPropertyProvider.getInstance().getPolicyXML(), 
								null,
								null);
						result.setFilename(file.getName());
						ValidationResultEnum indication = validationResult.getIndication();
						result.setResult(ValidationUtils.convertResult(indication));
						// A blank error message leaves the wrapper's message unset. Otherwise the
						// message is translated when ValidateReportService finds an English key
						// for it, and kept as it is when getEnglishKey returns null.
						if (StringUtils.isNotBlank(validationResult.getErrorMessage())) {
							
							ValidateReportService validateReportService = new ValidateReportService();
							String englishKey = validateReportService.getEnglishKey(validationResult.getErrorMessage());
							if (englishKey != null) {
								result.setErrorMessage(validateReportService.translateValidationResultErrorText(englishKey, validationResult.getErrorMessage()));
							} else {
								result.setErrorMessage(validationResult.getErrorMessage());
							}
						}

						
						results.add(result);
					} catch (Exception e) {
						LOGGER.error("Exception", e);
						ValidationResultWrapper result = new ValidationResultWrapper();
						result.setFilename(file.getName());
						result.setResult("HIBA");
						result.setErrorMessage("Hiba a feldolgozás során!");
						results.add(result);
					}
				}
				return results;
			}
		};
	}


}
