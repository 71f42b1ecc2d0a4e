/*
 * Turns a signature validation outcome into the PDFDocument model of a Hungarian report. The entry
 * method sends a null result, or one carrying a validation error, to the error report. Any other
 * result goes through getReportRows with SHA-256 digests of the validated and original documents.
 * getReportRows fills in the file name and hashes, adds one row per signature from the DSS simple
 * report and diagnostic data, and sets a verdict icon and colored HTML text according to the
 * indication. Each DSS message is translated in two steps: getEnglishKey finds its key in the
 * English properties file, and translateValidationResultErrorText looks that key up in the
 * Hungarian one. Both read their file again on every call.
 */
package hu.zensafen.keaesz.validate.service;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.validation.reports.SimpleReport;
import eu.europa.esig.dss.validation.reports.wrapper.CertificateWrapper;
import eu.europa.esig.dss.validation.reports.wrapper.DiagnosticData;
import eu.europa.esig.dss.validation.reports.wrapper.TimestampWrapper;

import hu.zensafen.keaesz.avdh.AVDHService;
import hu.zensafen.keaesz.avdh.AVDHServiceImpl;
import hu.zensafen.keaesz.report.model.PDFDocument;
import hu.zensafen.keaesz.report.model.TimeStampData;
import hu.zensafen.keaesz.report.model.VerifiedSignatureData;
import hu.zensafen.keaesz.utils.KEAESZUtils;
import hu.zensafen.keaesz.validate.model.CertificateInfo;
import hu.zensafen.keaesz.validate.model.ValidationResult;
import hu.zensafen.keaesz.validate.model.ValidationResultEnum;
import hu.zensafen.keaesz.validate.util.ConverterUtils;
import hu.zensafen.keaesz.validate.util.ValidateUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

