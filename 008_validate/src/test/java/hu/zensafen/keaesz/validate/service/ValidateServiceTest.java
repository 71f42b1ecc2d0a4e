package hu.zensafen.keaesz.validate.service;

import static org.junit.Assert.*;

import eu.europa.esig.dss.*;
import eu.europa.esig.dss.asic.ASiCWithXAdESSignatureParameters;
import eu.europa.esig.dss.asic.signature.ASiCWithXAdESService;
import eu.europa.esig.dss.cades.CAdESSignatureParameters;
import eu.europa.esig.dss.cades.signature.CAdESService;
import eu.europa.esig.dss.client.tsp.OnlineTSPSource;
import eu.europa.esig.dss.pades.PAdESSignatureParameters;
import eu.europa.esig.dss.pades.signature.PAdESService;
import eu.europa.esig.dss.signature.AbstractSignatureService;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.token.Pkcs12SignatureToken;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.policy.rules.Indication;
import eu.europa.esig.dss.validation.reports.Reports;
import eu.europa.esig.dss.xades.XAdESSignatureParameters;
import eu.europa.esig.dss.xades.signature.XAdESService;
import hu.zensafen.keaesz.report.model.PDFAttachment;
import hu.zensafen.keaesz.report.model.PDFDocument;
import hu.zensafen.keaesz.report.service.PDFService;
import hu.zensafen.keaesz.report.service.ReportService;
import hu.zensafen.keaesz.validate.model.ValidationResult;
import hu.zensafen.keaesz.validate.model.ValidationResultEnum;
import hu.zensafen.keaesz.validate.model.avdh.NotAnAVDHASiCException;
import hu.zensafen.keaesz.validate.util.ExtendedPropertyReader;
import hu.zensafen.keaesz.validate.util.ValidationExceptionUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.IOUtils;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.LocalServers;

/** The checking jobs through ValidateService / ValidateReportService / ReportService against the local stand-ins. */
public class ValidateServiceTest {

	static File dir;
	static LocalServers servers;
	static ValidateService service = new ValidateService();

	@BeforeClass
	public static void start() throws Exception {
		dir = Files.createTempDirectory("veltavo-validate").toFile();
		System.setProperty("java.io.tmpdir", dir.getPath()); // fresh trusted-list cache
		servers = LocalServers.start(new File(dir, "pki"));
		System.setProperty("veltavo.lotl.url", "http://localhost:" + Integer.getInteger("stubs.http.port") + "/tsl/lotl.xml");
		System.setProperty("veltavo.lotl.keystore", new File(dir, "pki/lotl-signers.p12").getPath());
		System.setProperty("veltavo.lotl.keystore.password", "test");
	}

	@AfterClass
	public static void stop() {
		if (servers != null) servers.stop();
		org.apache.commons.io.FileUtils.deleteQuietly(dir);
	}

	static <P extends AbstractSignatureParameters> DSSDocument sign(AbstractSignatureService<P> s, P p, String key, String name, DSSDocument... docs) throws Exception {
		Pkcs12SignatureToken token = new Pkcs12SignatureToken(new File(dir, "pki/" + key + ".p12"), "test");
		DSSPrivateKeyEntry entry = token.getKeys().get(0);
		p.setSigningCertificate(entry.getCertificate());
		p.setCertificateChain(entry.getCertificateChain());
		List<DSSDocument> list = Arrays.asList(docs);
		ToBeSigned tbs = s instanceof ASiCWithXAdESService ? ((ASiCWithXAdESService) s).getDataToSign(list, (ASiCWithXAdESSignatureParameters) p) : s.getDataToSign(docs[0], p);
		SignatureValue value = token.sign(tbs, p.getDigestAlgorithm(), entry);
		DSSDocument signed = s instanceof ASiCWithXAdESService ? ((ASiCWithXAdESService) s).signDocument(list, (ASiCWithXAdESSignatureParameters) p, value) : s.signDocument(docs[0], p, value);
		return file(name, toBytes(signed));
	}

	static XAdESSignatureParameters xades(SignaturePackaging packaging) {
		XAdESSignatureParameters p = new XAdESSignatureParameters();
		p.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
		p.setSignaturePackaging(packaging);
		return p;
	}

	static ASiCWithXAdESSignatureParameters asic(ASiCContainerType type) {
		ASiCWithXAdESSignatureParameters p = new ASiCWithXAdESSignatureParameters();
		p.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
		p.aSiC().setContainerType(type);
		return p;
	}

	static FileDocument file(String name, byte[] content) throws Exception {
		File f = new File(dir, name);
		Files.write(f.toPath(), content);
		return new FileDocument(f);
	}

