package hu.zensafen.keaesz.standalone.view;

import static hu.zensafen.keaesz.standalone.StandIns.onFx;
import static org.junit.Assert.assertEquals;

import eu.europa.esig.dss.ASiCContainerType;
import eu.europa.esig.dss.DigestAlgorithm;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.SignatureLevel;
import eu.europa.esig.dss.SignaturePackaging;

import hu.zensafen.keaesz.sign.model.CertificateSelector;
import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.SignatureParameter;
import hu.zensafen.keaesz.sign.model.StoreType;
import hu.zensafen.keaesz.sign.service.SignService;
import hu.zensafen.keaesz.standalone.StandIns;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.model.Configuration;
import hu.zensafen.keaesz.standalone.model.SignableFile;
import hu.zensafen.keaesz.standalone.view.popup.OverwriteDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableView;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.Test;

/** The main window's panes and popups as the program builds them (needs a display, e.g. Xvfb). */
public class ViewTest {

    /**
     * Folder returned by StandIns.start(); its signer.p12 signs the ASiC container.
     */
    private static File pki;

    @BeforeClass
    public static void startToolkit() throws Exception {
        pki = StandIns.start();
        StandIns.startToolkit();
    }

    /** Default configuration (simple mode, simple timestamped mode not offered): the box shows; in expert mode it is hidden. */
    @Test
    public void timestampCheckboxShownInSimpleModeOnly() throws Exception {
        Configuration configuration = VeltavoPropertyProvider.getInstance().getConfiguration();
        // Both flags are saved before the loop so that finally can restore the singleton
        // configuration for later tests.
        boolean expert = configuration.isExpertMode();
        boolean available = configuration.isSimpleTimestampedModeAvailable();
        try {
            configuration.setSimpleTimestampedModeAvailable(false);
            for (boolean expertMode : new boolean[] {false, true}) {
                configuration.setExpertMode(expertMode);
                // The expected visibility is the inverse of the mode: expertMode false gives a
                // visible box, true a hidden one.
                assertEquals(!expertMode, onFx(() -> {
                    // A new grid is built inside each pass, after setExpertMode, so it reads the
                    // mode just set.
                    SigningGrid grid = new SigningGrid(null, false);
                    grid.updateTimestampCheckbox();
                    return grid.lookup("#sign_tsCheckbox").isVisible();
                }));
            }
        } finally {
            configuration.setExpertMode(expert);
            configuration.setSimpleTimestampedModeAvailable(available);
        }
    }

    /** Saving elsewhere a target without extension in a folder with a dot in its name: the name stays whole. */
    @Test
    public void overwriteDialogSavesElsewhereANameWithoutExtension() throws Exception {
        // The temp folder's name has a dot (ki.v1…) while the file name jelentes has none. The
        // dialog must return the path unchanged, not cut at the folder's dot.
        String path = new File(Files.createTempDirectory("ki.v1").toFile(), "jelentes").getPath();
        // OverwriteDialog goes into the one-argument FutureTask constructor, so it is a Callable;
        // its result is the path that was chosen.
        FutureTask<String> dialog = new FutureTask<>(new OverwriteDialog(path));
        Platform.runLater(dialog);
        // Polls at most 50 times, 200 ms apart (about 10 s), until the dialog has returned or a
        // popup was answered. runLater only queues the dialog, so it may not be showing on the
        // first tries.
        for (int i = 0; i < 50 && !dialog.isDone() && !onFx(ViewTest::answerElsewhere); i++) {
            Thread.sleep(200);
        }
        assertEquals(path, dialog.get());
    }

    /** Picks "save elsewhere" in the open overwrite popup and presses OK. */
    private static boolean answerElsewhere() {
        for (Window window : Window.getWindows()) {
            // In each showing window, the second radio button (skip(1)) is taken as the
            // save-elsewhere choice. A window with fewer than two radio buttons, or one not
            // showing, gives null and is passed over.
            Node radio = window.isShowing() ? window.getScene().getRoot().lookupAll(".radio-button").stream().skip(1).findFirst().orElse(null) : null;
            if (radio != null) {
                ((RadioButton) radio).setSelected(true);
                for (Node button : window.getScene().getRoot().lookupAll(".button")) {
                    // Every button labelled OK in that window is fired.
                    if ("OK".equals(((Button) button).getText())) {
                        ((Button) button).fire();
                    }
                }
                // True once a popup has been answered, which ends the polling loop.
                return true;
            }
        }
        return false;
    }