import javax.imageio.ImageIO;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidateReportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ValidateReportService.class);

    /**
     * A validation error takes priority: if one is present, the error report is built even when
     * reports are also available.
     */
    public PDFDocument generateValidationReport(ValidationResult validationResult,
                                                DSSDocument document,
                                                DSSDocument originalDocument) throws Exception {
        PDFDocument pdfDocument = null;
        if (validationResult != null) {
            if (validationResult.getValidationError() != null) {
                pdfDocument = generateErrorReport(document,
                        validationResult.getIndication(),
                        validationResult.getErrorMessage());
            } else {
                pdfDocument = generateValidationReport(validationResult.getReports(),
                        document,
                        originalDocument,
                        validationResult.getIndication());
            }
        } else {
            // No result at all is reported with the ERROR indication and a fixed message.
            pdfDocument = generateErrorReport(document,
                    ValidationResultEnum.ERROR,
                    "Nem feldolgozható dokumentum.");
        }
        return pdfDocument;
    }

    /**
     * The document's absolute path is handed on as a File because getReportRows reads the bytes
     * from disk. Without an original document, its name and digest become null, which skips the
     * original-file check.
     */
    public PDFDocument generateValidationReport(
            Reports reports,
            DSSDocument document,
            DSSDocument originalDocument,
            ValidationResultEnum indication
    ) throws Exception {
        return getReportRows(reports,
                document.getName(),
                new File(document.getAbsolutePath()),
                document.getDigest(DigestAlgorithm.SHA256),
                originalDocument != null ? originalDocument.getName() : null,
                originalDocument != null ? originalDocument.getDigest(DigestAlgorithm.SHA256) : null,
                indication);
    }

    /**
     * The invalid icon set here replaces whatever icon getReportRowsByNotValid chose. So even an
     * indication that the helper leaves without verdict text still gets an icon.
     */
    public PDFDocument generateErrorReport(DSSDocument document, ValidationResultEnum indication, String errorMessage) throws Exception {
        PDFDocument details = getReportRowsByNotValid(document.getName(), document.getDigest(DigestAlgorithm.SHA256), indication, errorMessage);
        details.setSignatureVerificationResultImage(ImageIO.read(getClass().getResourceAsStream("/ikon_ervenytelen.png")));
        return details;
    }

    /**
     * Builds the full report. The digests are Base64 strings, originalFileName and
     * originalFileDigest may be null, and reports may be null, in which case no signature rows and
     * no verification date are set.
     */
    public PDFDocument getReportRows(Reports reports, String toValidateFileName,
                                     File toValidateFile,
                                     String toValidateFileDigest,
                                     String originalFileName,
                                     String originalFileDigest,
                                     ValidationResultEnum indication) throws Exception {
        PDFDocument response = new PDFDocument();
        // Eredeti file ellenőrzése
        if (StringUtils.isNotBlank(originalFileName)) {
            try {
                // This is a plain substring test on the bytes decoded with the platform default
                // charset. A match anywhere in the content counts, and a name with non-ASCII
                // letters only matches if that charset agrees with the file's encoding.
                String toValidateFileAsString = new String(Files.readAllBytes(toValidateFile.toPath()));
                if (toValidateFileAsString.contains(originalFileName)) {
                    response.setValidateFile(toValidateFileName);
                } else {
                    // Ha AVDH ASiC file, nem jelenítünk meg figyelmeztetést.
                    boolean avdhFile = false;
                    // The file is read again from disk for the AVDH check. The stream is closed
                    // before the flag is used.
                    try (InputStream validate = new FileInputStream(toValidateFile)) {
                        AVDHService avdhService = new AVDHServiceImpl();
                        if (avdhService.isAVDHAsic(validate)) {
                            avdhFile = true;
                        }
                    }
                    if (avdhFile) {
                        response.setValidateFile(toValidateFileName);
                    } else {
                        // The notice and the original name in brackets are appended to the shown
                        // file name itself, not kept in a separate field.
                        response.setValidateFile(toValidateFileName + " Az eredetiként feltöltött file nem került használatra az ellenőrzés során! [ " + originalFileName + " ]");
                    }
                }
            } catch (Exception e) {
                // Any failure while reading the file or running the AVDH check falls back to the
                // bare name, so this check never stops the report from being built.
                response.setValidateFile(toValidateFileName);
            }
        } else {
            response.setValidateFile(toValidateFileName);
        }
        // The digests arrive in Base64; the report shows them in hex.
        response.setValidateFileHash(ConverterUtils.convertBase64ToHex(toValidateFileDigest));
        response.setOriginalFile(originalFileName);
        // Only the original digest is guarded, because it is null whenever no original document
        // was supplied.
        response.setOriginalFileHash(originalFileDigest != null ? ConverterUtils.convertBase64ToHex(originalFileDigest) : null);
        if (reports != null) {
            SimpleReport simpleReport = reports.getSimpleReport();
            DiagnosticData diagnosticData = reports.getDiagnosticData();
            {
                // The report date is the validation time from the simple report, not the moment
                // the report is built.
                response.setVerificationDate(ValidateUtil.getDateAsString(simpleReport.getValidationTime()));
                List<VerifiedSignatureData> verifiedSignatureDatas = new ArrayList<>();
                // Each signature adds one row; the subIndication and warnings of every signature with
                // errors or warnings are collected, one after the other.
                for (String signatureId : simpleReport.getSignatureIdList()) {
                    VerifiedSignatureData verifiedSignatureData = new VerifiedSignatureData();
                    // Each error is translated, wrapped in a red font tag and followed by <br/>.
                    // Trim only strips whitespace, so the trailing <br/> stays. For example,
                    // errors A and B give "<font color='red'>A</font><br/><font
                    // color='red'>B</font><br/>".
                    List<String> errors = reports.getSimpleReport().getErrors(signatureId);
                    String errorString = "";
                    if (errors != null) {
                        for (String error : errors) {
                            // A null key, meaning the text was not found in the English file,
                            // makes the translation fall back to the DSS text unchanged.
                            String errorKey = getEnglishKey(error);
                            errorString = errorString + "<font color='red'>" + translateValidationResultErrorText(errorKey, error) + "</font><br/>";
                        }
                        errorString = errorString.trim();
                    }
                    List<String> warnings = reports.getSimpleReport().getWarnings(signatureId);
                    String warningString = "";
                    if (warnings != null) {
                        for (String warning : warnings) {
                            String warningKey = getEnglishKey(warning);
                            warningString = warningString + "<font color='orange'>" + translateValidationResultErrorText(warningKey, warning) + "</font><br/>";
                        }
                        warningString = warningString.trim();
                    }
                    // Only the final <br/> is cut. For example, error E plus warning W gives
                    // "<font color='red'>E</font><br/><font color='orange'>W</font>", because each
                    // part ends with its own <br/>.
                    String subIndicationString = errorString + warningString;
                    if (subIndicationString.contains("<br/>")) {
                        subIndicationString = subIndicationString.substring(0,
                                subIndicationString.lastIndexOf("<br/>"));
                    }
                    verifiedSignatureData.setCertificateValidationDate(ValidateUtil.getDateAsString(diagnosticData.getSignatureDate(signatureId)));
                    verifiedSignatureData.setSignatureName(reports.getSimpleReport().getSignedBy(signatureId));
                    String signingCertificateId = diagnosticData.getSigningCertificateId(signatureId);
                    // If the signing certificate is not among the used certificates, serial number
                    // and validity stay unset and the issuer field gets a fixed message instead.
                    CertificateWrapper certWrapper = diagnosticData.getUsedCertificateById(signingCertificateId);
                    if (certWrapper != null) {
                        // The certificate serial arrives as a decimal string and is shown in hex.
                        verifiedSignatureData.setSignatureSerialNumber(ValidateUtil.convertDecimalToHex(certWrapper.getSerialNumber()));
                        verifiedSignatureData.setSignatureNotAfter(ValidateUtil.getDateAsString(certWrapper.getNotAfter()));
                        verifiedSignatureData.setSignatureNotBefore(ValidateUtil.getDateAsString(certWrapper.getNotBefore()));
                        String issuerDN = certWrapper.getCertificateIssuerDN();
                        CertificateInfo certificateIssuer = ValidateUtil.getCertificateInfo(issuerDN);
                        // Only the CN part of the issuer DN is shown.
                        verifiedSignatureData.setCertificateIssuer(certificateIssuer.getCn());
                    } else {
                        LOGGER.debug("No timestampCertWrapper [" + toValidateFileName + "]");
                        verifiedSignatureData.setCertificateIssuer("Az időbélyeg aláírói tanúsítványa nem található!");
                    }
                    List<TimeStampData> timeStampDatas = new ArrayList<>();
                    // Each timestamp adds one TimeStampData. Any timestamp at all marks the
                    // signature as timestamped.
                    List<TimestampWrapper> timestamps = diagnosticData.getTimestampList(signatureId);
                    if (timestamps != null) {
                        for (TimestampWrapper timestamp : timestamps) {
                            verifiedSignatureData.setAppointmentTimeStamped(true);
                            TimeStampData timeStampData = new TimeStampData();
                            timeStampData.setTimeStampDate(ValidateUtil.getDateAsString(timestamp.getProductionTime()));
                            CertificateWrapper timestampCertWrapper = diagnosticData.getUsedCertificateById(timestamp.getSigningCertificateId());
                            if (timestampCertWrapper != null) {
                                String timestampCertificateDN = timestampCertWrapper.getCertificateDN();
                                timeStampData.setTimeStampCN(KEAESZUtils.extractCNName(timestampCertificateDN));
                            } else {
                                LOGGER.debug("No timestampCertWrapper [" + toValidateFileName + "]");
                                // If the timestamp's certificate is not among the used
                                // certificates, its DN is looked up by id. A fixed message is used
                                // only when that DN is null or empty.
                                String certDN = diagnosticData.getCertificateDN(timestamp.getSigningCertificateId());
                                if (certDN != null && !certDN.isEmpty()) {
                                    LOGGER.debug("certDN: " + certDN);
                                    timeStampData.setTimeStampCN(KEAESZUtils.extractCNName(certDN));
                                } else {
                                    timeStampData.setTimeStampCN("Az időbélyeg aláírói tanúsítványa nem található!");
                                }
                            }
                            timeStampDatas.add(timeStampData);
                        }
                    }
                    // The flag is a Boolean that stays null until a timestamp is seen. For
                    // example, a signature with an empty timestamp list gets appointmentNotGenuine
                    // set to true.
                    if (verifiedSignatureData.getAppointmentTimeStamped() == null
                            || !verifiedSignatureData.getAppointmentTimeStamped()) {
                        verifiedSignatureData.setAppointmentNotGenuine(true);
                    }
                    verifiedSignatureData.setTimeStampDatas(timeStampDatas);
                    verifiedSignatureDatas.add(verifiedSignatureData);
                    // Only signatures with errors add to subIndication, and they add their
                    // warnings with them; successive signatures are joined with <br/>. A signature
                    // with warnings only adds just to the warnings field.
                    if (StringUtils.isNotBlank(errorString)) {
                        response.setSubIndication(response.getSubIndication() != null
                                ? response.getSubIndication() + "<br/>" + subIndicationString : subIndicationString);
                    }
                    if (StringUtils.isNotBlank(warningString)) {
                        // No separator is added between signatures here, since each warningString
                        // still ends with its own <br/>.
                        response.setWarnings(response.getWarnings() != null ? response.getWarnings() + warningString : warningString);
                    }
                }
                response.setVerifiedSignatureDatas(verifiedSignatureDatas);
            }
        }
        // VALID is shown in green and INVALID, INDETERMINATE and NO_SIGNATURE in red. Any other
        // indication, such as ERROR or null, leaves both icon and text unset.
        if (ValidationResultEnum.VALID == indication) {
            response.setSignatureVerificationResultImage(ImageIO.read(getClass().getResourceAsStream("/ikon_ervenyes.png")));
            response.setSignatureVerificationResult("<font color='#169040'>ÉRVÉNYES</font>");
        } else if (ValidationResultEnum.INVALID == indication) {
            response.setSignatureVerificationResultImage(ImageIO.read(getClass().getResourceAsStream("/ikon_ervenytelen.png")));
            response.setSignatureVerificationResult("<font color='#9C1A22'>ÉRVÉNYTELEN</font>");
        } else if (ValidationResultEnum.INDETERMINATE == indication) {
            response.setSignatureVerificationResultImage(ImageIO.read(getClass().getResourceAsStream("/ikon_ervenytelen.png")));
            response.setSignatureVerificationResult("<font color='#9C1A22'>NEM MEGÁLLAPÍTHATÓ</font>");
        } else if (ValidationResultEnum.NO_SIGNATURE == indication) {
            response.setSignatureVerificationResultImage(ImageIO.read(getClass().getResourceAsStream("/ikon_ervenytelen.png")));
            response.setSignatureVerificationResult("<font color='#9C1A22'>NINCS ALÁÍRÁS</font>");
        }
        return response;
    }

    /**
     * Builds the report used when there is no DSS report. The verification date is the current
     * time, and errorMessage becomes the subIndication. Only NO_SIGNATURE, INDETERMINATE and ERROR
     * get an icon and text here.
     */
    private PDFDocument getReportRowsByNotValid(String toValidateFileName,
                                                String toValidateFileDigest,
                                                ValidationResultEnum validationResultEnum,
                                                String errorMessage) throws IOException {
        PDFDocument response = new PDFDocument();
        if (validationResultEnum == ValidationResultEnum.NO_SIGNATURE) {
            response.setSignatureVerificationResultImage(ImageIO.read(getClass().getResourceAsStream("/ikon_ervenytelen.png")));
            response.setSignatureVerificationResult("<font color='#9C1A22'>NINCS ALÁÍRÁS</font>");
        } else if (validationResultEnum == ValidationResultEnum.INDETERMINATE) {
            response.setSignatureVerificationResultImage(ImageIO.read(getClass().getResourceAsStream("/ikon_ervenytelen.png")));
            response.setSignatureVerificationResult("<font color='#9C1A22'>NEM MEGÁLLAPÍTHATÓ</font>");
        } else if (validationResultEnum == ValidationResultEnum.ERROR) {
            response.setSignatureVerificationResultImage(ImageIO.read(getClass().getResourceAsStream("/ikon_ervenytelen.png")));
            response.setSignatureVerificationResult("<font color='#9C1A22'>HIBA</font>");
        }
        response.setValidateFile(toValidateFileName);
        response.setValidateFileHash(ConverterUtils.convertBase64ToHex(toValidateFileDigest));
        response.setVerificationDate(ValidateUtil.getDateAsString(new Date()));
        response.setSubIndication(errorMessage);
        return response;
    }

    /**
     * Parses the Hungarian properties file by hand on every call. The key is the text before the
     * first '=' and the value is everything after it, so "K=a=b" maps K to "a=b". Lines without
     * '=' or starting with '=' are skipped, and a repeated key keeps its last value. A null key
     * skips the lookup entirely.
     */
    public String translateValidationResultErrorText(String messageKey, String englishSDDSSvalue) {
        String response = englishSDDSSvalue;
        if (messageKey != null) {
            try (InputStream messagePropertyStream = getClass().getResourceAsStream("/validation_error.hu.properties")) {
                // If the resource is missing, the Scanner gets a null stream and throws. The
                // exception is logged, and the English text is returned unchanged.
                try (Scanner scanner = new Scanner(messagePropertyStream, "UTF-8")) {
                    Map<String, String> params = new HashMap<>();
                    while (scanner.hasNextLine()) {
                        String line = scanner.nextLine();
                        if (line != null) {
                            int position = line.indexOf("=");
                            if (position > 0) {
                                params.put(line.substring(0, position), line.substring(position + 1));
                            }
                        }
                    }
                    String propertyValue = params.get(messageKey);
                    if (propertyValue != null) {
                        response = propertyValue;
                    }
                }
            } catch (Exception e) {
                LOGGER.error("Nem lehet beolvasni a validation_error.<lang>.properties file-t.", e);
            }
        }
        return response;
    }

    /**
     * Does a reverse lookup in the English properties file and returns the first key whose value
     * equals the text exactly. No match, a null argument or a read failure gives null.
     */
    public String getEnglishKey(String attributeValue) {
        try (InputStream messagePropertyStream = getClass().getResourceAsStream("/validation_error.en.properties")) {
            try (Scanner scanner = new Scanner(messagePropertyStream, "UTF-8")) {
                while (scanner.hasNextLine()) {
                    String line = scanner.nextLine();
                    if (line != null) {
                        int position = line.indexOf("=");
                        if (position > 0) {
                            String key = line.substring(0, position);
                            String value = line.substring(position + 1);
                            if (value != null && value.equals(attributeValue)) {
                                return key;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            LOGGER.error("Nem lehet beolvasni a validation_error.<lang>.properties file-t.", e);
        }
        return null;
    }

}
