package hu.zensafen.keaesz.sign.service;

import static eu.europa.esig.dss.SignatureLevel.*;
import static eu.europa.esig.dss.SignaturePackaging.*;
import static org.junit.Assert.*;

import eu.europa.esig.dss.ASiCContainerType;
import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.MimeType;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;
import eu.europa.esig.dss.validation.reports.wrapper.DiagnosticData;
import eu.europa.esig.dss.validation.reports.wrapper.SignatureWrapper;

import hu.zensafen.keaesz.sign.model.CertificateSelector;
import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.SignatureParameter;
import hu.zensafen.keaesz.sign.model.StoreType;
import hu.zensafen.keaesz.sign.model.TimeStampParameter;
import hu.zensafen.keaesz.tsp.callback.GOVCATimestampSignCallback;
import hu.zensafen.keaesz.visualsignature.VisualSignatureService;
import hu.zensafen.keaesz.visualsignature.model.VisualSignatureModeEnum;
import hu.zensafen.keaesz.visualsignature.model.VisualSignatureSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.AfterClass;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

import stubs.LocalServers;

/** The signing jobs through SignService and the key store providers, against the local stand-in servers. */
public class SignServiceTest {

    private static final String CN = "Teszt Alairo", HTTP = "http://localhost:" + Integer.getInteger("stubs.http.port"),
            HTTPS = "https://localhost:" + Integer.getInteger("stubs.https.port"), TSA = HTTP + "/tsa", NISZ = HTTPS + "/nisz/";

    private static final File DIR = new File("target/pki");

    private static LocalServers servers;

    private static final DSSDocument XML = new InMemoryDocument("<doc><a>1</a></doc>".getBytes(), "doc.xml", MimeType.XML);

    private static final DSSDocument TXT = new InMemoryDocument("hello".getBytes(), "a.txt", MimeType.TEXT);

    @BeforeClass
    public static void startServers() throws Exception {
        servers = LocalServers.start(DIR);
        System.setProperty("veltavo.lotl.url", HTTP + "/tsl/lotl.xml");
        System.setProperty("veltavo.lotl.keystore", new File(DIR, "lotl-signers.p12").getPath());
        System.setProperty("veltavo.lotl.keystore.password", "test");
    }

    @AfterClass
    public static void stopServers() {
        servers.stop();
    }

    /** As BundledSignTask builds it: token file bytes, password, type, certificate name. */
    private static SignRequest request(SignatureLevel level, SignaturePackaging packaging, ASiCContainerType container, DigestAlgorithm digest,
            StoreType type, File token, String password, String cn, DSSDocument... documents) throws Exception {
        SignatureParameter parameter = new SignatureParameter();
        parameter.setSignatureLevel(level);
        parameter.setSignaturePackaging(packaging);
        parameter.setAsicContainerType(container);
        parameter.setDigestAlgorithm(digest);
        SignRequest request = new SignRequest();
        request.setSignatureParameter(parameter);
        request.setDocuments(new ArrayList<>(Arrays.asList(documents)));
        request.setSignatureToken(Files.readAllBytes(token.toPath()));
        request.setSignatureTokenPassword(password);
        request.setSignatureTokenType(type);
        request.setSigningCertificateSelector(new CertificateSelector(cn));
        return request;
    }

    private static SignRequest p12(SignatureLevel level, SignaturePackaging packaging, ASiCContainerType container, DSSDocument... documents) throws Exception {
        return request(level, packaging, container, DigestAlgorithm.SHA256, StoreType.PKCS12, new File(DIR, "signer.p12"), "test", CN, documents);
    }

    private static TimeStampParameter tsa(String url) {
        TimeStampParameter parameter = new TimeStampParameter(url);
        parameter.setTrustStorePath(new File(DIR, "truststore.jks"));
        parameter.setTrustStorePassword("changeit");
        parameter.setTrustStoreType(StoreType.JKS);
        return parameter;
    }

