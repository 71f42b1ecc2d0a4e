package hu.zensafen.keaesz.standalone.cli;

import static hu.zensafen.keaesz.sign.model.StoreType.JKS;
import static hu.zensafen.keaesz.sign.model.StoreType.MSCAPI;
import static hu.zensafen.keaesz.sign.model.StoreType.PKCS11;
import static hu.zensafen.keaesz.sign.model.StoreType.PKCS12;
import static hu.zensafen.keaesz.standalone.utils.CertificateProfileHelper.processCertificateProfile;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;

import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.SignatureParameter;
import hu.zensafen.keaesz.sign.model.StoreType;
import hu.zensafen.keaesz.sign.model.TimeStampParameter;
import hu.zensafen.keaesz.sign.service.SignService;
import hu.zensafen.keaesz.standalone.model.JKSCertificateProfile;
import hu.zensafen.keaesz.standalone.model.MSCAPICertificateProfile;
import hu.zensafen.keaesz.standalone.model.P11CertificateProfile;
import hu.zensafen.keaesz.standalone.model.P12CertificateProfile;
import hu.zensafen.keaesz.standalone.services.proxy.ProxyProvider;
import hu.zensafen.keaesz.standalone.visualsignature.VisualSignatureUtils;
import hu.zensafen.keaesz.utils.FileUtils;
import hu.zensafen.keaesz.visualsignature.VisualSignatureService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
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
      SignService signService = new SignService();
      signService.setProxyPreferenceManager(ProxyProvider.createProxyPreferenceManager());

      SignRequest signRequest = new SignRequest();
      List<DSSDocument> documents = new ArrayList<>();
      for (File file : parameters.getInputFiles()) {
        DSSDocument document = new FileDocument(file);
        documents.add(document);
      }
      SignatureParameter signatureParameter = new SignatureParameter();
      // The CLI enums are mapped to DSS enums by constant name, so their names must match exactly.
      signatureParameter.setDigestAlgorithm(DigestAlgorithm.valueOf(parameters.getDigestAlgorithm().name()));
      signatureParameter.setSignatureLevel(SignatureLevel.valueOf(parameters.getSignatureLevel().name()));
      signatureParameter.setSignaturePackaging(SignaturePackaging.valueOf(parameters.getSignaturePackaging().name()));
      // Visual signature parameters are set only for PAdES levels and are always computed against
      // the first input file.
      if (parameters.getSignatureLevel().name().toLowerCase().contains("pades")) {
        signatureParameter.setSignatureImageParameters(VisualSignatureService.getSignatureImageParameters(parameters.getVisualSignatureSettings(), new FileDocument(parameters.getInputFiles().get(0))));
      }
      signRequest.setSignatureParameter(signatureParameter);
      if (parameters.getCertificateProfile() instanceof P12CertificateProfile) {
        processCertificateProfile(parameters.getCertificateProfile(), signRequest, PKCS12);
      } else if (parameters.getCertificateProfile() instanceof JKSCertificateProfile) {
        processCertificateProfile(parameters.getCertificateProfile(), signRequest, StoreType.JKS);
      } else if (parameters.getCertificateProfile() instanceof P11CertificateProfile) {
        processCertificateProfile(parameters.getCertificateProfile(), signRequest, PKCS11);
        // PKCS#11 also needs the slot index on top of the common profile handling.
        signRequest.setSlotIndex(((P11CertificateProfile) parameters.getCertificateProfile()).getSlotIndex());
      } else if (parameters.getCertificateProfile() instanceof MSCAPICertificateProfile) {
        MSCAPICertificateProfile certificateProfile = (MSCAPICertificateProfile) parameters.getCertificateProfile();
        // MSCAPI keys are chosen by a certificate selector and not through the common profile
        // path.
        signRequest.setSigningCertificateSelector(certificateProfile.getCertificateSelector());
        signRequest.setSignatureTokenType(MSCAPI);
      }
      // Timestamping is added only when a non-blank URL is given; keystore and truststore are
      // optional.
      if (parameters.getTimestampProfile() != null && StringUtils.isNotBlank(parameters.getTimestampProfile().getTimestampURL())) {
        TimeStampParameter timeStampParameter = new TimeStampParameter(parameters.getTimestampProfile().getTimestampURL());
        if (StringUtils.isNotBlank(parameters.getTimestampProfile().getKeystoreFile())) {
          String keyStorePath = parameters.getTimestampProfile().getKeystoreFile();
          String keyStorePassword = parameters.getTimestampProfile().getKeystoreFilePassword();
          timeStampParameter.setKeyStorePath(new File(keyStorePath));
          timeStampParameter.setKeyStorePassword(keyStorePassword);
          // The store type comes from the file extension: ".jks" in any case means JKS, and
          // everything else is treated as PKCS12.
          timeStampParameter.setKeyStoreType(parameters.getTimestampProfile().getKeystoreFile().toLowerCase().endsWith(".jks") ? JKS : PKCS12);
        }
        if (StringUtils.isNotBlank(parameters.getTimestampProfile().getTruststoreFile())) {
          String trustStorePath = parameters.getTimestampProfile().getTruststoreFile();
          String trustStorePassword = parameters.getTimestampProfile().getTruststoreFilePassword();
          timeStampParameter.setTrustStorePath(new File(trustStorePath));
          timeStampParameter.setTrustStorePassword(trustStorePassword);
          timeStampParameter.setTrustStoreType(parameters.getTimestampProfile().getTruststoreFile().toLowerCase().endsWith(".jks") ? JKS : PKCS12);
        }
        signRequest.setTimeStampParameter(timeStampParameter);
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
