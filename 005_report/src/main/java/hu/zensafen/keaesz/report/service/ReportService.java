/*
 * Builds the validation report PDF. generateValidationReportPdf fills a compiled Jasper template
 * from the classpath with a PDFDocument, and getJasperAsByteArray exports the filled print to PDF
 * bytes. getValidationReportWithAttachments goes one step further and embeds three XML reports
 * through PDFService. Before embedding, the simple and diagnostic XML pass through
 * changeDocumentName, which cuts the directory path from the DocumentName element.
 */
package hu.zensafen.keaesz.report.service;

import hu.zensafen.keaesz.report.model.PDFAttachment;
import hu.zensafen.keaesz.report.model.PDFDocument;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperExportManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReportService {

    private static final Logger LOGGER = LoggerFactory.getLogger(ReportService.class);
    
    /**
     * The leading slash makes getResourceAsStream resolve from the classpath root instead of from
     * this class's package.
     */
    private static final String VALIDATION_REPORT_TEMPLATE = "/validation_report.jasper";

	public JasperPrint generateValidationReportPdf(PDFDocument pdfDocument) throws Exception {
        LOGGER.debug("generateValidationReportPdf");

        // Declared outside the try so that the finally block can close it after filling, whether
        // or not filling throws.
        InputStream is = null;

        try {
            is = getClass().getResourceAsStream(VALIDATION_REPORT_TEMPLATE);

            HashMap<String, Object> parameters = new HashMap<>();
            LOGGER.debug("pdfDocument.getVerifiedSignatureDatas: {}", pdfDocument.getVerifiedSignatureDatas() != null ? pdfDocument.getVerifiedSignatureDatas().size() : null);
            // By default the empty data source yields one record, so the template's detail section
            // runs once and takes all its values from the pdfDocument parameter rather than from
            // rows.
            parameters.put("REPORT_DATA_SOURCE", new JREmptyDataSource());
            parameters.put("pdfDocument", pdfDocument);

            return JasperFillManager.fillReport(is, parameters);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }
            } catch (Exception e) {
                // A close failure is only logged, so it cannot replace the fill result or the
                // fill's own exception.
                LOGGER.error("Cannot close stream.");
            }
        }
    }

    public byte[] getJasperAsByteArray(JasperPrint jasperPrint) throws Exception {
        return JasperExportManager.exportReportToPdf(jasperPrint);
    }

    public byte[] getValidationReportWithAttachments(PDFDocument pdfDocument, byte[] simleReport, byte[] diagnosticReport, byte[] detailedReport) throws Exception {
        // The report is rendered first, and its bytes become the base PDF to which the attachments
        // are added.
        final byte[] pdfFile = getJasperAsByteArray(generateValidationReportPdf(pdfDocument));

        final PDFService pdfService = new PDFService();
        List<PDFAttachment> attachments = new ArrayList<>();
        attachments.add(new PDFAttachment("simple_report.xml", "application/xml", "Összefoglaló jelentés az ellenőrzésről.", changeDocumentName(simleReport)));
        attachments.add(new PDFAttachment("diagnostic_report.xml", "application/xml", "Részletes jelentés az elektronikus aláírásról.", changeDocumentName(diagnosticReport)));
        // The detailed report is embedded as it is, without the DocumentName rewrite.
        attachments.add(new PDFAttachment("detailed_report.xml", "application/xml", "Részletes jelentés az ellenőrzésről.", detailedReport));

        // If embedding fails, PDFService returns the plain report PDF, so this method can succeed
        // without any attachments.
        return pdfService.addPdfAttachment(pdfFile, attachments);
    }

    /**
     * Uses the same rendering as the attached variant but returns it without embedding anything.
     */
    public byte[] getValidationReportWithoutAttachments(PDFDocument pdfDocument) throws Exception {
        return getJasperAsByteArray(generateValidationReportPdf(pdfDocument));
    }
    
    // Strips the directory path from the DocumentName element, keeping only the file name
    private byte[] changeDocumentName(byte[] file){
    	InputStream is = null;
    	BufferedReader bfReader = null;
    	StringBuilder sb = new StringBuilder();
    	try {
    		is = new ByteArrayInputStream(file);
    		bfReader = new BufferedReader(new InputStreamReader(is, StandardCharsets.UTF_8));
    		String line = null;
    		String documentSign = "<DocumentName>";
			// Every line is rebuilt with "\n", so CRLF endings become LF, and a last line without
			// a newline gains one.
			while ((line = bfReader.readLine()) != null)
				if (line.contains(documentSign)) {
					// Only the element's text is searched: backslash is tried first and slash only
					// when no backslash exists, so "C:\dir\a.pdf</DocumentName>" and
					// "/dir/a.pdf</DocumentName>" become "<DocumentName>a.pdf</DocumentName>".
					int nameStart = line.indexOf(documentSign) + documentSign.length();
					// If the closing tag is not on the same line, nameEnd is -1 and both searches
					// return -1, so everything after the opening tag is kept. For example,
					// "<DocumentName>C:\dir\a.pdf" stays "<DocumentName>C:\dir\a.pdf".
					int nameEnd = line.indexOf("</DocumentName>", nameStart);
					int substringLocation = line.lastIndexOf("\\", nameEnd);
					if (substringLocation < nameStart)
						substringLocation = line.lastIndexOf("/", nameEnd);
					// Text before the DocumentName tag, such as indentation, is dropped. If the
					// name has no separator, it is kept whole.
					sb.append(documentSign).append(line.substring(Math.max(substringLocation + 1, nameStart))).append("\n");
				} else
					sb.append(line).append("\n");
		} catch (IOException e) {
			// On a read error the lines gathered so far are still returned, so the output can be a
			// truncated copy of the input.
			LOGGER.error("IOException", e);
		} finally {
			try {
				if (bfReader != null)
					bfReader.close();
			} catch (Exception e) {
				LOGGER.error("Exception", e);
			}
		}
    	// Encoded back as UTF-8, matching the decoding used when reading.
    	return sb.toString().getBytes(StandardCharsets.UTF_8);
    }
}