	static byte[] toBytes(DSSDocument d) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		d.writeTo(out);
		return out.toByteArray();
	}

	/** DSS writes META-INF first; the AVDH reader takes the first .xml entry outside META-INF of the innermost container as the hash XML. */
	static byte[] metaInfLast(byte[] zip) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			for (int pass = 0; pass < 2; pass++) {
				ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip));
				for (ZipEntry e; (e = in.getNextEntry()) != null;) {
					if (e.getName().startsWith("META-INF") == (pass == 1)) {
						ZipEntry copy = new ZipEntry(e);
						copy.setCompressedSize(-1);
						z.putNextEntry(copy);
						IOUtils.copy(in, z);
					}
				}
			}
		}
		return out.toByteArray();
	}

	static byte[] pdf() throws Exception {
		try (PDDocument d = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			d.addPage(new PDPage());
			d.save(out);
			return out.toByteArray();
		}
	}

	static DSSDocument xml() throws Exception {
		return file("doc.xml", "<a>szerzodes</a>".getBytes(StandardCharsets.UTF_8));
	}

	static ValidationResult check(DSSDocument doc, DSSDocument original) {
		return service.validate(doc, original, doc.getName(), original == null ? null : original.getName(), null, null, null);
	}

	@Test
	public void signedFileOfEachFormatIsValid() throws Exception {
		CommonCertificateVerifier v = new CommonCertificateVerifier();
		PAdESSignatureParameters pades = new PAdESSignatureParameters();
		pades.setSignatureLevel(SignatureLevel.PAdES_BASELINE_B);
		CAdESSignatureParameters cades = new CAdESSignatureParameters();
		cades.setSignatureLevel(SignatureLevel.CAdES_BASELINE_B);
		cades.setSignaturePackaging(SignaturePackaging.ENVELOPING);
		DSSDocument[] signed = {
				sign(new XAdESService(v), xades(SignaturePackaging.ENVELOPED), "signer", "x.xml", xml()),
				sign(new PAdESService(v), pades, "signer", "p.pdf", file("in.pdf", pdf())),
				sign(new CAdESService(v), cades, "signer", "c.p7m", file("in.txt", "szoveg".getBytes())),
				sign(new ASiCWithXAdESService(v), asic(ASiCContainerType.ASiC_E), "signer", "a.asice", file("in.txt", "szoveg".getBytes())) };
		for (DSSDocument doc : signed) {
			ValidationResult r = check(doc, null);
			assertEquals(doc.getName() + ": " + r.getErrorMessage(), ValidationResultEnum.VALID, r.getIndication());
		}
	}

	@Test
	public void untrustedAlteredAndRevokedSigners() throws Exception {
		XAdESService s = new XAdESService(new CommonCertificateVerifier());
		assertEquals(ValidationResultEnum.INDETERMINATE, check(sign(s, xades(SignaturePackaging.ENVELOPED), "untrusted", "u.xml", xml()), null).getIndication());

		DSSDocument good = sign(s, xades(SignaturePackaging.ENVELOPED), "signer", "g.xml", xml());
		String altered = new String(toBytes(good), StandardCharsets.UTF_8).replace("szerzodes", "szerzodes2");
		assertEquals(ValidationResultEnum.INVALID, check(file("altered.xml", altered.getBytes(StandardCharsets.UTF_8)), null).getIndication());
		Reports failed = check(new FileDocument(new File(dir, "altered.xml")), null).getReports();
		failed.getSimpleReportJaxb().getSignature().get(0).setIndication(Indication.PASSED);
		assertNotEquals(ValidationResultEnum.VALID, service.convertToValidationResult(failed).getIndication());

		DSSDocument revoked = sign(s, xades(SignaturePackaging.ENVELOPED), "revoked", "r.xml", xml());
		ValidationResult r = check(revoked, null);
		assertNotEquals(ValidationResultEnum.VALID, r.getIndication());
		PDFDocument report = new ValidateReportService().generateValidationReport(r, revoked, null);
		assertTrue(report.getSubIndication(), report.getSubIndication().contains("A tanúsítvány visszavont!"));
	}

	@Test
	public void extraTrustStoreOfEachCheck() throws Exception {
		DSSDocument doc = sign(new XAdESService(new CommonCertificateVerifier()), xades(SignaturePackaging.ENVELOPED), "untrusted", "u.xml", xml());
		KeyStore jks = KeyStore.getInstance("JKS");
		jks.load(null, null);
		try (FileInputStream in = new FileInputStream(new File(dir, "pki/untrusted-ca.crt"))) {
			jks.setCertificateEntry("ca", CertificateFactory.getInstance("X.509").generateCertificate(in));
		}
		File store = new File(dir, "extra.jks");
		try (FileOutputStream out = new FileOutputStream(store)) {
			jks.store(out, "changeit".toCharArray());
		}
		assertEquals(ValidationResultEnum.INDETERMINATE, check(doc, null).getIndication());
		assertEquals(ValidationResultEnum.VALID, service.validate(doc, null, doc.getName(), null, null, store.getPath(), "changeit").getIndication());
		assertEquals(ValidationResultEnum.INDETERMINATE, check(doc, null).getIndication());
	}

	@Test
	public void detachedSignatureWithRightAndWrongOriginal() throws Exception {
		DSSDocument original = file("orig.txt", "eredeti".getBytes());
		DSSDocument sig = sign(new XAdESService(new CommonCertificateVerifier()), xades(SignaturePackaging.DETACHED), "signer", "orig.xml", original);
		assertEquals(ValidationResultEnum.VALID, check(sig, original).getIndication());
		File other = new File(dir, "other");
		other.mkdir();
		Files.write(new File(other, "orig.txt").toPath(), "masik".getBytes());
		assertEquals(ValidationResultEnum.INVALID, check(sig, new FileDocument(new File(other, "orig.txt"))).getIndication());
	}

	@Test
	public void avdhContainer() throws Exception {
		byte[] original = "eredeti".getBytes();
		String hash = eu.europa.esig.dss.utils.Utils.toHex(DSSUtils.digest(DigestAlgorithm.SHA256, original));
		byte[] hashXml = ("<document xmlns=\"http://quatarex.hu/anykAttachment/1.0\"><fileName>orig.txt</fileName>"
				+ "<hashAlgorithm>SHA-256</hashAlgorithm><hash>" + hash + "</hash></document>").getBytes();
		ASiCWithXAdESService s = new ASiCWithXAdESService(new CommonCertificateVerifier());
		DSSDocument inner = file("inner.asic", metaInfLast(toBytes(sign(s, asic(ASiCContainerType.ASiC_S), "signer", "i.asic", file("hash.xml", hashXml)))));
		byte[] meghatalmazo = new PDFService().addPdfAttachment(pdf(),
				Collections.singletonList(new PDFAttachment("hash.xml", "application/xml", "hash", hashXml)));
		DSSDocument avdh = sign(s, asic(ASiCContainerType.ASiC_E), "signer", "avdh.asice", file("meghatalmazo.pdf", meghatalmazo), inner);

		assertEquals(ValidationResultEnum.VALID, check(avdh, file("orig.txt", original)).getIndication());
		ValidationResult r = check(avdh, file("orig.txt", "masik".getBytes()));
		assertEquals(ValidationResultEnum.INVALID, r.getIndication());
		assertEquals("AVDH dokumentum hash eltér (nem az átadott dokumentum lett aláírva)!", r.getErrorMessage());
		r = check(avdh, file("mas.txt", original));
		assertEquals("AVDH dokumentumban foglalt fájlnév eltér a csatolt fájlnévtől!", r.getErrorMessage());
		try {
			service.validateAVDHASiC(inner, file("orig.txt", original));
			fail();
		} catch (NotAnAVDHASiCException e) {
			assertEquals(ValidationResultEnum.ERROR, ValidationExceptionUtil.getErrorValidationResult(e).getIndication());
		}
	}

	@Test
	public void noSignatureAndUnreadableFile() throws Exception {
		assertEquals(ValidationResultEnum.NO_SIGNATURE, check(file("plain.pdf", pdf()), null).getIndication());
		ValidationResult r = check(file("junk.bin", "nem alairt".getBytes()), null);
		assertEquals(ValidationResultEnum.ERROR, r.getIndication());
		PDFDocument report = new ValidateReportService().generateValidationReport(r, file("junk.bin", "nem alairt".getBytes()), null);
		assertEquals("A dokumentum formátum nem támogatott az ellenőrzéshez.", report.getSubIndication());
	}

	@Test
	public void errorTextsReadAsProperties() {
		assertEquals("A várt formátum nem található!", ExtendedPropertyReader.loadProperty("validation_error.hu", null).get("BBB_FC_IEFF_ANS"));
	}

	@Test
	public void pdfReportWithTheThreeXmlReports() throws Exception {
		XAdESSignatureParameters p = xades(SignaturePackaging.ENVELOPED);
		p.setSignatureLevel(SignatureLevel.XAdES_BASELINE_T);
		XAdESService s = new XAdESService(new CommonCertificateVerifier());
		s.setTspSource(new OnlineTSPSource("http://localhost:" + Integer.getInteger("stubs.http.port") + "/tsa"));
		DSSDocument doc = sign(s, p, "signer", "t.xml", xml());
		ValidationResult r = check(doc, null);
		PDFDocument pdfDocument = new ValidateReportService().generateValidationReport(r, doc, null);
		byte[] pdf = new ReportService().getValidationReportWithAttachments(pdfDocument, r.getReports().getXmlSimpleReport().getBytes("UTF-8"),
				r.getReports().getXmlDiagnosticData().getBytes("UTF-8"), r.getReports().getXmlDetailedReport().getBytes("UTF-8"));
		try (PDDocument d = PDDocument.load(pdf)) {
			assertEquals(3, new PDDocumentNameDictionary(d.getDocumentCatalog()).getEmbeddedFiles().getNames().size());
			String text = new PDFTextStripper().getText(d);
			for (String shown : new String[] { "ÉRVÉNYES", "t.xml", pdfDocument.getValidateFileHash(), "Teszt Alairo", "VELTAVO Teszt CA",
					pdfDocument.getVerifiedSignatureDatas().get(0).getSignatureSerialNumber(), "VELTAVO Teszt TSA", "Ellenőrzés dátuma" }) {
				assertTrue(shown + " in " + text, text.contains(shown));
			}
		}
	}
}