    private static DSSDocument sign(SignRequest request, TimeStampParameter timestamp) throws Exception {
        request.setTimeStampParameter(timestamp);
        return new SignService().sign(request);
    }

    /** The one signature in the output: intact, of the given format; returns the validator's diagnostic data. */
    private static DiagnosticData check(DSSDocument signed, String format, DSSDocument... detached) {
        SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(signed);
        validator.setCertificateVerifier(new CommonCertificateVerifier(true));
        validator.setDetachedContents(Arrays.asList(detached));
        DiagnosticData data = validator.validateDocument().getDiagnosticData();
        assertEquals(1, data.getSignatures().size());
        SignatureWrapper signature = data.getSignatures().get(0);
        assertTrue(format, signature.isSignatureIntact() && signature.isReferenceDataIntact());
        assertEquals(format, signature.getSignatureFormat());
        return data;
    }

    private static DSSDocument pdf(int pages) throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < pages; i++) {
                document.addPage(new PDPage());
            }
            document.save(out);
            return new InMemoryDocument(out.toByteArray(), "doc.pdf", MimeType.PDF);
        }
    }

    private static String text(DSSDocument document) throws Exception {
        return new String(org.apache.commons.io.IOUtils.toByteArray(document.openStream()), "UTF-8");
    }

    @Test
    public void signsEveryFormatWithPkcs12() throws Exception {
        check(sign(p12(PAdES_BASELINE_B, ENVELOPED, null, pdf(1)), null), "PAdES-BASELINE-B");
        DSSDocument enveloped = sign(p12(XAdES_BASELINE_B, ENVELOPED, null, XML), null);
        assertTrue(text(enveloped).startsWith("<?xml") && text(enveloped).contains("<doc><a>1</a>"));
        check(enveloped, "XAdES-BASELINE-B");
        DSSDocument enveloping = sign(p12(XAdES_BASELINE_B, ENVELOPING, null, XML), null);
        assertTrue(text(enveloping).contains("<ds:Signature") && !text(enveloping).contains("<doc>"));
        check(enveloping, "XAdES-BASELINE-B");
        check(sign(p12(XAdES_BASELINE_B, DETACHED, null, XML), null), "XAdES-BASELINE-B", XML);
        check(sign(p12(CAdES_BASELINE_B, ENVELOPING, null, TXT), null), "CAdES-BASELINE-B");
        assertEquals("ASiC-E", check(sign(p12(XAdES_BASELINE_B, DETACHED, ASiCContainerType.ASiC_E, XML, TXT), null), "XAdES-BASELINE-B").getContainerType());
        assertEquals("ASiC-E", check(sign(p12(CAdES_BASELINE_B, DETACHED, ASiCContainerType.ASiC_E, XML, TXT), null), "CAdES-BASELINE-B").getContainerType());
    }

    @Test
    public void signsWithJksKeyAndSha512() throws Exception {
        DSSDocument signed = sign(request(XAdES_BASELINE_B, ENVELOPED, null, DigestAlgorithm.SHA512, StoreType.JKS, new File(DIR, "signer.jks"), "test", CN, XML), null);
        assertEquals(DigestAlgorithm.SHA512, check(signed, "XAdES-BASELINE-B").getSignatures().get(0).getDigestAlgorithm());
    }

    @Test
    public void signsWithSoftHsmTokenThroughPkcs11Provider() throws Exception {
        File library = new File("/usr/lib/softhsm/libsofthsm2.so"), conf = new File("target/softhsm/softhsm2.conf"), tokens = new File("target/softhsm/tokens");
        Assume.assumeTrue(library.exists() && conf.getAbsolutePath().equals(System.getenv("SOFTHSM2_CONF")));
        org.apache.commons.io.FileUtils.deleteDirectory(tokens);
        tokens.mkdirs();
        Files.write(conf.toPath(), ("directories.tokendir = " + tokens.getAbsolutePath() + "\n").getBytes());
        for (String label : new String[] {"veltavo", "other"}) {
            assertEquals(0, new ProcessBuilder("softhsm2-util", "--init-token", "--free", "--label", label, "--pin", "1234", "--so-pin", "5678")
                    .inheritIO().start().waitFor());
        }
        KeyStore token = KeyStore.getInstance("PKCS11", Security.getProvider("SunPKCS11").configure("--name = import\nlibrary = " + library));
        token.load(null, "1234".toCharArray());
        KeyStore p12 = KeyStore.getInstance("PKCS12");
        p12.load(Files.newInputStream(new File(DIR, "signer.p12").toPath()), "test".toCharArray());
        token.setKeyEntry("signer", p12.getKey("signer", "test".toCharArray()), null, p12.getCertificateChain("signer"));
        check(sign(request(CAdES_BASELINE_B, ENVELOPING, null, DigestAlgorithm.SHA256, StoreType.PKCS11, library, "1234", CN, TXT), null), "CAdES-BASELINE-B");
        // a failed signing closes the token too: its provider is gone from the installed ones
        int providers = Security.getProviders().length;
        failsWith(request(CAdES_BASELINE_B, ENVELOPING, null, DigestAlgorithm.SHA256, StoreType.PKCS11, library, "1234", "Nincs Ilyen", TXT), "Nem található a tanúsítvány!");
        assertEquals(providers, Security.getProviders().length);
        // the key went to the token at slot index 0, the other one is empty: each query reads its own slot
        for (int slot : new int[] {0, 1, 0}) {
            assertEquals(1 - slot, new PKCS11Provider(library.getPath(), "1234", slot).listCertificates().size());
        }
    }

    @Test
    public void signsAtLevelsTLtLtaThroughTheTimestampRevocationStandIns() throws Exception {
        check(sign(p12(CAdES_BASELINE_T, ENVELOPING, null, TXT), tsa(TSA)), "CAdES-BASELINE-T");
        check(sign(p12(PAdES_BASELINE_LT, ENVELOPED, null, pdf(1)), tsa(HTTPS + "/tsa")), "PAdES-BASELINE-LT");
        TimeStampParameter clientCertificate = tsa(HTTPS + "/govca/ts");
        clientCertificate.setKeyStorePath(new File(DIR, "client.p12"));
        clientCertificate.setKeyStorePassword("test");
        clientCertificate.setKeyStoreType(StoreType.PKCS12);
        check(sign(p12(XAdES_BASELINE_LTA, ENVELOPED, null, XML), clientCertificate), "XAdES-BASELINE-LTA");
        // without the client certificate that server answers 403, and the signing fails with that answer
        try {
            sign(p12(XAdES_BASELINE_T, ENVELOPED, null, XML), tsa(HTTPS + "/govca/ts"));
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("HTTP 403"));
        }
    }

    @Test
    public void extendsBLevelToTAndLta() throws Exception {
        SignRequest extend = p12(XAdES_BASELINE_T, null, null, sign(p12(XAdES_BASELINE_B, ENVELOPED, null, XML), null));
        extend.setTimeStampParameter(tsa(TSA));
        check(new SignService().extend(extend), "XAdES-BASELINE-T");
        extend = p12(CAdES_BASELINE_LTA, null, null, sign(p12(CAdES_BASELINE_B, ENVELOPING, null, TXT), null));
        extend.setTimeStampParameter(tsa(TSA));
        check(new SignService().extend(extend), "CAdES-BASELINE-LTA");
    }

    @Test
    public void timestampsThroughNiszAndReportsItsRefusal() throws Exception {
        List<String> calls = new ArrayList<>();
        boolean[] spoil = { false };
        GOVCATimestampSignCallback callback = new GOVCATimestampSignCallback() {
            public boolean approvalContentInfo(String alias, byte[] xml) {
                calls.add(alias + new String(xml));
                // a spoilt data element no longer holds a timestamp request, so the service refuses it
                for (int i = new String(xml).indexOf("data>") + 5; spoil[0] && xml[i] != '<'; i++) {
                    xml[i] = Character.isLetterOrDigit(xml[i]) ? (byte) 'A' : xml[i];
                }
                return true;
            }

            public boolean errorInfo(String error) {
                return calls.add(error);
            }
        };
        SignRequest request = p12(XAdES_BASELINE_T, ENVELOPED, null, XML), timestampSign = new SignRequest();
        timestampSign.setSignatureToken(request.getSignatureToken());
        timestampSign.setSignatureTokenPassword("test");
        timestampSign.setSignatureTokenType(StoreType.PKCS12);
        timestampSign.setSigningCertificateSelector(request.getSigningCertificateSelector());
        TimeStampParameter nisz = tsa(NISZ + "ts");
        nisz.setTimestampSignRequest(timestampSign);
        request.setTimeStampParameter(nisz);
        check(new SignService(NISZ, callback).sign(request), "XAdES-BASELINE-T");
        assertTrue(calls.get(0).contains("[commonName: " + CN + "]") && calls.get(0).contains("tsRequest"));
        spoil[0] = true;
        try {
            new SignService(NISZ, callback).sign(request);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains("hibakód: 103"));
        }
        assertTrue(calls.get(2), calls.get(2).endsWith("(103)"));
    }

    @Test
    public void signsPdfWithTheVisualSignatureOfTheSettings() throws Exception {
        File image = new File("target/visual.png");
        ImageIO.write(new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB), "png", image);
        VisualSignatureSettings settings = new VisualSignatureSettings();
        settings.setMode(VisualSignatureModeEnum.IMAGE_AND_TEXT);
        settings.setText("Aláíró (${date})");
        settings.setFont("Dialog");
        settings.setTextSize(11);
        settings.setImagePath(image.getPath());
        settings.setPage(-1);
        DSSDocument pdf = pdf(3);
        SignRequest request = p12(PAdES_BASELINE_B, ENVELOPED, null, pdf);
        request.getSignatureParameter().setSignatureImageParameters(VisualSignatureService.getSignatureImageParameters(settings, pdf));
        DSSDocument signed = sign(request, null);
        check(signed, "PAdES-BASELINE-B");
        try (PDDocument document = PDDocument.load(signed.openStream())) {
            assertTrue(document.getPage(0).getAnnotations().isEmpty() && document.getPage(2).getAnnotations().size() == 1);
        }
    }

    @Test
    public void wrongPasswordUnknownCertificateAndSecondPdfEndInTheCodesOwnError() throws Exception {
        failsWith(request(XAdES_BASELINE_B, ENVELOPED, null, DigestAlgorithm.SHA256, StoreType.PKCS12, new File(DIR, "signer.p12"), "rossz", CN, XML), "keystore password was incorrect");
        failsWith(request(XAdES_BASELINE_B, ENVELOPED, null, DigestAlgorithm.SHA256, StoreType.PKCS12, new File(DIR, "signer.p12"), "test", "Nincs Ilyen", XML),
                "Nem található a tanúsítvány!");
        failsWith(p12(PAdES_BASELINE_B, ENVELOPED, null, pdf(1), pdf(1)), "More than one file is set for PAdES sign.");
        // the certificate is chosen by name, and by serial (upper-case hex of whole bytes) when one is given
        PKCS12Provider provider = new PKCS12Provider(new File(DIR, "signer.p12"), "test");
        java.math.BigInteger serial = provider.listCertificates().get(0).getSerialNumber();
        String hex = String.format("%0" + (serial.bitLength() + 7) / 8 * 2 + "X", serial);
        assertNotNull(provider.getDSSPrivateKeyEntry(new CertificateSelector(CN, hex)));
        assertNull(provider.getDSSPrivateKeyEntry(new CertificateSelector(CN, "00" + hex)));
    }

    private static void failsWith(SignRequest request, String message) throws Exception {
        try {
            sign(request, null);
            fail();
        } catch (Exception e) {
            assertTrue(e.getMessage(), e.getMessage().contains(message));
        }
    }
}
