/*
 * Runs the program's main class as a child JVM against the local servers that StandIns.start
 * opens, checking exit codes and output. run puts the JavaFX jars on the module path, forwards the
 * parent's home, temp directory and trusted-list settings, and returns the exit code and the
 * merged output. setUp writes sample XML, text, two-page PDF and JPEG files into a temp directory,
 * which is also each child's working directory. Most tests build a request with sign, and
 * signAndCheck then verifies the signed output with a second child run with -v.
 */
package hu.zensafen.keaesz.standalone.cli;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import hu.zensafen.keaesz.standalone.StandIns;
import hu.zensafen.keaesz.standalone.VELTAVO;

import java.awt.image.BufferedImage;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.zip.ZipFile;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationWidget;
import org.junit.Assume;
import org.junit.BeforeClass;
import org.junit.Test;

/** Runs VELTAVO.main in a child process against the stand-ins; checks signed outputs with -v. */
public class CommandLineTest {

    /**
     * PKI folder returned by StandIns.start; it holds signer.crt, the signer key stores, the trust
     * store and the client key store used below.
     */
    private static File pki;
    private static File dir;
    /**
     * Signing alias in the name-serial form that the program splits at the last hyphen.
     */
    private static String alias;
    /**
     * Set only while the PKCS11 test runs; run passes it to the child as SOFTHSM2_CONF.
     */
    private static String softhsmConf;

