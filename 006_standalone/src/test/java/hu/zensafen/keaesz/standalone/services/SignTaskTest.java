package hu.zensafen.keaesz.standalone.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import eu.europa.esig.dss.DSSException;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.validation.CommonCertificateVerifier;
import eu.europa.esig.dss.validation.SignedDocumentValidator;

import hu.zensafen.keaesz.sign.model.CertificateSelector;
import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.StoreType;
import hu.zensafen.keaesz.sign.model.TimeStampParameter;
import hu.zensafen.keaesz.standalone.StandIns;
import hu.zensafen.keaesz.standalone.callback.GOVCATimestampSignCallbackImpl;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.model.AbstractCertificateProfile;
import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.GeneralSettings;
import hu.zensafen.keaesz.standalone.model.JKSCertificateProfile;
import hu.zensafen.keaesz.standalone.model.KeaeszDigestAlgorithm;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureLevel;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureResult;
import hu.zensafen.keaesz.standalone.model.KeaeszSignaturePackaging;
import hu.zensafen.keaesz.standalone.model.P12CertificateProfile;
import hu.zensafen.keaesz.standalone.model.SignableFile;
import hu.zensafen.keaesz.standalone.model.TimestampProfile;
import hu.zensafen.keaesz.standalone.model.TimestampProfileType;
import hu.zensafen.keaesz.tsp.handler.GOVCATimestampDataLoader;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import javafx.application.Platform;
import javafx.collections.FXCollections;
import javafx.collections.ListChangeListener;
import javafx.collections.ObservableList;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The signing window's tasks (SignTask, BundledSignTask) on rows built as the details panes build
 * them, against the stand-ins; the popups they open are answered as a user would (needs a display).
 */
public class SignTaskTest {

    private static File pki;

    private static GeneralSettings settings;

    @BeforeClass
    public static void start() throws Exception {
        pki = StandIns.start();
        settings = VeltavoPropertyProvider.getInstance().getConfiguration().getGeneralSettings();
        StandIns.startToolkit();
    }

    @Test
    public void signsCheckedFilesSeparatelyWithTheirProfiles() throws Exception {
        File dir = folder("a.pdf", "b.xml", "c.txt", "d.txt");
        TimestampProfile tsa = timestamp(TimestampProfileType.OTHER, "http://localhost:" + System.getProperty("stubs.http.port") + "/tsa");
        // GOVCA_AUTH_CERT: the setting govca.auth.cert.url points it at the stand-in, which asks for the client certificate
        TimestampProfile authCert = VeltavoPropertyProvider.getInstance().getTimestampProfileGovCAAuthCert();
        authCert.setKeystoreFile(new File(pki, "client.p12").getPath());
        authCert.setKeystoreFilePassword("test");
        ObservableList<SignableFile> rows = FXCollections.observableArrayList(
                row(new File(dir, "a.pdf"), KeaeszSignatureLevel.PAdES_BASELINE_T, new P12CertificateProfile(), "signer.p12", "test", tsa),
                row(new File(dir, "b.xml"), KeaeszSignatureLevel.XAdES_BASELINE_T, new JKSCertificateProfile(), "signer.jks", "test", authCert),
                row(new File(dir, "c.txt"), KeaeszSignatureLevel.ASiC_E_BASELINE_B, new P12CertificateProfile(), "signer.p12", "wrong", null),
                row(new File(dir, "d.txt"), KeaeszSignatureLevel.ASiC_E_BASELINE_B, new P12CertificateProfile(), "signer.p12", "test", null));
        rows.get(3).setChecked(false);
        List<Boolean> onFx = changesOnFxThread(rows);

        assertEquals(2, run(new SignTask(rows, false)).intValue());
        assertEquals("[true, true]", StandIns.onFx(onFx::toString));
        assertTrue(rows.get(0).getMessage(), rows.get(0).getMessage().startsWith("Sikeresen aláírva"));
        assertTrue(rows.get(1).getMessage(), rows.get(1).getMessage().startsWith("Sikeresen aláírva"));
        assertEquals(1, timestamps(new File(dir, "a_alairt.pdf")));
        assertEquals(1, timestamps(new File(dir, "b_alairt.xml")));
        assertTrue(rows.get(2).getMessage(), rows.get(2).getMessage().startsWith("Aláírás nem sikerült!"));
        assertFalse(new File(dir, "c_alairt.asice").exists());
        assertNull(rows.get(3).getMessage());
        assertFalse(new File(dir, "d_alairt.asice").exists());
    }

