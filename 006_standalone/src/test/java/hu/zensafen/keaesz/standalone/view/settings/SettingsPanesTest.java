package hu.zensafen.keaesz.standalone.view.settings;

import static hu.zensafen.keaesz.standalone.StandIns.onFx;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import hu.zensafen.keaesz.standalone.StandIns;
import hu.zensafen.keaesz.standalone.config.ConfigurationUtils;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.Configuration;
import hu.zensafen.keaesz.standalone.model.JKSCertificateProfile;
import hu.zensafen.keaesz.standalone.model.P11CertificateProfile;
import hu.zensafen.keaesz.standalone.model.Profile;
import hu.zensafen.keaesz.standalone.model.ProfileType;
import hu.zensafen.keaesz.standalone.model.P12CertificateProfile;
import hu.zensafen.keaesz.standalone.model.TimestampProfile;
import hu.zensafen.keaesz.standalone.model.TimestampProfileType;
import hu.zensafen.keaesz.standalone.model.VisualSignatureProfile;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.services.proxy.ProxyProvider;
import hu.zensafen.keaesz.standalone.view.settings.certificate.CertificateChooserStage;
import hu.zensafen.keaesz.standalone.view.settings.certificate.CertificateSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.check.CheckSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.general.GeneralSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.profile.ProfileSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.timestamp.TimestampProfileSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.timestamp.TimestampSettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.proxy.ProxySettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.visual.VisualSignatureSettingsPane;
import hu.zensafen.keaesz.visualsignature.model.VisualSignatureModeEnum;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.scene.Node;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListCell;
import javafx.scene.control.MenuItem;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleButton;
import javafx.scene.image.ImageView;
import javafx.scene.text.Text;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The settings tabs as the settings window joins them: each pane in a stage, its buttons fired,
 * its save() writing into VeltavoPropertyProvider's configuration (needs a display, e.g. Xvfb).
 */
public class SettingsPanesTest {

    private static File pki;

    @BeforeClass
    public static void start() throws Exception {
        pki = StandIns.start();
        StandIns.startToolkit();
    }


    /**
     * Shows the pane in a new stage so lookups, layout and getScene().getWindow() work. The stage
     * is not kept; it goes away when shownAndClosed hides every window.
     */
    private static <T extends Parent> T inStage(T pane) {
        Stage stage = new Stage();
        stage.setScene(new Scene(pane));
        stage.show();
        return pane;
    }

    /**
     * Depth-first walk that adds the node and all its descendants, through
     * getChildrenUnmodifiable, to the given list and returns it. Unlike lookupAll it needs no
     * style class or id.
     */
    private static List<Node> nodes(Node node, List<Node> all) {
        all.add(node);
        if (node instanceof Parent) {
            for (Node child : ((Parent) node).getChildrenUnmodifiable()) {
                nodes(child, all);
            }
        }
        return all;
    }

