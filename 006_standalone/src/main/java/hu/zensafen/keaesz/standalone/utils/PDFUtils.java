/*
 * Embeds one file into a PDF given as bytes, using PDFBox, and returns the saved bytes. All work
 * happens in memory. On any failure the failure is logged and the input array is returned as it
 * came, so the result alone does not show whether embedding worked.
 */
package hu.zensafen.keaesz.standalone.utils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFUtils {
    private static final Logger LOGGER = LoggerFactory.getLogger(PDFUtils.class);

    /**
     * Csatolmány beillesztése egy PDF dokumentumba
     * @param originalPDF     Az eredeti PDF dokumentum
     * @param attachmentName  A csatolmány neve
     * @param attachment      Az csatolmány tartalma
     * @return                A visszakapott PDF dokumentum csatolmánnyal
     */
    public static byte[] addAttachment(byte[] originalPDF, String attachmentName, byte[] attachment) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PDDocument document = null;
        try {
            // The subtype comes from the name's ending, case-insensitive: "Report.XML" gets
            // application/xml, ".pdf" gets application/pdf, and anything else gets
            // application/octet-stream.
            String mimeType = "application/octet-stream";
            if (attachmentName.toLowerCase().endsWith(".xml")) {
                mimeType = "application/xml";
            } else if (attachmentName.toLowerCase().endsWith(".pdf")) {
                mimeType = "application/pdf";
            }

            InputStream sourceStream = new ByteArrayInputStream(originalPDF);
            InputStream attachStream = new ByteArrayInputStream(attachment);
            document = PDDocument.load(sourceStream);
            PDEmbeddedFile embeddedFile = new PDEmbeddedFile(document, attachStream);
            embeddedFile.setSubtype(mimeType);
            embeddedFile.setSize(attachment.length);
            PDComplexFileSpecification fileSpecification = new PDComplexFileSpecification();
            fileSpecification.setFile(attachmentName);
            fileSpecification.setEmbeddedFile(embeddedFile);
            Map<String, PDComplexFileSpecification> embeddedFileMap = new HashMap<>();
            embeddedFileMap.put(attachmentName, fileSpecification);
            // The embedded-files tree is set to a new one holding only this attachment, keyed by
            // its name, and placed in the catalog's Names dictionary.
            PDEmbeddedFilesNameTreeNode efTree = new PDEmbeddedFilesNameTreeNode();
            efTree.setNames(embeddedFileMap);
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(document.getDocumentCatalog());
            names.setEmbeddedFiles(efTree);
            document.getDocumentCatalog().setNames(names);
            // Saving happens inside the try, before finally closes the document, because saving
            // needs the document open.
            document.save(baos);
        } catch (Exception ex) {
            LOGGER.error("Can't add attachment to PDF", ex);
            return originalPDF;
        } finally {
            // Closed on every path, also when building the attachment or saving throws.
            if (document != null) {
                document.close();
            }
        }
        return baos.toByteArray();
    }
}