    /**
     * Rows shown again (scrolled away and back) keep their own ticks though selected together; a
     * tick given on one selected row still goes to the whole selection.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void selectedRowsKeepTheirTicksWhenShownAgain() throws Exception {
        // Forty one-byte files, 10.txt to 49.txt. Two-digit names make string order equal numeric
        // order, and with the 300-pixel-high stage, scrolling to the end takes the first rows out
        // of view.
        File dir = Files.createTempDirectory("sor").toFile();
        for (int i = 10; i < 50; i++) {
            Files.write(new File(dir, i + ".txt").toPath(), new byte[] {1});
        }
        SimpleDetailsPane pane = onFx(() -> new SimpleDetailsPane(null, dir, false));
        TableView<SignableFile> table = (TableView<SignableFile>) pane.lookup("#details-table");
        List<SignableFile> rows = table.getItems();
        Stage stage = onFx(() -> {
            // Sorting by path fixes rows 0–2 as 10.txt, 11.txt and 12.txt, whatever order the
            // folder listing gave.
            table.getItems().sort((a, b) -> a.getPath().compareTo(b.getPath()));
            // The three rows get the ticks true, false, true and are then selected together. This
            // is the case where one row's tick could spread to the others when cells are reused.
            rows.get(0).setChecked(true);
            rows.get(1).setChecked(false);
            rows.get(2).setChecked(true);
            table.getSelectionModel().selectRange(0, 3);
            return show(pane);
        });
        try {
            onFx(() -> {
                // Scrolling to the last row and back makes the table show the first rows again in
                // reused cells.
                table.scrollTo(rows.size() - 1);
                // the layout pass shows the rows again now, not at a later pulse
                table.applyCss();
                table.layout();
                return null;
            });
            onFx(() -> {
                table.scrollTo(0);
                table.applyCss();
                table.layout();
                return null;
            });
            List<Boolean> ticks = onFx(() -> {
                // The ticks are read before any click; they give the first three expected values,
                // true, false, true.
                List<Boolean> shown = new ArrayList<>(Arrays.asList(rows.get(0).isChecked(), rows.get(1).isChecked(), rows.get(2).isChecked()));
                for (Node box : table.lookupAll(".check-box")) {
                    TableCell<?, ?> cell = (TableCell<?, ?>) box.getParent();
                    // Only the check box whose cell shows row 0 is fired. Cells not attached to a
                    // table row are skipped.
                    if (cell.getTableRow() != null && cell.getTableRow().getItem() == rows.get(0)) {
                        ((CheckBox) box).fire();
                    }
                }
                return shown;
            });
            // After the click and a layout pass, all three rows are expected unticked. Row 0 goes
            // from true to false, and because all three are selected, the same false goes to rows
            // 1 and 2.
            ticks.addAll(onFx(() -> {
                pane.layout();
                return Arrays.asList(rows.get(0).isChecked(), rows.get(1).isChecked(), rows.get(2).isChecked());
            }));
            // Three ticks from before the click, then three from after it.
            assertEquals(Arrays.asList(true, false, true, false, false, false), ticks);
        } finally {
            onFx(() -> close(stage));
        }
    }

    /** An ASiC container's signatory and signing time cells hold their row's entry. */
    @Test
    public void asicSignatureCellsHoldTheirEntry() throws Exception {
        File dir = Files.createTempDirectory("asic").toFile();
        File data = new File(dir, "adat.txt");
        Files.write(data.toPath(), new byte[] {1, 2, 3});
        SignRequest request = new SignRequest();
        request.setDocuments(Collections.singletonList(new FileDocument(data)));
        SignatureParameter parameter = new SignatureParameter();
        parameter.setSignatureLevel(SignatureLevel.XAdES_BASELINE_B);
        parameter.setSignaturePackaging(SignaturePackaging.DETACHED);
        parameter.setDigestAlgorithm(DigestAlgorithm.SHA256);
        parameter.setAsicContainerType(ASiCContainerType.ASiC_E);
        request.setSignatureParameter(parameter);
        request.setSignatureToken(Files.readAllBytes(new File(pki, "signer.p12").toPath()));
        request.setSignatureTokenPassword("test");
        request.setSignatureTokenType(StoreType.PKCS12);
        // The signing certificate is picked from the store by its common name.
        request.setSigningCertificateSelector(new CertificateSelector("Teszt Alairo"));
        File asic = new File(dir, "adat.asice");
        new SignService().sign(request).save(asic.getPath());

        // The pane is made and shown before the file is loaded, so loading fills a table that is
        // already in a scene.
        ASiCViewerPane pane = onFx(ASiCViewerPane::new);
        Stage stage = onFx(() -> show(pane));
        try {
            onFx(() -> {
                pane.loadFile(asic);
                return null;
            });
            List<String> cells = onFx(() -> {
                // the table's cells are made by a layout pass, which need not have run yet
                pane.applyCss();
                pane.layout();
                List<String> withGraphic = new ArrayList<>();
                for (Node node : pane.lookupAll(".table-cell")) {
                    TableCell<?, ?> cell = (TableCell<?, ?>) node;
                    if (cell.getGraphic() instanceof VBox) {
                        // Each cell whose graphic is a VBox records whether it is empty and
                        // whether its item is the same object as its row's item.
                        withGraphic.add(cell.isEmpty() + " " + (cell.getItem() == cell.getTableRow().getItem()));
                    }
                }
                return withGraphic;
            });
            // Two such cells are expected, the signatory and the signing time of the one
            // signature. Each must be non-empty and hold its own row's entry.
            assertEquals(Arrays.asList("false true", "false true"), cells);
        } finally {
            onFx(() -> close(stage));
        }
    }

    /**
     * Shows the node in a 900×300 stage; the fixed height limits how many table rows are visible
     * at once.
     */
    private static Stage show(javafx.scene.Parent root) {
        Stage stage = new Stage();
        stage.setScene(new Scene(root, 900, 300));
        stage.show();
        return stage;
    }

    /**
     * Returns null so the close can go through onFx like the other calls that give back a result.
     */
    private static Void close(Stage stage) {
        stage.close();
        return null;
    }
}
