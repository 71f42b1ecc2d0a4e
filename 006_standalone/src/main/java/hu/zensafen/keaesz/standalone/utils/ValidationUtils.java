/*
 * Builds the short Hungarian HTML summary tables shown after a signature check, and the one-line
 * status labels. getValidationResult turns a ValidationResult into a PDFDocument report model
 * through ValidateReportService and prints its fields as table rows.
 * getValidationResultByException builds a fixed error table when checking produced no result, and
 * convertResult maps an indication to a label. Both tables end with the same footer pointing to
 * the public service.
 */
package hu.zensafen.keaesz.standalone.utils;

import eu.europa.esig.dss.FileDocument;

import hu.zensafen.keaesz.report.model.PDFDocument;
import hu.zensafen.keaesz.report.model.TimeStampData;
import hu.zensafen.keaesz.report.model.VerifiedSignatureData;
import hu.zensafen.keaesz.validate.model.ValidationResult;
import hu.zensafen.keaesz.validate.model.ValidationResultEnum;
import hu.zensafen.keaesz.validate.service.ValidateReportService;
import hu.zensafen.keaesz.validate.util.ConverterUtils;
import hu.zensafen.keaesz.validate.util.ValidateUtil;

import java.io.File;
import java.util.Date;

import org.apache.commons.lang.StringUtils;
import org.jsoup.nodes.Entities;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ValidationUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(ValidationUtils.class);

    /**
     * Ellenőrzés eredmény legyártása
     * @return                  Az ellenőrzési riport
     */
    public static String getValidationResult(ValidationResult validationResult, String toValidateFileName,
                                             File toValidateFile, String toValidateFileDigest, String originalFileName, String originalFileDigest) throws Exception {
        // Rows follow a fixed order: overall result, reason, check date, file name and SHA256
        // hash, then one block per signature with its time stamps, then the footer. The parameters
        // pass through to the report service, which fills the values shown.
        LOGGER.debug("ValidationUtils.getValidationResult elindult");
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><title>Összegzés</title></head><body><table>");
        ValidateReportService validateReportService = new ValidateReportService();
        PDFDocument pdfDocument = null;
        // An error with no reports means validation stopped on an exception, so an error report is
        // built from the file itself with the stored indication and message; otherwise the rows
        // come from the reports.
        if (validationResult.getValidationError() != null && validationResult.getReports() == null) { //ha exceptionben leállt
            FileDocument document = new FileDocument(toValidateFile);
            pdfDocument = validateReportService.generateErrorReport(document, validationResult.getIndication(), validationResult.getErrorMessage());
        } else {
            pdfDocument = validateReportService.getReportRows(validationResult.getReports(), toValidateFileName, toValidateFile, toValidateFileDigest, originalFileName, originalFileDigest, validationResult.getIndication());
        }

        ValidationResultEnum indication = validationResult.getIndication();
        if (null != indication) {
            // Each indication has its own coloured result row; DOCUMENT_NOT_HANDLED and a null
            // indication add no result row.
            switch (indication) {
                case VALID:
                    sb.append("<tr><td>Aláírás ellenőrzés eredménye:</td><td><font color=\"green\">ÉRVÉNYES</font></td></tr>");
                    break;
                case INVALID:
                    sb.append("<tr><td>Aláírás ellenőrzés eredménye:</td><td><font color=\"red\">ÉRVÉNYTELEN</font></td></tr>");
                    break;
                case INDETERMINATE:
                    sb.append("<tr><td>Aláírás ellenőrzés eredménye:</td><td><font color=\"blue\">NEM MEGÁLLAPÍTHATÓ</font></td></tr>");
                    break;
                case NO_SIGNATURE:
                    sb.append("<tr><td>Aláírás ellenőrzés eredménye:</td><td>NINCS ALÁÍRÁS</td></tr>");
                    break;
                default:
                    break;
            }
        }
        // The reason row appears only for a sub-indication with visible text; null, empty or
        // whitespace-only values are left out.
        if (StringUtils.isNotBlank(pdfDocument.getSubIndication())) {
            sb.append("<tr><td>Ellenőrzés indoklása:</td><td>" + pdfDocument.getSubIndication() + "</td></tr>");
        }
        sb.append("<tr><td>Ellenőrzés dátuma:</td><td>" + pdfDocument.getVerificationDate() + "</td></tr>");
        sb.append("<tr><td>Ellenőrzött dokumentum neve:</td><td>" + pdfDocument.getValidateFile() + "</td></tr>");
        sb.append("<tr><td>Ellenőrzött dokumentum SHA256 lenyomata:</td><td>" + pdfDocument.getValidateFileHash() + "</td></tr>");
        // A null list adds nothing, and an empty list adds neither heading nor blocks, so the
        // heading appears only above at least one signature.
        if (pdfDocument.getVerifiedSignatureDatas() != null) {
            if (!pdfDocument.getVerifiedSignatureDatas().isEmpty()) {
                sb.append("<tr><td><b>Ellenőrzött aláírás adatai</b></td></tr>");
            }
            for (VerifiedSignatureData verifiedSignatureData : pdfDocument.getVerifiedSignatureDatas()) {
                sb.append("<tr><td>Aláírás nem norrazo időpontja:</td><td>" + verifiedSignatureData.getCertificateValidationDate() + "</td></tr>");
                // IGEN or NEM depends only on whether the value is set, not on the value itself.
                if (verifiedSignatureData.getAppointmentTimeStamped() != null) {
                    sb.append("<tr><td>Időbélyeggel hitelesített időpont:</td><td>IGEN</td></tr>");
                } else {
                    sb.append("<tr><td>Időbélyeggel hitelesített időpont:</td><td>NEM</td></tr>");
                }
                if (verifiedSignatureData.getAppointmentNotGenuine() != null) {
                    sb.append("<tr><td>Nem hitelesített időpont:</td><td>IGEN</td></tr>");
                } else {
                    sb.append("<tr><td>Nem hitelesített időpont:</td><td>NEM</td></tr>");
                }
                // Signer name, issuer and time stamp creator name pass through Entities.escape, so
                // characters such as < or & in certificate names show as text instead of being
                // read as markup.
                sb.append("<tr><td>Aláíró neve:</td><td>" + Entities.escape(verifiedSignatureData.getSignatureName()) + "</td></tr>");
                sb.append("<tr><td>Tanúsítvány sorozatszáma:</td><td>" + verifiedSignatureData.getSignatureSerialNumber() + "</td></tr>");
                sb.append("<tr><td>Tanúsítvány érvényesség kezdete:</td><td>" + verifiedSignatureData.getSignatureNotBefore() + "</td></tr>");
                sb.append("<tr><td>Tanúsítvány érvényességének vége:</td><td>" + verifiedSignatureData.getSignatureNotAfter() + "</td></tr>");
                sb.append("<tr><td>Tanúsítvány kibocsájtója:</td><td>" + Entities.escape(verifiedSignatureData.getCertificateIssuer()) + "</td></tr>");
                // Time stamp lists are read without a null check, so each signature must carry a
                // list, possibly empty.
                if (!verifiedSignatureData.getTimeStampDatas().isEmpty()) {
                    sb.append("<tr><td><b>Időbélyeg adatai</b></td></tr>");
                }
                for (TimeStampData timeStampData : verifiedSignatureData.getTimeStampDatas()) {
                    sb.append("<tr><td>Időbélyeg létrehozójának neve:</td><td>" + Entities.escape(timeStampData.getTimeStampCN()) + "</td></tr>");
                    sb.append("<tr><td>Időbélyeg dátuma:</td><td>" + timeStampData.getTimeStampDate() + "</td></tr>");
                }
            }
        }
        sb.append("<tr><td colspan='2'><i>Amennyiben az ellenőrzés eredményéről norrazo záradékot szeretne, kérjük látogasson el a ");
        sb.append("https://keaesz.gov.hu/keaesz weboldalra.</i></td></tr>");
        sb.append("</table></body></html>");

        return sb.toString();
    }

    /**
     * For validation that threw before any result existed. The outcome is always HIBA in red, and
     * the date is the current time formatted by ValidateUtil. The hash row is added only when a
     * digest is given, converted from Base64 to hex.
     */
    public static String getValidationResultByException (String toValidateFileName, String toValidateFileDigest) {
        StringBuilder sb = new StringBuilder();
        sb.append("<html><head><title>Összegzés</title></head><body><table>");
        sb.append("<tr><td>Aláírás ellenőrzés eredménye:</td><td><font color=\"red\">HIBA</font></td></tr>");
        sb.append("<tr><td>Ellenőrzés dátuma:</td><td>" + ValidateUtil.getDateAsString(new Date()) + "</td></tr>");
        sb.append("<tr><td>Ellenőrzött dokumentum neve:</td><td>" + toValidateFileName + "</td></tr>");
        if (toValidateFileDigest != null)
            sb.append("<tr><td>Ellenőrzött dokumentum SHA256 lenyomata:</td><td>" + ConverterUtils.convertBase64ToHex(toValidateFileDigest) + "</td></tr>");
        sb.append("<tr><td colspan='2'><i>Amennyiben az ellenőrzés eredményéről norrazo záradékot szeretne, kérjük látogasson el a ");
        sb.append("https://keaesz.gov.hu/keaesz weboldalra.</i></td></tr>");
        sb.append("</table></body></html>");

        return sb.toString();
    }

    /**
     * Ellenőrzés eredmény legyártása
     * @param indication   Az ellenőrzés eredménye
     * @return             Az ellenőrzési eredmény mint megjelenítés
     */
    public static String convertResult(ValidationResultEnum indication) {
        // Returns the short label for the indication; a null indication or one without a case
        // gives "".
        if (null != indication) {
            switch (indication) {
                case VALID:
                    return "Aláírás érvényes!";
                case INVALID:
                    return "Aláírás érvénytelen!";
                case INDETERMINATE:
                    return "Nem megállapítható!";
                case NO_SIGNATURE:
                    return "Nincs aláírás!";
                case DOCUMENT_NOT_HANDLED:
                    return "Nem támogatott formátum!";
                default:
                    break;
            }
        }
        return "";
    }
}
