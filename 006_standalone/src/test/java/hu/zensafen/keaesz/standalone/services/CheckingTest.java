package hu.zensafen.keaesz.standalone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import eu.europa.esig.dss.ASiCContainerType;
import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DSSUtils;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.utils.Utils;

import hu.zensafen.keaesz.report.model.PDFAttachment;
import hu.zensafen.keaesz.report.service.PDFService;
import hu.zensafen.keaesz.sign.model.CertificateSelector;
import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.SignatureParameter;
import hu.zensafen.keaesz.sign.model.StoreType;
import hu.zensafen.keaesz.sign.model.TimeStampParameter;
import hu.zensafen.keaesz.sign.service.SignService;
import hu.zensafen.keaesz.standalone.StandIns;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.model.ASiCEntry;
import hu.zensafen.keaesz.standalone.model.ASiCEntryProblem;
import hu.zensafen.keaesz.standalone.model.ValidationResultWrapper;
import hu.zensafen.keaesz.standalone.utils.ASiCUtils;
import hu.zensafen.keaesz.standalone.utils.DirectoryCheckFileFilter;
import hu.zensafen.keaesz.standalone.utils.ExportUtils;
import hu.zensafen.keaesz.standalone.utils.ValidationUtils;
import hu.zensafen.keaesz.validate.model.ValidationResult;
import hu.zensafen.keaesz.validate.model.ValidationResultEnum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Task;
import javafx.scene.control.TableView;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;

/** The checking window's jobs (CheckingGrid / CheckingResultPane / ASiC viewer) on files signed by SignService (needs a display). */
public class CheckingTest {

	static File pki, dir;

	/** A signer name with characters that are markup in HTML (the sign helper picks its key by the name in RFC 4514 form). */
	static final String MARKUP = "Kiss & Nagy <kiss@nagy.hu>";

	@BeforeClass
	public static void start() throws Exception {
		pki = StandIns.start();
		dir = Files.createTempDirectory("checking").toFile();
		StandIns.startToolkit();
	}

	static File sign(String name, String key, SignatureLevel level, SignaturePackaging packaging, ASiCContainerType type, boolean timestamp, File... files) throws Exception {
		SignRequest request = new SignRequest();
		List<DSSDocument> documents = new ArrayList<>();
		for (File f : files) {
			FileDocument document = new FileDocument(f);
			document.setName(dir.toPath().relativize(f.toPath()).toString());
			documents.add(document);
		}
		request.setDocuments(documents);
		SignatureParameter parameter = new SignatureParameter();
		parameter.setSignatureLevel(level);
		parameter.setSignaturePackaging(packaging);
		parameter.setDigestAlgorithm(DigestAlgorithm.SHA256);
		parameter.setAsicContainerType(type);
		request.setSignatureParameter(parameter);
		request.setSignatureToken(Files.readAllBytes(new File(pki, key + ".p12").toPath()));
		request.setSignatureTokenPassword("test");
		request.setSignatureTokenType(StoreType.PKCS12);
		request.setSigningCertificateSelector(new CertificateSelector("untrusted".equals(key) ? "Teszt Idegen Alairo" : "markup".equals(key) ? "Kiss & Nagy \\<kiss@nagy.hu\\>" : "Teszt Alairo"));
		if (timestamp) {
			request.setTimeStampParameter(new TimeStampParameter("http://localhost:" + System.getProperty("stubs.http.port") + "/tsa"));
		}
		File out = new File(dir, name);
		new SignService().sign(request).save(out.getPath());
		return out;
	}

	static File write(String name, byte[] content) throws Exception {
		File f = new File(dir, name);
		FileUtils.writeByteArrayToFile(f, content);
		return f;
	}

	static File write(String name, String content) throws Exception {
		return write(name, content.getBytes(StandardCharsets.UTF_8));
	}

	static <T> T run(Task<T> task) throws Exception {
		task.run();
		return task.get();
	}

