package hu.zensafen.keaesz.standalone.cli;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.FileDocument;

import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.SignatureParameter;
import hu.zensafen.keaesz.sign.service.SignService;
import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.SignableFile;
import hu.zensafen.keaesz.standalone.model.TimestampProfileType;
import hu.zensafen.keaesz.standalone.services.SignRequestBuilder;
import hu.zensafen.keaesz.standalone.services.proxy.ProxyProvider;
import hu.zensafen.keaesz.standalone.visualsignature.VisualSignatureUtils;
import hu.zensafen.keaesz.utils.FileUtils;
import hu.zensafen.keaesz.visualsignature.VisualSignatureService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The class is responsible for the signing.
 *
 */
public class CLISignController {

  private static final Logger LOGGER = LoggerFactory.getLogger(CLISignController.class);

  /**
   * Builds a sign request from validated parameters, signs it and writes the output file. The
   * process ends with exit code 0 on success and -1 on any exception.
   */
  public static void sign(KeaeszCLISignParameters parameters) {
    try {
      // With -t_sign_required the timestamp request is signed with the document's signing key, as
      // in the window's NISZ flow: the service treats the given timestamp URL as the NISZ service,
      // and the request is built for a GOVCA_ESZIG timestamp profile.
      boolean timestampSignRequired = parameters.isTimestampSignRequired() && parameters.getTimestampProfile() != null;
      SignService signService = timestampSignRequired ? new SignService(parameters.getTimestampProfile().getTimestampURL(), null) : new SignService();
      signService.setProxyPreferenceManager(ProxyProvider.createProxyPreferenceManager());

      List<DSSDocument> documents = new ArrayList<>();
      for (File file : parameters.getInputFiles()) {
        DSSDocument document = new FileDocument(file);
        documents.add(document);
      }
      // The CLI enums are mapped to DSS enums by constant name (an ASiC-E level to its XAdES level in
      // an ASiC-E container).
      SignatureParameter signatureParameter = SignRequestBuilder.createSignatureParameter(parameters.getDigestAlgorithm(),
          parameters.getSignatureLevel(), parameters.getSignaturePackaging());
      // Visual signature parameters are set only for PAdES levels and are always computed against
      // the first input file.
      if (parameters.getSignatureLevel().name().toLowerCase().contains("pades")) {
        signatureParameter.setSignatureImageParameters(VisualSignatureService.getSignatureImageParameters(parameters.getVisualSignatureSettings(), new FileDocument(parameters.getInputFiles().get(0))));
      }
      // The certificate and timestamp profile go through the same request building as a row of
      // the window.
      SignableFile row = new SignableFile(parameters.getInputFiles().get(0));
      CertificateProfileHolder certificateProfileHolder = new CertificateProfileHolder();
      certificateProfileHolder.setCertificateProfile(parameters.getCertificateProfile());
      row.setCertificateProfileHolder(certificateProfileHolder);
      if (timestampSignRequired) {
        parameters.getTimestampProfile().setTimestampProfileType(TimestampProfileType.GOVCA_ESZIG);
      }
      row.setTimestampProfile(parameters.getTimestampProfile());
      SignRequest signRequest = SignRequestBuilder.createSignRequest(row, documents, signatureParameter, true);
      if (signRequest == null) {
        throw new Exception(row.getMessage());
      }
      // Default visual text parameters are filled in after the request is complete.
      VisualSignatureUtils.processDefaultTextParam(signRequest);
      DSSDocument dssDocument = signService.sign(signRequest);
      FileUtils.save(dssDocument.openStream(), parameters.getOutputFile().getAbsolutePath());
      // Exits the JVM right after saving, so this method never returns normally.
      System.exit(0);
    } catch (Exception e) {
      LOGGER.error("Nem sikerült az aláírás", e);
      System.exit(-1);
    }
  }
}
