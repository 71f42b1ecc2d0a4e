package hu.zensafen.keaesz.avdh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDEmbeddedFilesNameTreeNode;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.filespecification.PDComplexFileSpecification;
import org.apache.pdfbox.pdmodel.common.filespecification.PDEmbeddedFile;
import org.junit.Test;

import hu.zensafen.keaesz.avdh.model.ASiCFile;

public class AVDHServiceImplTest {

	private final AVDHService service = new AVDHServiceImpl();

	@Test
	public void readsNestedAvdhContainer() throws Exception {
		byte[] original = "eredeti tartalom".getBytes(StandardCharsets.UTF_8);
		StringBuilder hash = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(original)) {
			hash.append(String.format("%02X", b));
		}
		byte[] hashXml = ("<document xmlns=\"http://quatarex.hu/anykAttachment/1.0\"><fileName>Eredeti.txt</fileName>"
				+ "<hashAlgorithm>SHA-256</hashAlgorithm><hash>" + hash + "</hash></document>").getBytes(StandardCharsets.UTF_8);
		byte[] delegation = "<meghatalmazas/>".getBytes(StandardCharsets.UTF_8);
		byte[] inner = zip("hash.xml", hashXml);
		byte[] outer = zip("meghatalmazo.pdf", pdfWithAttachment(delegation), "belso.asice", inner);

		assertTrue(service.isAVDHAsic(new ByteArrayInputStream(outer)));
		assertFalse(service.isAVDHAsic(new ByteArrayInputStream(inner)));
		assertFalse(service.isAVDHAsic(new ByteArrayInputStream(original)));

		List<ASiCFile> asics = service.getASICs("kulso.asice", outer);
		assertEquals(2, asics.size());
		assertEquals("kulso.asice", asics.get(0).getFileName());
		assertEquals("belso.asice", asics.get(1).getFileName());

		byte[] xml = service.getHashXML(new ByteArrayInputStream(asics.get(1).getContent()));
		assertTrue(service.isHashEquals(new ByteArrayInputStream(original), new ByteArrayInputStream(xml)));
		assertFalse(service.isHashEquals(new ByteArrayInputStream(delegation), new ByteArrayInputStream(xml)));
		assertTrue(service.isOriginalFileNameMatch(new ByteArrayInputStream(xml), "eredeti.TXT"));
		assertFalse(service.isOriginalFileNameMatch(new ByteArrayInputStream(xml), "masik.txt"));

		byte[] pdf = service.getMeghatalmazoPDF(new ByteArrayInputStream(outer));
		assertArrayEquals(delegation, service.getPDFAttachment(pdf));
	}

	private static byte[] zip(Object... namesAndContents) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(out)) {
			for (int i = 0; i < namesAndContents.length; i += 2) {
				zip.putNextEntry(new ZipEntry((String) namesAndContents[i]));
				zip.write((byte[]) namesAndContents[i + 1]);
			}
		}
		return out.toByteArray();
	}

	private static byte[] pdfWithAttachment(byte[] content) throws Exception {
		try (PDDocument document = new PDDocument()) {
			document.addPage(new PDPage());
			PDComplexFileSpecification spec = new PDComplexFileSpecification();
			spec.setFile("meghatalmazas.xml");
			spec.setEmbeddedFile(new PDEmbeddedFile(document, new ByteArrayInputStream(content)));
			PDEmbeddedFilesNameTreeNode tree = new PDEmbeddedFilesNameTreeNode();
			tree.setNames(Collections.singletonMap("meghatalmazas.xml", spec));
			PDDocumentNameDictionary names = new PDDocumentNameDictionary(document.getDocumentCatalog());
			names.setEmbeddedFiles(tree);
			document.getDocumentCatalog().setNames(names);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			document.save(out);
			return out.toByteArray();
		}
	}
}
