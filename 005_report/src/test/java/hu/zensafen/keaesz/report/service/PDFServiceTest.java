package hu.zensafen.keaesz.report.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.junit.Test;

import hu.zensafen.keaesz.report.model.PDFAttachment;

public class PDFServiceTest {

	@Test
	public void embedsEveryNamedAttachment() throws Exception {
		byte[] pdf;
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			pdf = out.toByteArray();
		}
		byte[] simple = "<simple/>".getBytes(StandardCharsets.UTF_8);
		byte[] detailed = "<detailed/>".getBytes(StandardCharsets.UTF_8);

		byte[] result = new PDFService().addPdfAttachment(pdf, Arrays.asList(
				new PDFAttachment("simple_report.xml", "application/xml", "egyszerű", simple),
				new PDFAttachment("detailed_report.xml", "application/xml", "részletes", detailed)));

		try (PDDocument document = PDDocument.load(result)) {
			Map<String, PDComplexFileSpecification> files = new PDDocumentNameDictionary(document.getDocumentCatalog())
					.getEmbeddedFiles().getNames();
			assertEquals(2, files.size());
			assertEquals("részletes", files.get("detailed_report.xml").getFileDescription());
			assertArrayEquals(simple, files.get("simple_report.xml").getEmbeddedFile().toByteArray());
			assertArrayEquals(detailed, files.get("detailed_report.xml").getEmbeddedFile().toByteArray());
		}
	}
}
