/*
 * Embeds files into an existing PDF. addPdfAttachment parses the input bytes with PDFBox and wraps
 * each attachment as an embedded file inside a file specification. It gathers these in a name tree
 * keyed by attachment name, installs that tree in the document catalog, and saves the result to a
 * new byte array. Any failure during parsing or building is logged and answered with the original
 * bytes, so callers always get a PDF back but cannot tell from the result whether anything was
 * added.
 */
package hu.zensafen.keaesz.report.service;

import hu.zensafen.keaesz.report.model.PDFAttachment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PDFService {

    private static final Logger LOGGER = LoggerFactory.getLogger(PDFService.class);

    public byte[] addPdfAttachment(byte[] origPDF, List<PDFAttachment> attachments)
            throws IOException {

        LOGGER.debug("Adding attachment(s) to PDF.");

        ByteArrayOutputStream baos = new ByteArrayOutputStream();

        try (InputStream inputStream = new ByteArrayInputStream(origPDF);
             PDDocument document = PDDocument.load(inputStream)) {
            // Keyed by attachment name, so when two attachments share a name only the later one
            // ends up in the PDF.
            Map<String, PDComplexFileSpecification> embeddedFileMap = new HashMap<>();
            for (PDFAttachment attachment : attachments) {
                try (InputStream content = new ByteArrayInputStream(attachment.getContent())) {
                    PDEmbeddedFile embeddedFile = new PDEmbeddedFile(document, content);
                    embeddedFile.setSubtype(attachment.getContentType());
                    // The recorded size is the byte length of the content, for example 2048 for a
                    // 2048-byte XML report.
                    embeddedFile.setSize(attachment.getContent().length);
                    PDComplexFileSpecification fileSpecification = new PDComplexFileSpecification();
                    fileSpecification.setFile(attachment.getName());
                    fileSpecification.setFileDescription(attachment.getDescription());
                    fileSpecification.setEmbeddedFile(embeddedFile);
                    embeddedFileMap.put(attachment.getName(), fileSpecification);
                }
            }
            PDEmbeddedFilesNameTreeNode efTree = new PDEmbeddedFilesNameTreeNode();
            efTree.setNames(embeddedFileMap);
            // The catalog gets a fresh names dictionary that holds only this embedded-files tree.
            PDDocumentNameDictionary names = new PDDocumentNameDictionary(document.getDocumentCatalog());
            names.setEmbeddedFiles(efTree);
            document.getDocumentCatalog().setNames(names);
            document.save(baos);
            document.close();
        } catch (Exception ex) {
            LOGGER.error("Can't create attached PDF", ex);
            return origPDF;
        }

        // Reached only after a successful save, so the stream holds the complete new PDF.
        return baos.toByteArray();
    }

}