    @BeforeClass
    public static void setUp() throws Exception {
        pki = StandIns.start();
        dir = Files.createTempDirectory("cli").toFile();
        try (FileInputStream in = new FileInputStream(new File(pki, "signer.crt"))) {
            // Serial number of the signer certificate as upper-case hexadecimal.
            String serial = ((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in)).getSerialNumber().toString(16).toUpperCase();
            // Padded to an even number of digits: serial 0xABC gives "0ABC", while 0x1A2B stays
            // "1A2B".
            alias = "Teszt Alairo-" + (serial.length() % 2 == 0 ? serial : "0" + serial);
        }
        FileUtils.writeStringToFile(new File(dir, "doc.xml"), "<doc>szöveg</doc>", StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(new File(dir, "b.txt"), "második", StandardCharsets.UTF_8);
        try (PDDocument pdf = new PDDocument()) {
            pdf.addPage(new PDPage(PDRectangle.A4));
            pdf.addPage(new PDPage(PDRectangle.A4));
            pdf.save(new File(dir, "doc.pdf"));
        }
        // 60x30 image with all pixels left black, used as the visual signature image.
        ImageIO.write(new BufferedImage(60, 30, BufferedImage.TYPE_INT_RGB), "jpg", new File(dir, "stamp.jpg"));
    }

    private static String[] run(List<String> args) throws Exception {
        List<String> fx = new ArrayList<>();
        List<String> rest = new ArrayList<>();
        // Under Surefire the test class path is read from surefire.test.class.path, otherwise from
        // java.class.path. Jars whose file name starts with "javafx-" are split off from the rest.
        for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
            (new File(entry).getName().startsWith("javafx-") ? fx : rest).add(entry);
        }
        // The JavaFX jars go on the module path with the three named modules added, and the
        // PKCS#11 wrapper package is exported to class path code.
        List<String> command = new ArrayList<>(asList(System.getProperty("java.home") + "/bin/java",
                "--module-path", String.join(File.pathSeparator, fx), "--add-modules", "javafx.controls,javafx.web,javafx.swing",
                "--add-exports", "jdk.crypto.cryptoki/sun.security.pkcs11.wrapper=ALL-UNNAMED",
                "-cp", String.join(File.pathSeparator, rest)));
        // The child gets the same home, temp directory and trusted-list URL and key store as this
        // JVM. An unset property would be passed as the text null.
        for (String key : new String[] {"user.home", "java.io.tmpdir", "veltavo.lotl.url", "veltavo.lotl.keystore", "veltavo.lotl.keystore.password"}) {
            command.add("-D" + key + "=" + System.getProperty(key));
        }
        command.add(VELTAVO.class.getName());
        command.addAll(args);
        // stderr is merged into stdout, and relative names in args resolve against dir.
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true).directory(dir);
        if (softhsmConf != null) {
            builder.environment().put("SOFTHSM2_CONF", softhsmConf);
        }
        Process process = builder.start();
        // All output is read before waitFor, so a child can't stall on a full output pipe while
        // the parent waits.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // Index 0 holds the exit code as text and index 1 the output.
        return new String[] {String.valueOf(process.waitFor()), output};
    }

    private static String path(String name) {
        return new File(dir, name).getPath();
    }

    private static String url(String scheme, String service) {
        return scheme + "://localhost:" + System.getProperty("stubs." + scheme + ".port") + service;
    }

    /** Signing with the signer key of signer.p12, signer.jks or the "PKCS11" token. */
    private static List<String> sign(String store, String files, String level, String packaging, String out, String... more) {
        // The output always goes into dir. Options passed in more come after the standard ones.
        List<String> args = new ArrayList<>(asList("-s", files, "-storetype", store, "-signing_alias", alias,
                "-signature_level", level, "-signature_packaging", packaging, "-out", path(out)));
        // PKCS11 takes no key store file or password. JKS uses signer.jks, and every other store
        // type uses signer.p12.
        if (!store.equals("PKCS11")) {
            args.addAll(asList("-keystore", new File(pki, store.equals("JKS") ? "signer.jks" : "signer.p12").getPath(), "-keystore_password", "test"));
        }
        args.addAll(asList(more));
        return args;
    }

    /** Signs, checks the output with -v (-o original) and returns the textual result. */
    private static String signAndCheck(List<String> args, int expectedCheck, String... original) throws Exception {
        String[] signed = run(args);
        // The output path is the value after -out, which sign always adds.
        String out = args.get(args.indexOf("-out") + 1);
        // The message comes first, so a failing exit code shows the child's output.
        assertEquals(signed[1], "0", signed[0]);
        List<String> check = new ArrayList<>(asList("-v", out, "-out", out + ".txt"));
        // The original is given by name relative to dir and becomes -o for the check.
        if (original.length > 0) {
            check.addAll(asList("-o", path(original[0])));
        }
        String[] checked = run(check);
        // The check's exit code must equal expectedCheck; the report it wrote is then read from
        // out + ".txt".
        assertEquals(checked[1], String.valueOf(expectedCheck), checked[0]);
        return FileUtils.readFileToString(new File(out + ".txt"), StandardCharsets.UTF_8);
    }

    @Test
    public void helpListsTheOptionsInHelpOrderAndEnds() throws Exception {
        // -h must exit 0, and the relative positions of four options show the help order.
        String[] result = run(asList("-h"));
        assertEquals(result[1], "0", result[0]);
        String help = result[1];
        assertTrue(help, help.contains("usage: VELTAVO") && help.indexOf("-s,--sign") < help.indexOf("-pkcs11_slotindex")
                && help.indexOf("-pkcs11_slotindex") < help.indexOf("-t_sign_required")
                && help.indexOf("-t_sign_required") < help.indexOf("-p_password"));
    }

    @Test
    public void signsEachFamilyFromKeyStoreFilesAndTheChecksHold() throws Exception {
        // LTA level over XML from the PKCS12 store, using the timestamp service over plain HTTP.
        // The report must hold the validity word and the signer's name.
        String result = signAndCheck(sign("PKCS12", "doc.xml", "XAdES_BASELINE_LTA", "ENVELOPED", "lta.xml", "-timestamp", "-t_url", url("http", "/tsa")), 0);
        assertTrue(result, result.contains("ÉRVÉNYES") && result.contains("Teszt Alairo"));
        // PAdES LT level from the JKS store with the SHA512 digest.
        signAndCheck(sign("JKS", "doc.pdf", "PAdES_BASELINE_LT", "ENVELOPED", "lt.pdf", "-timestamp", "-t_url", url("http", "/tsa"), "-digest_algorithm", "SHA512"), 0);
        // ASiC-E container over two files, with detached packaging.
        signAndCheck(sign("PKCS12", "doc.xml,b.txt", "ASiC_E_BASELINE_T", "DETACHED", "t.asice", "-timestamp", "-t_url", url("http", "/tsa")), 0);
        // The second file is stored in the container under its own name.
        try (ZipFile asic = new ZipFile(new File(dir, "t.asice"))) {
            assertNotNull(asic.getEntry("b.txt"));
        }
        // a detached signature holds only with its original given by -o
        signAndCheck(sign("PKCS12", "doc.xml", "XAdES_BASELINE_B", "DETACHED", "det.xml"), 0, "doc.xml");
        // The same detached signature checked without -o exits with 2, not 0.
        assertEquals("2", run(asList("-v", path("det.xml"), "-out", path("det2.txt")))[0]);
    }

    @Test
    public void signsOnAPkcs11TokenAtTheGivenSlot() throws Exception {
        // Skipped unless the software token library and pkcs11-tool are at these paths.
        Assume.assumeTrue(new File("/usr/lib/softhsm/libsofthsm2.so").exists() && new File("/usr/bin/pkcs11-tool").exists());
        File token = Files.createTempDirectory("softhsm").toFile();
        // The script path is relative to the module directory. The script sets up the token from
        // the PKI, and its printed output, trimmed, is used as the driver library path.
        Process script = new ProcessBuilder("sh", "../stubs/softhsm.sh", token.getPath(), pki.getPath()).redirectErrorStream(true).start();
        String library = new String(script.getInputStream().readAllBytes(), StandardCharsets.UTF_8).trim();
        assertEquals(library, 0, script.waitFor());
        // From here on, every run gives the child this token configuration; the finally block
        // clears it again.
        softhsmConf = new File(token, "softhsm2.conf").getPath();
        try {
            // Slot 0 with card password 1234 signs a PAdES T document that checks with 0.
            signAndCheck(sign("PKCS11", "doc.pdf", "PAdES_BASELINE_T", "ENVELOPED", "p11.pdf", "-pkcs11_driver", library,
                    "-pkcs11_slotindex", "0", "-card_mgmt_password", "1234", "-timestamp", "-t_url", url("http", "/tsa")), 0);
            // slot 1 is the empty one: the index given is used
            assertEquals("255", run(sign("PKCS11", "doc.xml", "XAdES_BASELINE_B", "ENVELOPED", "p11.xml", "-pkcs11_driver",
                    library, "-pkcs11_slotindex", "1", "-card_mgmt_password", "1234"))[0]);
            // A wrong card password makes the child exit with 255, and the token's PIN error shows
            // in its output.
            String[] wrongPin = run(sign("PKCS11", "doc.xml", "XAdES_BASELINE_B", "ENVELOPED", "pin.xml", "-pkcs11_driver",
                    library, "-pkcs11_slotindex", "0", "-card_mgmt_password", "9999"));
            assertTrue(wrongPin[1], wrongPin[0].equals("255") && wrongPin[1].contains("CKR_PIN_INCORRECT"));
        } finally {
            softhsmConf = null;
        }
    }

    @Test
    public void visualSignatureSitsWhereAsked() throws Exception {
        // Page 2, x 300, y 500, text size 20 and a colour given without a leading "#", with the
        // text placed at the bottom.
        signAndCheck(sign("PKCS12", "doc.pdf", "PAdES_BASELINE_B", "ENVELOPED", "vis.pdf", "-visual_signature", "-vs_page", "2",
                "-vs_x", "300", "-vs_y", "500", "-vs_text", "Aláírta", "-vs_text_size", "20", "-vs_text_color", "FF0000",
                "-vs_text_position", "BOTTOM", "-vs_image", path("stamp.jpg")), 0);
        try (PDDocument pdf = PDDocument.load(new File(dir, "vis.pdf"))) {
            PDAnnotationWidget widget = pdf.getSignatureFields().get(0).getWidgets().get(0);
            // -vs_page 2 is index 1, so the option counts pages from 1.
            assertEquals(1, pdf.getPages().indexOf(widget.getPage()));
            // x is the left edge of the widget, within half a point.
            assertEquals(300f, widget.getRectangle().getLowerLeftX(), 0.5f);
            // y is counted from the top of the page
            assertEquals(842f - 500f, widget.getRectangle().getUpperRightY(), 0.5f);
        }
    }

    @Test
    public void timestampsOverHttpsWithClientCertificateAndSignedNiszRequest() throws Exception {
        // Trust store and password for the HTTPS connection to the timestamp services.
        String[] trust = {"-t_truststore_file", new File(pki, "truststore.jks").getPath(), "-t_truststore_password", "changeit"};
        // The same request runs twice, first without a client key store and then with one added.
        List<String> govca = sign("PKCS12", "doc.xml", "XAdES_BASELINE_T", "ENVELOPED", "govca.xml", "-timestamp", "-t_url", url("https", "/govca/ts"));
        govca.addAll(asList(trust));
        // without the client certificate the service refuses
        assertEquals("255", run(govca)[0]);
        // Adding the client PKCS12 key store makes the same request succeed.
        govca.addAll(asList("-t_keystore_type", "PKCS12", "-t_keystore_file", new File(pki, "client.p12").getPath(), "-t_keystore_password", "test"));
        signAndCheck(govca, 0);
        // the NISZ service answers only a timestamp request signed with the document's key
        String result = signAndCheck(sign("PKCS12", "doc.xml", "XAdES_BASELINE_T", "ENVELOPED", "nisz.xml", "-timestamp", "-t_url",
                url("https", "/nisz/ts"), "-t_sign_required"), 0);
        // The report row for the timestamp-certified time must read IGEN.
        assertTrue(result, result.contains("Időbélyeggel hitelesített időpont:</td><td>IGEN"));
    }

    @Test
    public void requestsGoThroughTheGivenProxy() throws Exception {
        // Synchronized because the recorder thread adds entries while the test thread reads them
        // afterwards.
        List<String> seen = Collections.synchronizedList(new ArrayList<>());
        try (ServerSocket proxy = new ServerSocket(0)) {
            // Records the first request line of each connection and answers nothing. Once the try
            // block closes the server socket, accept throws and the thread returns.
            Thread recorder = new Thread(() -> {
                while (true) {
                    try (Socket client = proxy.accept()) {
                        seen.add(new BufferedReader(new InputStreamReader(client.getInputStream(), StandardCharsets.US_ASCII)).readLine());
                    } catch (Exception closed) {
                        return;
                    }
                }
            });
            // A daemon thread, so one still waiting in accept can't keep the JVM alive.
            recorder.setDaemon(true);
            recorder.start();
            // the recorder answers nothing, so the list of trusted lists can't be had
            assertEquals("255", run(sign("PKCS12", "doc.xml", "XAdES_BASELINE_B", "ENVELOPED", "proxy.xml",
                    "-proxy", "-p_url", "http://127.0.0.1", "-p_port", String.valueOf(proxy.getLocalPort())))[0]);
        }
        // The child asked the proxy for the full trusted-list URL, in the absolute form a proxy
        // receives, so its requests went through the given proxy.
        assertTrue(seen.toString(), seen.contains("GET " + System.getProperty("veltavo.lotl.url") + " HTTP/1.1"));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void wrongUseGivesTheHungarianMessageAndMinusOne() throws Exception {
        // A complete MSCAPI request; the case below cuts it off before "-keystore".
        List<String> mscapi = sign("MSCAPI", "doc.xml", "XAdES_BASELINE_B", "ENVELOPED", "ms.xml");
        // Each row pairs a text that the output must contain with the arguments to run. Every case
        // must exit with 255.
        Object[][] cases = {
            {"Feldolgozási hiba! Hiányzó kötelező opció", asList("-out", path("w.txt"))},
            {"Feldolgozási hiba! Kölcsönösen kizáró opciók", asList("-s", "doc.xml", "-v", "doc.xml", "-out", path("w.txt"))},
            {"Feldolgozási hiba! Ismeretlen opció", asList("-v", "doc.xml", "-out", path("w.txt"), "-bogus")},
            {"Feldolgozási hiba! Invalid input file", asList("-v", "nincs.xml", "-out", path("w.txt"))},
            {"Feldolgozási hiba! Invalid argument: p_url", asList("-v", "doc.xml", "-out", path("w.txt"), "-proxy", "-p_url", "localhost", "-p_port", "80")},
            {"Feldolgozási hiba! Invalid argument: signature_level", sign("PKCS12", "doc.xml", "XAdES_C", "ENVELOPED", "w.xml")},
            // the Windows certificate store is not here: the signing ends in the program's own error
            {"Unable to load MS CAPI keystore", mscapi.subList(0, mscapi.indexOf("-keystore"))},
        };
        for (Object[] wrong : cases) {
            // wrong[1] is a List in every row, so the unchecked cast holds.
            String[] result = run((List<String>) wrong[1]);
            // An exit status of -1 shows up as 255 in the parent on POSIX systems.
            assertEquals(result[1], "255", result[0]);
            assertTrue(result[1], result[1].contains((String) wrong[0]));
        }
    }
}