    /**
     * Every node of the subtree that is an instance of the type, in depth-first order, so get(0)
     * is the first one met from the root.
     */
    private static <T> List<T> find(Node root, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Node node : nodes(root, new ArrayList<>())) {
            if (type.isInstance(node)) {
                found.add(type.cast(node));
            }
        }
        return found;
    }

    /**
     * Buttons are matched by the text of the message key, so the lookup follows the current
     * Messages language. When no button has that text it throws AssertionError.
     */
    private static Button button(Node root, String key) {
        for (Button button : find(root, Button.class)) {
            if (Messages.getValue(key).equals(button.getText())) {
                return button;
            }
        }
        throw new AssertionError("no button " + key);
    }

    /** True when a showing window holds the message, then closes every other window. */
    private static boolean shownAndClosed(String message) {
        // Each window is read and then hidden, whether or not it held the message.
        boolean shown = false;
        // Iterates over a copy, because hiding windows changes Window.getWindows() during the
        // loop.
        for (Window window : new ArrayList<>(Window.getWindows())) {
            for (Node node : nodes(window.getScene().getRoot(), new ArrayList<>())) {
                String text = node instanceof Labeled ? ((Labeled) node).getText()
                        : node instanceof Text ? ((Text) node).getText() : null;
                // Uses contains, so an empty message matches any window with text;
                // shownAndClosed("") serves to close everything.
                shown |= text != null && text.contains(message);
            }
            window.hide();
        }
        return shown;
    }

    /** Answers the password prompt that opens next (it waits in a nested event loop). */
    private static void answerPassword(String password) {
        // Queued with runLater, so it runs only after the button fired next has opened its prompt
        // and is waiting in the nested loop. Every password field gets the text.
        Platform.runLater(() -> {
            for (Window window : new ArrayList<>(Window.getWindows())) {
                for (PasswordField field : find(window.getScene().getRoot(), PasswordField.class)) {
                    field.setText(password);
                    // Fires the OK buttons of the window that holds the field, once for each
                    // password field in it.
                    find(window.getScene().getRoot(), Button.class).stream().filter(b -> "OK".equals(b.getText())).forEach(Button::fire);
                }
            }
        });
    }

    /** Confirms the certificate chooser that the select button opened. */
    private static void confirmCertificateChooser() {
        for (Window window : new ArrayList<>(Window.getWindows())) {
            // Only certificate chooser windows are answered; their OK button is found by its
            // message key.
            if (window instanceof CertificateChooserStage) {
                button(window.getScene().getRoot(), "certchooser.button.ok").fire();
            }
        }
    }

    private static CertificateProfileHolder simpleHolder() {
        // Holder 0 is taken as the simple-mode holder, and each test puts the profile under test
        // into it.
        return VeltavoPropertyProvider.getInstance().getConfiguration().getCertificateProfileHolders().get(0);
    }

    @Test
    public void certificateStoresListSigningCertificatesAndSaveKeepsTheChosenOne() throws Exception {
        P12CertificateProfile p12 = new P12CertificateProfile();
        p12.setFile(new File(pki, "signer.p12").getPath());
        p12.setSimpleModeCertificateProfile(true);
        simpleHolder().setCertificateProfile(p12);
        assertTrue(onFx(() -> {
            CertificateSettingsPane pane = inStage(new CertificateSettingsPane());
            // Queued before the select button fires, so the password prompt that the button opens
            // gets "test".
            answerPassword("test");
            button(pane, "settings.certificate.button.select").fire();
            confirmCertificateChooser();
            // save() must succeed and store the chosen certificate's selector in the holder,
            // checked by common name below.
            return pane.save();
        }));
        assertEquals("Teszt Alairo", simpleHolder().getCertificateProfile().getCertificateSelector().getCommonName());

        // The same profile object is put back; a wrong password must then bring up the password
        // alert header.
        simpleHolder().setCertificateProfile(p12);
        assertTrue(onFx(() -> {
            answerPassword("wrong");
            button(inStage(new CertificateSettingsPane()), "settings.certificate.button.select").fire();
            return shownAndClosed(Messages.getValue("settings.passwd.alert.header"));
        }));

        // a wrong password on a JKS store: the warning, then the next query asks again and lists the store
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-importkeystore",
                "-srckeystore", new File(pki, "signer.p12").getPath(), "-srcstoretype", "PKCS12", "-srcstorepass", "test",
                "-destkeystore", new File(pki, "signer.jks").getPath(), "-deststoretype", "JKS", "-deststorepass", "test", "-noprompt").start();
        // The JRE's own keytool copies signer.p12 into signer.jks with the same password; exit
        // code 0 means the JKS store was written.
        assertEquals(0, keytool.waitFor());
        JKSCertificateProfile jks = new JKSCertificateProfile();
        jks.setFile(new File(pki, "signer.jks").getPath());
        jks.setSimpleModeCertificateProfile(true);
        simpleHolder().setCertificateProfile(jks);
        // The JKS pane is kept so that the second selection, after the wrong password, runs on the
        // same pane.
        CertificateSettingsPane jksPane = onFx(() -> inStage(new CertificateSettingsPane()));
        assertTrue(onFx(() -> {
            answerPassword("wrong");
            button(jksPane, "settings.certificate.button.select").fire();
            return shownAndClosed(Messages.getValue("settings.passwd.alert.header"));
        }));
        assertTrue(onFx(() -> {
            ((Stage) jksPane.getScene().getWindow()).show();
            answerPassword("test");
            button(jksPane, "settings.certificate.button.select").fire();
            confirmCertificateChooser();
            return jksPane.save();
        }));
        assertEquals("Teszt Alairo", simpleHolder().getCertificateProfile().getCertificateSelector().getCommonName());

        P11CertificateProfile p11 = new P11CertificateProfile();
        // libjava.so, a native library of the JRE, is given as the module; the expected alert is
        // the no-PKCS#11 one.
        p11.setFile(new File(System.getProperty("java.home"), "lib/libjava.so").getPath());
        p11.setSimpleModeCertificateProfile(true);
        simpleHolder().setCertificateProfile(p11);
        assertTrue(onFx(() -> {
            answerPassword("1234");
            button(inStage(new CertificateSettingsPane()), "settings.certificate.button.select").fire();
            return shownAndClosed(Messages.getValue("settings.passwd.alert.nopkcs11"));
        }));

        // a wrong PIN on the SoftHSM2 token (SOFTHSM2_CONF points at target/softhsm): the wrong-password warning
        Process token = new ProcessBuilder("sh", "../stubs/softhsm.sh", "target/softhsm", pki.getPath()).start();
        // The script's standard output, trimmed, is the token module path. It is read before
        // waitFor so the process cannot block on a full output pipe.
        p11.setFile(new String(token.getInputStream().readAllBytes()).trim());
        assertEquals(0, token.waitFor());
        assertTrue(onFx(() -> {
            // PIN 9999 must be refused with the same wrong-password header as the key stores.
            answerPassword("9999");
            button(inStage(new CertificateSettingsPane()), "settings.certificate.button.select").fire();
            return shownAndClosed(Messages.getValue("settings.passwd.alert.header"));
        }));
    }

    @Test
    public void proxySaveAppliesItThroughProxyProvider() throws Exception {
        // Held as Object and cast back in finally, so the earlier settings, even null, are
        // restored.
        Object saved = VeltavoPropertyProvider.getInstance().getConfiguration().getProxySettings();
        try {
            // no proxy settings stored yet: the pane opens on "no proxy" and reports no change until one is chosen
            VeltavoPropertyProvider.getInstance().getConfiguration().setProxySettings(null);
            ProxySettingsPane pane = onFx(() -> inStage(new ProxySettingsPane()));
            assertFalse(onFx(pane::wereChangesMade));
            List<TextField> fields = onFx(() -> {
                // Selecting the radio whose text is the proxy choice makes it a change; the text
                // fields are then gathered in tree order.
                find(pane, RadioButton.class).stream()
                        .filter(radio -> radio.getText().equals(Messages.getValue("settings.proxy.radio.proxy")))
                        .forEach(radio -> radio.setSelected(true));
                return find(pane, TextField.class);
            });
            assertTrue(onFx(pane::wereChangesMade));
            // url, port, user, password in that order
            onFx(() -> {
                fields.get(0).setText("localhost");
                // A non-numeric port makes save() fail and show the proxy alert.
                fields.get(1).setText("port");
                return null;
            });
            assertFalse(onFx(pane::save));
            assertTrue(onFx(() -> shownAndClosed(Messages.getValue("settings.proxy.alert"))));
            assertTrue(onFx(() -> {
                // With a numeric port, save must succeed.
                fields.get(1).setText("3128");
                return pane.save();
            }));
            // The configuration keeps the port as the string "3128", while ProxyProvider's
            // preference manager holds it as the int 3128.
            assertEquals("3128", VeltavoPropertyProvider.getInstance().getConfiguration().getProxySettings().getPort());
            assertEquals(3128, ProxyProvider.createProxyPreferenceManager().getHttpProperties().getPort());
        } finally {
            // dontUseProxy runs first so no proxy stays in effect for later tests; then the saved
            // settings are put back.
            ProxyProvider.dontUseProxy();
            VeltavoPropertyProvider.getInstance().getConfiguration().setProxySettings((hu.zensafen.keaesz.standalone.model.ProxySettings) saved);
        }
    }

    @Test
    public void visualSettingsSaveAndPreviewDrawnByDss() throws Exception {
        Configuration configuration = VeltavoPropertyProvider.getInstance().getConfiguration();
        // Simple mode is forced, and the saved profile is then expected under the simple-mode
        // name.
        configuration.setExpertMode(false);
        VisualSignatureSettingsPane pane = onFx(() -> inStage(new VisualSignatureSettingsPane()));
        assertTrue(onFx(() -> {
            // Drawing the preview asks for the store password, which is answered with "test"
            // before the button fires.
            answerPassword("test");
            button(pane, "settings.visual.label.geratePreview").fire();
            boolean drawn = false;
            for (Window window : Window.getWindows()) {
                for (ImageView view : find(window.getScene().getRoot(), ImageView.class)) {
                    // Only an image in a window other than the pane's own counts, so the preview
                    // must show in a separate window.
                    drawn |= window != pane.getScene().getWindow() && view.getImage() != null;
                }
            }
            return drawn;
        }));
        assertTrue(onFx(pane::save));
        // After save, the provider's selected visual profile must be the simple-mode one with a
        // horizontal alignment set.
        VisualSignatureProfile saved = VeltavoPropertyProvider.getInstance().getSelectedVisualSignatureProfile();
        assertEquals("Egyszerű üzemmód", saved.getName());
        assertNotNull(saved.getAlignmentHorizontal());
        // Closes the preview window and the pane's stage.
        onFx(() -> shownAndClosed(""));
    }

    @Test
    public void visualTextStyledOnFxThreadAndUnreadableImageShownAsNone() throws Exception {
        // the start of a PCX file, a format the file chooser offers but ImageIO has no reader for
        File pcx = new File(pki, "logo.pcx");
        Files.write(pcx.toPath(), new byte[] {10, 5, 1, 8, 0, 0, 0, 0, 15, 0, 15, 0});
        // A copy of the selected profile is edited, and the pane is built from that copy.
        VisualSignatureProfile profile = VeltavoPropertyProvider.getInstance().getSelectedVisualSignatureProfile().copy();
        profile.setMode(VisualSignatureModeEnum.IMAGE_AND_TEXT);
        // Text with accented letters, written as Unicode escapes.
        profile.setText("Al\u00e1\u00edr\u00f3");
        profile.setImagePath(pcx.getPath());
        // A synchronized list, because the listener may run on any thread while the test thread
        // reads the list.
        List<Boolean> styledOnFx = Collections.synchronizedList(new ArrayList<>());
        VisualSignatureSettingsPane pane = onFx(() -> {
            VisualSignatureSettingsPane shown = inStage(new VisualSignatureSettingsPane(profile));
            // Fires the toggle whose text is the text-tab title, so the pane shows its text tab.
            find(shown, ToggleButton.class).stream()
                    .filter(tab -> tab.getText().equals(Messages.getValue("settings.visual.textTab.title")))
                    .forEach(ToggleButton::fire);
            // Each change to the first text area's style classes records whether it happened on
            // the FX thread.
            find(shown, TextArea.class).get(0).getStyleClass()
                    .addListener((ListChangeListener<String>) change -> styledOnFx.add(Platform.isFxApplicationThread()));
            return shown;
        });
        // Waits 1.5 s for styling that may come later. At least one change must have been
        // recorded, and none off the FX thread.
        Thread.sleep(1500);
        assertFalse(styledOnFx.isEmpty());
        assertFalse(styledOnFx.contains(false));
        // save must fail because the image cannot be read and show the no-image alert; && looks
        // for the alert only after save returned false.
        assertTrue(onFx(() -> !pane.save() && shownAndClosed(Messages.getValue("settings.visual.alert.noimage"))));
    }

    @Test
    public void startUpChecksWarnOfNoCertificateAndMissingPaths() throws Exception {
        P12CertificateProfile missing = new P12CertificateProfile();
        // A store path that does not exist, placed in the simple-mode holder.
        missing.setFile("/nonexistent/store.p12");
        missing.setSimpleModeCertificateProfile(true);
        simpleHolder().setCertificateProfile(missing);
        assertTrue(onFx(() -> {
            // Both start-up checks are called with null and must leave an alert; the missing store
            // counts as no selected certificate.
            ConfigurationUtils.checkForSelectedCert(null);
            return shownAndClosed(Messages.getValue("msg.noselectedcert"));
        }));
        assertTrue(onFx(() -> {
            ConfigurationUtils.checkFilePaths(null);
            // The missing path must appear in the alert as a bracketed list.
            return shownAndClosed("[/nonexistent/store.p12]");
        }));
    }

    /** The context-menu entry of the list cell showing the item, as the user right-clicks it. */
    private static MenuItem menu(Parent pane, String item, String key) {
        // CSS and layout run first so the list cells exist and hold their items before they are
        // searched.
        pane.applyCss();
        pane.layout();
        for (ListCell<?> cell : find(pane, ListCell.class)) {
            Object value = cell.getItem();
            // Profiles are matched by name, other items by their string form, such as the
            // extension pdf.
            String name = value instanceof Profile ? ((Profile) value).getName() : String.valueOf(value);
            if (item.equals(name) && cell.getContextMenu() != null) {
                for (MenuItem entry : cell.getContextMenu().getItems()) {
                    if (Messages.getValue(key).equals(entry.getText())) {
                        return entry;
                    }
                }
                // Null when the item's cell has a context menu without that entry, which the tests
                // read as the action not being offered.
                return null;
            }
        }
        // AssertionError when no cell with a context menu shows the item.
        throw new AssertionError("no cell " + item);
    }

    /** Fires the button of that text in the popup that opens next (it may wait in a nested loop). */
    private static void answer(String text, String button) {
        // Queued like answerPassword. In every window each text field gets the text (null clears
        // it), and buttons with that label are fired.
        Platform.runLater(() -> {
            for (Window window : new ArrayList<>(Window.getWindows())) {
                find(window.getScene().getRoot(), TextField.class).forEach(field -> field.setText(text));
                find(window.getScene().getRoot(), Button.class).stream().filter(b -> button.equals(b.getText())).forEach(Button::fire);
            }
        });
    }

    @Test
    public void signingProfilesCopyRenameDeleteAndDefaultKeepTheirRules() throws Exception {
        Configuration configuration = VeltavoPropertyProvider.getInstance().getConfiguration();
        // The current profile is taken as the simple-mode one; its copy is expected under its name
        // plus the _másolat suffix.
        String simple = VeltavoPropertyProvider.getInstance().getProfile().getName();
        String copy = simple + "_m\u00e1solat";
        // The profile pane is taken from a full SettingsTabPane, joined as the settings window
        // builds it.
        ProfileSettingsPane pane = onFx(() -> (ProfileSettingsPane) find(inStage(new SettingsTabPane(true)), ProfileSettingsPane.class).get(0));
        // The simple profile must offer neither delete nor rename.
        assertTrue(onFx(() -> menu(pane, simple, "settings.context.deleteprofile") == null
                && menu(pane, simple, "settings.context.rename") == null));
        onFx(() -> {
            menu(pane, simple, "settings.context.copy").fire();
            return null;
        });
        // The copy must be an ordinary OTHER profile, not a simple-mode one.
        Profile copied = pane.getProfiles().stream().filter(p -> p.getName().equals(copy)).findFirst().get();
        assertEquals(ProfileType.OTHER, copied.getSimpleModeProfile());
        assertTrue(onFx(() -> {
            // Copying again while the copy's name is taken must show the duplicate-name alert with
            // that name in brackets and add nothing, so the count stays 1.
            menu(pane, simple, "settings.context.copy").fire();
            return shownAndClosed(Messages.getValue("settings.profile.label.alert.two.profilename") + " [" + copy + "]");
        }));
        assertEquals(1, pane.getProfiles().stream().filter(p -> p.getName().equals(copy)).count());
        assertTrue(onFx(() -> {
            // The rename prompt is answered with the simple profile's name, which is already in
            // use, so the rename is refused and the copy keeps its name.
            answer(simple, "OK");
            menu(pane, copy, "settings.context.rename").fire();
            return shownAndClosed("Nem lehet \u00e1tnevezni");
        }));
        assertEquals(copy, copied.getName());
        onFx(() -> {
            // Selecting the copy and saving makes it the configuration's selected profile.
            menu(pane, copy, "settings.context.select").fire();
            return pane.save();
        });
        assertEquals(copy, configuration.getSelectedProfile().getName());
        onFx(() -> {
            menu(pane, copy, "settings.context.deleteprofile").fire();
            // The delete question is answered with its Igen button; null leaves the text fields
            // empty.
            answer(null, "Igen");
            return null;
        });
        onFx(() -> shownAndClosed(""));
        // After the delete, the selection falls back to the simple profile and the copy is gone
        // from the configuration.
        assertEquals(simple, configuration.getSelectedProfile().getName());
        assertFalse(configuration.getProfiles().contains(copied));
    }

    @Test
    public void timestampTruststoreNamedLikeTheBuiltInOneKeepsItsFolder() throws Exception {
        TimestampProfile other = new TimestampProfile();
        other.setName("Saj\u00e1t TSA");
        other.setTimestampProfileType(TimestampProfileType.OTHER);
        other.setTimestampURL("http://localhost/tsa");
        other.setUsername("felhasznalo");
        other.setPassword("jelszo");
        // A canonical path to a truststore with the same file name as the built-in timestamp
        // truststore; the full path must survive save.
        String truststore = new File(pki, "classpath/nisz_timestamp.jks").getCanonicalPath();
        other.setTruststoreFile(truststore);
        // Added to the provider and removed in finally, so later tests do not see it.
        VeltavoPropertyProvider.getInstance().addTimestampProfile(other);
        try {
            TimestampSettingsPane pane = onFx(() -> {
                TimestampProfileSettingsPane profiles = find(inStage(new SettingsTabPane(true)), TimestampProfileSettingsPane.class).get(0);
                // Showing the added profile loads its values into the timestamp pane.
                profiles.showProfile(other);
                return find(profiles, TimestampSettingsPane.class).get(0);
            });
            assertEquals(other.getName(), pane.getTimestampProfileName());
            // Showing the profile is not a change. save must still succeed and keep the truststore
            // path, folder included.
            assertFalse(onFx(pane::wereChangesMade));
            assertTrue(onFx(pane::save));
            assertEquals(truststore, other.getTruststoreFile());
        } finally {
            VeltavoPropertyProvider.getInstance().removeTimestampProfile(other);
            onFx(() -> shownAndClosed(""));
        }
    }

    @Test
    public void timestampUrlLastCheckExtensionAndOutputFolderAreRefused() throws Exception {
        Configuration configuration = VeltavoPropertyProvider.getInstance().getConfiguration();
        // A mutable list with a single extension, so deleting it would leave none.
        configuration.setDirectoryCheckExtensions(new ArrayList<>(Arrays.asList("pdf")));
        SettingsTabPane tabs = onFx(() -> inStage(new SettingsTabPane(true)));
        assertTrue(onFx(() -> {
            TimestampProfileSettingsPane pane = find(tabs, TimestampProfileSettingsPane.class).get(0);
            // Any field whose text starts with https: is taken as the timestamp URL and set to a
            // non-URL; save must then fail with the wrong-URL alert.
            find(pane, TextField.class).stream().filter(f -> String.valueOf(f.getText()).startsWith("https:")).forEach(f -> f.setText("nem url"));
            return !pane.save() && shownAndClosed(Messages.getValue("settings.timestamp.alert.wrongurl"));
        }));
        // A new tab pane for each step, because shownAndClosed hid the previous stage.
        SettingsTabPane more = onFx(() -> inStage(new SettingsTabPane(true)));
        assertTrue(onFx(() -> {
            // Deleting the only extension must be refused with the last-extension alert, and the
            // list stays ["pdf"].
            menu(find(more, CheckSettingsPane.class).get(0), "pdf", "settings.context.deleteextension").fire();
            return shownAndClosed(Messages.getValue("settings.check.lastextension"));
        }));
        assertEquals(Arrays.asList("pdf"), configuration.getDirectoryCheckExtensions());
        SettingsTabPane last = onFx(() -> inStage(new SettingsTabPane(true)));
        assertTrue(onFx(() -> {
            GeneralSettingsPane pane = find(last, GeneralSettingsPane.class).get(0);
            // The second radio button is selected and the first text field gets a file, ca.crt,
            // rather than a folder; save must fail with the wrong-folder alert.
            find(pane, RadioButton.class).get(1).setSelected(true);
            find(pane, TextField.class).get(0).setText(new File(pki, "ca.crt").getPath());
            return !pane.save() && shownAndClosed(Messages.getValue("settings.general.alert.wrongfolder"));
        }));
    }
}