    @Test
    public void bundlesCheckedFilesIntoOneContainerNamedAfterTheSelection() throws Exception {
        File dir = folder("a.txt", "b.xml", "c.txt");
        ObservableList<SignableFile> files = FXCollections.observableArrayList();
        for (String name : new String[] {"a.txt", "b.xml", "c.txt"}) {
            files.add(new SignableFile(new File(dir, name), VeltavoPropertyProvider.getInstance().getProfile()));
            files.get(files.size() - 1).setChecked(!name.equals("c.txt"));
        }
        SignableFile properties = row(dir, KeaeszSignatureLevel.ASiC_E_BASELINE_B, new P12CertificateProfile(), "signer.p12", "test", null);
        List<Boolean> onFx = changesOnFxThread(files);

        assertEquals(KeaeszSignatureResult.SUCCESS, run(new BundledSignTask(files, FXCollections.observableArrayList(properties), dir)));
        // the list backs the window's table: its refresh is made on the FX thread
        assertEquals("[true, true]", StandIns.onFx(onFx::toString));
        assertTrue(properties.getMessage(), properties.getMessage().startsWith("Sikeresen aláírva!"));
        try (ZipFile zip = new ZipFile(new File(dir, dir.getName() + "_alairt.asice"))) {
            List<String> names = zip.stream().map(e -> e.getName()).collect(Collectors.toList());
            assertTrue(names.toString(), names.contains("a.txt") && names.contains("b.xml") && !names.contains("c.txt"));
        }
    }

    @Test
    public void extendsWithTheExtensionProfileAfterApprovingTheNiszRequestOnce() throws Exception {
        File dir = folder("a.xml");
        ObservableList<SignableFile> rows = FXCollections.observableArrayList(
                row(new File(dir, "a.xml"), KeaeszSignatureLevel.XAdES_BASELINE_B, new P12CertificateProfile(), "signer.p12", "test", null));
        assertEquals(1, run(new SignTask(rows, false)).intValue());

        // the Kiterjesztés tab's rows: the extension profile's entry for the extension (LTA, GOVCA_ESZIG)
        SignableFile extend = new SignableFile(new File(dir, "a_alairt.xml"), VeltavoPropertyProvider.getInstance().getProfileForExtend());
        assertEquals(KeaeszSignatureLevel.XAdES_BASELINE_LTA, extend.getSignatureLevel());
        assertEquals(TimestampProfileType.GOVCA_ESZIG, extend.getTimestampProfile().getTimestampProfileType());
        extend.setCertificateProfileHolder(rows.get(0).certificateProfileProperty().get());
        extend.setChecked(true);
        settings.setNoMoreNotificationForNISZTimestamping(false);
        // TimestampApprovalDialog: show the request, tick "don't ask again", OK
        answer(scene -> {
            button(scene, "Részletek").fire();
            ((CheckBox) scene.getRoot().lookup(".check-box")).setSelected(true);
        });
        assertEquals(1, run(new SignTask(FXCollections.observableArrayList(extend), true)).intValue());
        assertTrue(extend.getMessage(), extend.getMessage().startsWith("Sikeresen kiterjesztve"));
        assertTrue(settings.isNoMoreNotificationForNISZTimestamping());
        assertEquals(2, timestamps(new File(dir, "a_alairt_kiterjesztett.xml")));
    }

