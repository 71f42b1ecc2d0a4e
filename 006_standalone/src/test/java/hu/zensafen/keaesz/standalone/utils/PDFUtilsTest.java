/*
 * Checks PDFUtils.addAttachment. A one-page PDF built in memory with PDFBox must come back with
 * the XML embedded under its given name, with the application/xml subtype and the same bytes.
 * Input that is not a PDF must come back as the very same array.
 */
package hu.zensafen.keaesz.standalone.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.junit.Test;

public class PDFUtilsTest {

	@Test
	public void embedsTheNamedFileOrKeepsTheInput() throws Exception {
		byte[] pdf;
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			pdf = out.toByteArray();
		}
		byte[] xml = "<report/>".getBytes(StandardCharsets.UTF_8);

		// The name keeps its upper-case .XML, yet the subtype is still expected to be
		// application/xml.
		try (PDDocument document = PDDocument.load(PDFUtils.addAttachment(pdf, "report.XML", xml))) {
			PDComplexFileSpecification file = new PDDocumentNameDictionary(document.getDocumentCatalog())
					.getEmbeddedFiles().getNames().get("report.XML");
			assertEquals("application/xml", file.getEmbeddedFile().getSubtype());
			assertArrayEquals(xml, file.getEmbeddedFile().toByteArray());
		}
		byte[] notPdf = "no pdf".getBytes(StandardCharsets.UTF_8);
		// assertSame, not assertArrayEquals: the input array itself must be returned, not a copy.
		assertSame(notPdf, PDFUtils.addAttachment(notPdf, "a.xml", xml));
	}
}
