package hu.zensafen.keaesz.report.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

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
import hu.zensafen.keaesz.report.model.PDFDocument;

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

	@Test
	public void validationReportKeepsTheFileNameOfTheCheckedDocument() throws Exception {
		String report = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SimpleReport>\n    <DocumentName>%s</DocumentName>\n"
				+ "    <Policy>Elfogadás</Policy>\n</SimpleReport>\n";
		byte[] result = new ReportService().getValidationReportWithAttachments(new PDFDocument(),
				String.format(report, "szerződés.pdf").getBytes(StandardCharsets.UTF_8),
				String.format(report, "/home/ügyintéző/szerződés.pdf").getBytes(StandardCharsets.UTF_8),
				"<DetailedReport/>".getBytes(StandardCharsets.UTF_8));

		try (PDDocument document = PDDocument.load(result)) {
			Map<String, PDComplexFileSpecification> files = new PDDocumentNameDictionary(document.getDocumentCatalog())
					.getEmbeddedFiles().getNames();
			for (String name : new String[] { "simple_report.xml", "diagnostic_report.xml" }) {
				String xml = new String(files.get(name).getEmbeddedFile().toByteArray(), StandardCharsets.UTF_8);
				assertTrue(xml, xml.contains("<DocumentName>szerződés.pdf</DocumentName>\n    <Policy>Elfogadás</Policy>"));
			}
		}
	}
}
