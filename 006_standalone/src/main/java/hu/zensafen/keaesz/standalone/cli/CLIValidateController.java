/*
 * Validates one signed file from the command line, optionally against its original content file,
 * and writes the textual result to the output file as UTF-8. The process then ends with the
 * validation indication's code as its exit status, or with -1 on any failure.
 */
package hu.zensafen.keaesz.standalone.cli;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.FileDocument;

import hu.zensafen.keaesz.standalone.services.proxy.ProxyProvider;
import hu.zensafen.keaesz.standalone.utils.ValidationUtils;
import hu.zensafen.keaesz.validate.model.ValidationResult;
import hu.zensafen.keaesz.validate.service.ValidateService;

import java.io.FileOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is responsible for the validation.
 *
 */
public class CLIValidateController {

  private static final Logger LOGGER = LoggerFactory.getLogger(CLIValidateController.class);

  public static void validate(KeaeszCLIValidationParameters parameters) {
    ValidateService validateService = new ValidateService();
    // The proxy settings that CLIProcessor applied before dispatching are picked up here.
    validateService.setProxyPreferenceManager(ProxyProvider.createProxyPreferenceManager());
    DSSDocument toValidateDocument = null;
    DSSDocument originalDocument = null;
    String toValidateFileName = null;
    String originalFileName = null;
    try {
      LOGGER.debug("Starting validation process...");
      toValidateDocument = new FileDocument(parameters.getInputFile());
      toValidateFileName = parameters.getInputFile().getName();
      // Without an original file, the original document and its name stay null when passed to the
      // service.
      if (parameters.getOriginalFile() != null) {
        originalDocument = new FileDocument(parameters.getOriginalFile());
        originalFileName = parameters.getOriginalFile().getName();
      }
      ValidationResult validationResult = validateService.validate(
              toValidateDocument,
              originalDocument,
              toValidateFileName,
              originalFileName,
              null,
              null,
              null);

      // The SHA-256 digest of the file under validation is passed into the result text.
      String result = ValidationUtils.getValidationResult(validationResult, parameters.getInputFile().getName(),
              parameters.getInputFile(), toValidateDocument.getDigest(DigestAlgorithm.SHA256),
              null, null);
      // The try-with-resources closes the output stream before System.exit runs, so the result is
      // written out first.
      try (FileOutputStream fos = new FileOutputStream(parameters.getOutputFile())) {
        fos.write(result.getBytes("UTF-8"));
      }
      // The exit code carries the validation outcome to calling scripts.
      System.exit(validationResult.getIndication().getCode());
    } catch (Exception e) {
      LOGGER.error("Nem sikerült az aláírás-ellenőrzés", e);
      System.exit(-1);
    }
  }
}