    @Test
    public void niszRefusalIsShownInGovcaErrorDialog() throws Exception {
        String nisz = VeltavoSystemPropertyProvider.getInstance().getNiszTimeStampURL();
        settings.setNoMoreNotificationForNISZTimestamping(true);
        SignRequest request = new SignRequest();
        request.setSignatureToken(Files.readAllBytes(new File(pki, "signer.p12").toPath()));
        request.setSignatureTokenPassword("test");
        request.setSignatureTokenType(StoreType.PKCS12);
        request.setSigningCertificateSelector(new CertificateSelector("Teszt Alairo"));
        TimeStampParameter parameter = new TimeStampParameter(nisz);
        parameter.setTimestampSignRequest(request);
        Thread dialog = answer(scene -> { });
        try {
            // a signed tsRequest whose data is no timestamp request: the stand-in refuses it (103)
            new GOVCATimestampDataLoader(nisz, nisz, parameter, new GOVCATimestampSignCallbackImpl()).post(nisz, new byte[] {1, 2, 3});
            fail("not refused");
        } catch (DSSException refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("hibakód: 103"));
        }
        dialog.join(10000);
        assertFalse("GOVCAErrorDialog not shown", dialog.isAlive());
    }

    @Test
    public void outputNameOverwriteAndElsewhereAnswersAndOutputFolderDialog() throws Exception {
        assertEquals("a_alairt.pdf", SignTask.outputFileName("a.pdf", "alairt", "pdf"));
        assertEquals("a.asice", SignTask.outputFileName("a.txt", " ", "asice"));
        assertEquals("a.b_kiterjesztett.xml", SignTask.outputFileName("a.b.xml", "kiterjesztett", "xml"));

        File dir = folder("a.txt");
        File out = new File(dir, "a_alairt.asice");
        ObservableList<SignableFile> rows = FXCollections.observableArrayList(
                row(new File(dir, "a.txt"), KeaeszSignatureLevel.ASiC_E_BASELINE_B, new P12CertificateProfile(), "signer.p12", "test", null));
        Files.write(out.toPath(), new byte[] {0});
        answer(scene -> { }); // OverwriteDialog: overwrite (preselected)
        assertEquals(1, run(new SignTask(rows, false)).intValue());
        assertTrue(out.length() > 1);
        answer(scene -> { // save elsewhere: the name typed, the extension kept
            ((RadioButton) scene.getRoot().lookupAll(".radio-button").toArray()[1]).setSelected(true);
            ((TextField) scene.getRoot().lookupAll(".text-field").toArray()[1]).setText("masik");
        });
        assertEquals(1, run(new SignTask(rows, false)).intValue());
        assertTrue(rows.get(0).getMessage(), new File(dir, "masik.asice").exists());

        // configured folder missing: OutputDirectoryDialog, remembered when asked
        File chosen = Files.createDirectories(dir.toPath().resolve("ki")).toFile();
        settings.setUseSameFolderForSignedFile(false);
        settings.setSignedFileFolder(new File(dir, "nincs").getPath());
        try {
            answer(scene -> {
                ((TextField) scene.getRoot().lookup(".text-field")).setText(chosen.getPath());
                ((RadioButton) scene.getRoot().lookup(".radio-button")).setSelected(true);
            });
            assertEquals(1, run(new SignTask(rows, false)).intValue());
            assertTrue(new File(chosen, "a_alairt.asice").exists());
            assertEquals(chosen.getAbsolutePath(), settings.getSignedFileFolder());
        } finally {
            settings.setUseSameFolderForSignedFile(true);
        }
    }

    private static File folder(String... names) throws Exception {
        File dir = Files.createTempDirectory("sign").toFile();
        for (String name : names) {
            if (name.endsWith(".pdf")) {
                try (PDDocument pdf = new PDDocument()) {
                    pdf.addPage(new PDPage());
                    pdf.save(new File(dir, name));
                }
            } else {
                Files.write(new File(dir, name).toPath(), name.endsWith(".xml") ? "<a>1</a>".getBytes() : name.getBytes());
            }
        }
        return dir;
    }

    private static SignableFile row(File file, KeaeszSignatureLevel level, AbstractCertificateProfile certificate, String store, String password, TimestampProfile timestamp) {
        certificate.setFile(new File(pki, store).getPath());
        certificate.setPassword(password);
        certificate.setCertificateSelector(new CertificateSelector("Teszt Alairo"));
        CertificateProfileHolder holder = new CertificateProfileHolder();
        holder.setCertificateProfile(certificate);
        SignableFile row = new SignableFile(file);
        row.setCertificateProfileHolder(holder);
        row.setSignatureLevel(level);
        row.setDigestAlgorithm(KeaeszDigestAlgorithm.SHA256);
        row.setPackaging(KeaeszSignaturePackaging.ENVELOPED);
        row.setTimestampProfile(timestamp);
        row.setChecked(true);
        return row;
    }

    /** Timestamps of the file's signature as DSS reads them (signature and archive timestamps). */
    private static int timestamps(File signed) {
        SignedDocumentValidator validator = SignedDocumentValidator.fromDocument(new FileDocument(signed));
        validator.setCertificateVerifier(new CommonCertificateVerifier(true));
        return validator.validateDocument().getDiagnosticData().getSignatures().get(0).getTimestampList().size();
    }

    private static TimestampProfile timestamp(TimestampProfileType type, String url) {
        TimestampProfile profile = new TimestampProfile();
        profile.setName(type.name());
        profile.setTimestampProfileType(type);
        profile.setTimestampURL(url);
        return profile;
    }

    /** For each change of the list, whether it was made on the FX thread. */
    private static List<Boolean> changesOnFxThread(ObservableList<SignableFile> list) {
        List<Boolean> onFx = new ArrayList<>();
        list.addListener((ListChangeListener<SignableFile>) change -> onFx.add(Platform.isFxApplicationThread()));
        return onFx;
    }

    private static <T> T run(javafx.concurrent.Task<T> task) throws Exception {
        task.run();
        return task.get();
    }

    private static Button button(Scene scene, String text) {
        for (Node node : scene.getRoot().lookupAll(".button")) {
            if (text.equals(((Button) node).getText())) {
                return (Button) node;
            }
        }
        return null;
    }

    /** Waits for the next popup with an OK button, lets act fill it in as a user would, then presses OK. */
    private static Thread answer(Consumer<Scene> act) {
        Thread thread = new Thread(() -> {
            try {
                Callable<Boolean> attempt = () -> {
                    for (Window window : Window.getWindows()) {
                        Button ok = window.isShowing() ? button(window.getScene(), "OK") : null;
                        if (ok != null) {
                            act.accept(window.getScene());
                            ok.fire();
                            return true;
                        }
                    }
                    return false;
                };
                for (FutureTask<Boolean> task = null; task == null || !task.get();) {
                    Thread.sleep(200);
                    Platform.runLater(task = new FutureTask<>(attempt));
                }
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        thread.setDaemon(true);
        thread.start();
        return thread;
    }
}