	/** A copy of the zip with one entry replaced (content != null) or left out; the first .xml of the result is data, not META-INF, when metaInfLast. */
	static byte[] zip(File in, String name, byte[] content, boolean metaInfLast) throws Exception {
		byte[] zip = Files.readAllBytes(in.toPath());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		try (ZipOutputStream z = new ZipOutputStream(out)) {
			for (int pass = metaInfLast ? 0 : 1; pass < 2; pass++) {
				ZipInputStream zin = new ZipInputStream(new ByteArrayInputStream(zip));
				for (ZipEntry e; (e = zin.getNextEntry()) != null;) {
					if (metaInfLast && e.getName().startsWith("META-INF") != (pass == 1) || e.getName().equals(name) && content == null) {
						continue;
					}
					if (e.getName().equals(name)) {
						z.putNextEntry(new ZipEntry(name));
						z.write(content);
					} else {
						ZipEntry copy = new ZipEntry(e);
						copy.setCompressedSize(-1);
						z.putNextEntry(copy);
						IOUtils.copy(zin, z);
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

	static String entry(File zip, String name) throws Exception {
		try (ZipFile z = new ZipFile(zip)) {
			return IOUtils.toString(z.getInputStream(z.getEntry(name)), StandardCharsets.UTF_8);
		}
	}

	static String digest(byte[] content) {
		return Base64.getEncoder().encodeToString(DSSUtils.digest(DigestAlgorithm.SHA256, content));
	}

	static String hex(File f) throws Exception {
		return Utils.toHex(DSSUtils.digest(DigestAlgorithm.SHA256, Files.readAllBytes(f.toPath()))).toLowerCase();
	}

	/** What the ASiC viewer's table gets for a container, once the background digest check is over. */
	static Map<String, ASiCEntry> view(File asic) throws Exception {
		ObservableList<ASiCEntry> entries = FXCollections.observableArrayList();
		FutureTask<Void> load = new FutureTask<>(() -> {
			ASiCUtils.initAsicEntries(asic, entries, null, new TableView<ASiCEntry>());
			return null;
		});
		Platform.runLater(load);
		load.get(30, TimeUnit.SECONDS);
		Field task = ASiCUtils.class.getDeclaredField("task");
		task.setAccessible(true);
		((Task<?>) task.get(null)).get(30, TimeUnit.SECONDS);
		Map<String, ASiCEntry> byName = new HashMap<>();
		for (ASiCEntry e : entries) {
			byName.put(e.getName(), e);
		}
		return byName;
	}

	@Test
	public void singleFileResultPage() throws Exception {
		File signed = sign("x.xml", "signer", SignatureLevel.XAdES_BASELINE_T, SignaturePackaging.ENVELOPED, null, true, write("doc.xml", "<a>szerzodes</a>"));
		String html = run(CheckTaskManager.getCheckSignatureTask(signed));
		for (String shown : new String[] { ">ÉRVÉNYES<", ">x.xml<", hex(signed), "Aláíró neve:</td><td>Teszt Alairo", "Tanúsítvány sorozatszáma:</td><td>0",
				"kibocsájtója:</td><td>VELTAVO Teszt CA", "Időbélyeg létrehozójának neve:</td><td>VELTAVO Teszt TSA", "Időbélyeggel hitelesített időpont:</td><td>IGEN" }) {
			assertTrue(shown + " in " + html, html.toLowerCase().contains(shown.toLowerCase()));
		}
		assertTrue(run(CheckTaskManager.getCheckSignatureTask(write("plain.xml", "<a/>"))).contains("<td>NINCS ALÁÍRÁS</td>"));

		// a signer name with markup characters is shown as text
		KeyStore ca = KeyStore.getInstance("PKCS12");
		ca.load(new ByteArrayInputStream(Files.readAllBytes(new File(pki, "ca.p12").toPath())), "test".toCharArray());
		X509Certificate caCert = (X509Certificate) ca.getCertificate("ca");
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(2048);
		KeyPair keys = generator.generateKeyPair();
		X509CertificateHolder holder = new JcaX509v3CertificateBuilder(caCert, BigInteger.valueOf(System.currentTimeMillis()), new Date(System.currentTimeMillis() - 60000),
				caCert.getNotAfter(), new X500NameBuilder().addRDN(BCStyle.C, "HU").addRDN(BCStyle.CN, MARKUP).build(), keys.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build((PrivateKey) ca.getKey("ca", "test".toCharArray())));
		KeyStore markup = KeyStore.getInstance("PKCS12");
		markup.load(null, null);
		markup.setKeyEntry("markup", keys.getPrivate(), "test".toCharArray(), new Certificate[] { new JcaX509CertificateConverter().getCertificate(holder), caCert });
		try (FileOutputStream out = new FileOutputStream(new File(pki, "markup.p12"))) {
			markup.store(out, "test".toCharArray());
		}
		html = run(CheckTaskManager.getCheckSignatureTask(sign("m.xml", "markup", SignatureLevel.XAdES_BASELINE_B, SignaturePackaging.ENVELOPED, null, false, write("m-doc.xml", "<a>m</a>"))));
		assertTrue(html, html.contains("Aláíró neve:</td><td>Kiss &amp; Nagy &lt;kiss@nagy.hu&gt;</td>"));
		assertTrue(run(CheckTaskManager.getCheckSignatureTask(write("junk.pdf", "nem pdf"))).contains("A dokumentum formátum nem támogatott az ellenőrzéshez."));
	}

	@Test
	public void detachedPairAndAvdhContainerWithOriginal() throws Exception {
		File original = write("eredeti.txt", "eredeti");
		File detached = sign("eredeti.xml", "signer", SignatureLevel.XAdES_BASELINE_B, SignaturePackaging.DETACHED, null, false, original);
		assertTrue(run(CheckTaskManager.getCheckDetachedSignatureTask(detached, original)).contains(">ÉRVÉNYES<"));

		byte[] hashXml = ("<document xmlns=\"http://quatarex.hu/anykAttachment/1.0\"><fileName>eredeti.txt</fileName><hashAlgorithm>SHA-256</hashAlgorithm><hash>"
				+ hex(original) + "</hash></document>").getBytes(StandardCharsets.UTF_8);
		File inner = sign("inner.asic", "signer", SignatureLevel.XAdES_BASELINE_B, SignaturePackaging.DETACHED, ASiCContainerType.ASiC_S, false, write("hash.xml", hashXml));
		write("inner.asic", zip(inner, null, null, true));
		File form = write("meghatalmazo.pdf", new PDFService().addPdfAttachment(pdf(), Collections.singletonList(new PDFAttachment("hash.xml", "application/xml", "hash", hashXml))));
		File avdh = sign("avdh.asice", "signer", SignatureLevel.XAdES_BASELINE_B, SignaturePackaging.DETACHED, ASiCContainerType.ASiC_E, false, form, inner);
		String html = run(CheckTaskManager.getCheckDetachedSignatureTask(avdh, original));
		assertTrue(html, html.contains(">ÉRVÉNYES<") && html.contains(">avdh.asice<"));
		assertTrue(run(CheckTaskManager.getCheckDetachedSignatureTask(avdh, write("masik/eredeti.txt", "masik"))).contains(">ÉRVÉNYTELEN<"));
	}

	@Test
	public void folderTableAndCsvExportWithConfiguredDelimiter() throws Exception {
		File folder = new File(dir, "mappa");
		write("mappa/doc.txt", "nem ellenőrzött kiterjesztés");
		File ok = sign("mappa/ok.xml", "signer", SignatureLevel.XAdES_BASELINE_B, SignaturePackaging.ENVELOPED, null, false, write("a.xml", "<a>szerzodes</a>"));
		write("mappa/altered.xml", new String(Files.readAllBytes(ok.toPath()), StandardCharsets.UTF_8).replace(">szerzodes<", ">szerzodes2<"));
		sign("mappa/idegen.pdf", "untrusted", SignatureLevel.PAdES_BASELINE_B, null, null, false, write("a.pdf", pdf()));
		File[] files = folder.listFiles(new DirectoryCheckFileFilter());
		assertEquals(3, files.length);

		List<ValidationResultWrapper> rows = run(CheckTaskManager.getCheckFileInDirectoryTask(files));
		Map<String, ValidationResultWrapper> byName = new HashMap<>();
		for (ValidationResultWrapper row : rows) {
			byName.put(row.getFilename(), row);
		}
		assertEquals("Aláírás érvényes!", byName.get("ok.xml").getResult());
		assertEquals("Aláírás érvénytelen!", byName.get("altered.xml").getResult());
		assertEquals("Nem megállapítható!", byName.get("idegen.pdf").getResult());
		assertEquals("A tanúsítványlánc nem megbízható!", byName.get("idegen.pdf").getErrorMessage());

		VeltavoPropertyProvider.getInstance().getConfiguration().getGeneralSettings().setExportDelimiter("|");
		File csv = new File(dir, "eredmeny.csv");
		assertTrue(ExportUtils.exportCheckResults(FXCollections.observableArrayList(rows), csv));
		List<String> lines = Files.readAllLines(csv.toPath());
		assertEquals("Fájlnév|Eredmény|Hiba", lines.get(0));
		assertTrue(lines.toString(), lines.contains("\"ok.xml\"|\"Aláírás érvényes!\"|\"\""));
		assertEquals(4, lines.size());
	}

	@Test
	public void policyFileInWorkingDirectoryIsUsed() throws Exception {
		File signed = sign("p.xml", "signer", SignatureLevel.XAdES_BASELINE_B, SignaturePackaging.ENVELOPED, null, false, write("b.xml", "<a>b</a>"));
		File policy = new File("config/policy.xml");
		String dssDefault = IOUtils.toString(getClass().getResourceAsStream("/policy/constraint.xml"), StandardCharsets.UTF_8);
		FileUtils.writeStringToFile(policy, dssDefault.replace("<Algo>SHA256</Algo>", ""), StandardCharsets.UTF_8);
		try {
			String html = run(CheckTaskManager.getCheckSignatureTask(signed));
			assertTrue(html, html.contains(">NEM MEGÁLLAPÍTHATÓ<") && html.contains("The digest algorithm not authorised!"));
		} finally {
			FileUtils.deleteDirectory(policy.getParentFile());
		}
		assertTrue(run(CheckTaskManager.getCheckSignatureTask(signed)).contains(">ÉRVÉNYES<"));
	}

	@Test
	public void asicViewerShowsEntriesSignersAndOpensEntries() throws Exception {
		File[] data = { write("szoveg.txt", "szoveg"), write("masik.txt", "masik szoveg") };
		for (SignatureLevel level : new SignatureLevel[] { SignatureLevel.XAdES_BASELINE_B, SignatureLevel.CAdES_BASELINE_B }) {
			File asic = sign(level + ".asice", "signer", level, SignaturePackaging.DETACHED, ASiCContainerType.ASiC_E, false, data);
			Map<String, ASiCEntry> entries = view(asic);
			ASiCEntry entry = entries.get("szoveg.txt");
			assertNull(level.toString(), entry.getAsicEntryProblem());
			assertEquals(6, entry.getSize());
			assertNotNull(entry.getDate());
			assertEquals(1, entry.getAsicSignatureEntries().size());
			assertNotNull(entry.getAsicSignatureEntries().get(0).getAsicSignature().getSigningTime());
			String subject = entry.getAsicSignatureEntries().get(0).getAsicSignature().getCertificate().getSubjectDN().getName();
			assertEquals("Ország=HU\nSzervezet=VELTAVO Teszt\nCN=Teszt Alairo", ASiCUtils.getSplittedCertificateName(subject));
			assertEquals("masik szoveg", FileUtils.readFileToString(ASiCUtils.extract(asic, entries.get("masik.txt")), StandardCharsets.UTF_8));
			assertEquals(ASiCEntryProblem.NO_SIGNATURE, entries.get("mimetype").getAsicEntryProblem());
		}
		// SigningTime is optional in XAdES: a signature without it still lists its entries
		File asic = sign("idonelkul.asice", "signer", SignatureLevel.XAdES_BASELINE_B, SignaturePackaging.DETACHED, ASiCContainerType.ASiC_E, false, data);
		String xml = entry(asic, "META-INF/signatures001.xml").replaceAll("<xades:SigningTime>[^<]*</xades:SigningTime>", "");
		ASiCEntry entry = view(write("idonelkul.asice", zip(asic, "META-INF/signatures001.xml", xml.getBytes(StandardCharsets.UTF_8), false))).get("szoveg.txt");
		assertNull(entry.getAsicEntryProblem());
		assertNull(entry.getAsicSignatureEntries().get(0).getAsicSignature().getSigningTime());
	}

	@Test
	public void asicViewerMarksAlteredAndMissingEntries() throws Exception {
		File[] data = { write("szoveg.txt", "szoveg"), write("masik.txt", "masik szoveg") };
		for (SignatureLevel level : new SignatureLevel[] { SignatureLevel.XAdES_BASELINE_B, SignatureLevel.CAdES_BASELINE_B }) {
			File asic = sign(level + ".asice", "signer", level, SignaturePackaging.DETACHED, ASiCContainerType.ASiC_E, false, data);
			Map<String, ASiCEntry> altered = view(write("altered.asice", zip(asic, "szoveg.txt", "megváltozott".getBytes(StandardCharsets.UTF_8), false)));
			assertEquals(level.toString(), ASiCEntryProblem.DIGEST_ERROR, altered.get("szoveg.txt").getAsicEntryProblem());
			assertTrue(altered.get("szoveg.txt").getDescription().contains("lenyomata"));
			assertNull(altered.get("masik.txt").getAsicEntryProblem());

			ASiCEntry missing = view(write("missing.asice", zip(asic, "masik.txt", null, false))).get("masik.txt");
			assertEquals(ASiCEntryProblem.MISSING_ENTRY, missing.getAsicEntryProblem());
			assertEquals(-1, missing.getSize());
			assertEquals(1, missing.getAsicSignatureEntries().size());

			// the file and its digest in the signature (XAdES) or in the signed manifest (CAdES) altered together
			String signed = level == SignatureLevel.XAdES_BASELINE_B ? "META-INF/signatures001.xml" : "META-INF/ASiCManifest.xml";
			byte[] changed = "megváltozott".getBytes(StandardCharsets.UTF_8);
			String xml = entry(asic, signed).replace(digest("szoveg".getBytes(StandardCharsets.UTF_8)), digest(changed));
			File both = write("both.asice", zip(asic, "szoveg.txt", changed, false));
			assertEquals(level.toString(), ASiCEntryProblem.NO_SIGNATURE, view(write("both.asice", zip(both, signed, xml.getBytes(StandardCharsets.UTF_8), false))).get("szoveg.txt").getAsicEntryProblem());

			// a signed file in a folder of the container is checked too
			File inFolder = sign(level + "-folder.asice", "signer", level, SignaturePackaging.DETACHED, ASiCContainerType.ASiC_E, false, write("alkonyvtar/belso.txt", "belso"));
			assertEquals(level.toString(), ASiCEntryProblem.DIGEST_ERROR, view(write("folder.asice", zip(inFolder, "alkonyvtar/belso.txt", changed, false))).get("alkonyvtar/belso.txt").getAsicEntryProblem());
		}
	}

	@Test
	public void resultTextOfEachIndication() throws Exception {
		File file = write("r.txt", "r");
		String[][] cases = { { "VALID", ">ÉRVÉNYES<", "Aláírás érvényes!" }, { "INVALID", ">ÉRVÉNYTELEN<", "Aláírás érvénytelen!" },
				{ "INDETERMINATE", ">NEM MEGÁLLAPÍTHATÓ<", "Nem megállapítható!" }, { "NO_SIGNATURE", ">NINCS ALÁÍRÁS<", "Nincs aláírás!" } };
		for (String[] c : cases) {
			ValidationResult result = new ValidationResult();
			result.setIndication(ValidationResultEnum.valueOf(c[0]));
			result.setValidationError(new Exception("stopped"));
			assertTrue(c[0], ValidationUtils.getValidationResult(result, "r.txt", file, null, null, null).contains(c[1]));
			assertEquals(c[2], ValidationUtils.convertResult(result.getIndication()));
		}
		assertEquals("Nem támogatott formátum!", ValidationUtils.convertResult(ValidationResultEnum.DOCUMENT_NOT_HANDLED));
		assertEquals("", ValidationUtils.convertResult(ValidationResultEnum.ERROR));
		assertEquals("", ValidationUtils.convertResult(null));
		String digest = Base64.getEncoder().encodeToString(DSSUtils.digest(DigestAlgorithm.SHA256, "r".getBytes()));
		String error = ValidationUtils.getValidationResultByException("r.txt", digest);
		assertTrue(error, error.contains(">HIBA<") && error.toLowerCase().contains(hex(file)));
		assertTrue(!ValidationUtils.getValidationResultByException("r.txt", null).contains("SHA256"));
	}
}
