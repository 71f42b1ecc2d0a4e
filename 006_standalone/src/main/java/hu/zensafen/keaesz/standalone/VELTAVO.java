/*
 * JavaFX entry point that either runs a command-line processor or opens a desktop window,
 * depending on the program arguments. With exactly one argument ending in ".asic" or ".asice",
 * start shows only an ASiCViewerPane and loads that file. Otherwise it builds a window with a file
 * menu, a help menu, a status bar and a SelectPane. The public show* methods then swap the
 * BorderPane center between the select, details and result panes. The stored configuration from
 * VeltavoPropertyProvider is shared state that the mode toggle, the menu rebuild and the pane
 * choice all read or write, and start must run before any other instance method because it creates
 * the fields they use.
 */
package hu.zensafen.keaesz.standalone;

import hu.zensafen.common.javafx.StatusBar;
import hu.zensafen.keaesz.standalone.cli.CLIProcessor;
import hu.zensafen.keaesz.standalone.config.ConfigurationUtils;
import hu.zensafen.keaesz.standalone.config.VeltavoConfig;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.model.ValidationResultWrapper;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.DebugLogCollector;
import hu.zensafen.keaesz.standalone.utils.EnvironmentInfo;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.utils.OperatingSystemUtils;
import hu.zensafen.keaesz.standalone.utils.ekat.EKATUtils;
import hu.zensafen.keaesz.standalone.view.ASiCViewerPane;
import hu.zensafen.keaesz.standalone.view.BundledDetailsPane;
import hu.zensafen.keaesz.standalone.view.CheckingResultPane;
import hu.zensafen.keaesz.standalone.view.DetailsPane;
import hu.zensafen.keaesz.standalone.view.SelectPane;
import hu.zensafen.keaesz.standalone.view.SimpleDetailsPane;
import hu.zensafen.keaesz.standalone.view.help.HelpStage;
import hu.zensafen.keaesz.standalone.view.popup.AboutDialog;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.standalone.view.popup.UpdateDialog;
import hu.zensafen.keaesz.standalone.view.settings.SettingsStage;

import java.io.File;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

import net.sf.jni4net.Bridge;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * VELTAVO JavaFX főosztály.
 * 
 */
public class VELTAVO extends Application {

    /**
     * Logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VELTAVO.class);

    // VELTAVO ablakának beállításai:
    /**
     * VELTAVO ablakának normál szélessége.
     */
    public static final int MAIN_WIDTH = 800;
    /**
     * VELTAVO ablakának normál magassága.
     */
    public static final int MAIN_HEIGHT = 435;
    /**
     * VELTAVO ablakának kibővített szélessége.
     */
    public static final int EXTENDED_WIDTH = 900;
    /**
     * VELTAVO ablakának kibővített magassága.
     */
    public static final int EXTENDED_HEIGHT = 435;

    /**
     * Fő Stage példány.
     */
    public static Stage stage;
    /**
     * Súgó Stage példány.
     */
    public static HelpStage helpStage;
    /**
     * Beállítások Stage példány.
     */
    public static SettingsStage settingsStage;

    /**
     * Fő layout.
     */
    private BorderPane root;

    // MENÜ

    /**
     * Menü layout.
     */
    private HBox menuPane;
    /**
     * Menü.
     */
    private MenuBar menuBar;
    /**
     * Súgó menü.
     */
    private MenuBar helpBar;
    /**
     * Fájl menü.
     */
    private Menu fileMenu;
    /**
     * Súgó menü.
     */
    private Menu helpMenu;
    /**
     * Mód váltás.
     */
    private MenuItem modeItem;
    /**
     * Beállítások.
     */
    private MenuItem settingsItem;
    /**
     * Kilép.
     */
    private MenuItem exitItem;
    /**
     * ASiC dialógus.
     */
    private MenuItem asicItem;
    /**
     * Log fájlok begyüjtése.
     */
    private MenuItem logItem;
    /**
     * Súgó gomb.
     */
    private MenuItem helpItem;
    /**
     * Névjegy gomb.
     */
    private MenuItem aboutBoxMenuItem;
    /**
     * Frissítések keresése elindítása.
     */
    private MenuItem updateMenuItem;

    /**
     * Kiválasztó panel.
     */
    private SelectPane selectPane;

    /**
     * SimpleDetailsPane.
     */
    private DetailsPane detPane;

    /**
     * Fő scene.
     */
    private Scene scene;

    /**
     * Eredmény panel.
     */
    private CheckingResultPane resultPane;

    /**
     * Állapotjelző.
     */
    private StatusBar statusBar;

    /**
     * Van-e haladó mód? Haladó mód az a mód amiban be lehet állítani extra
     * beállításokat az időbélyegzés során.
     */
    private final boolean expertModeAvailable = true;

    /**
     * eKAT módban fut az alkalmazás?
     */
    private boolean eKATMode;

    /**
     * Fut az alkalmazás ASiC nézegető módban?
     */
    private static boolean asicViewerMode = false;

    /**
     * ASiC fájl elérési útja.
     */
    private static String asicFile;

    /* (non-Javadoc)
     * @see javafx.application.Application#start(javafx.stage.Stage)
     */
    @Override
    public void start(Stage mainStage) {

        // Exactly one raw argument ending in ".asic" or ".asice" (case-sensitive) switches to
        // viewer mode; "a.asice" does, "a.ASIC" or two arguments do not. This is the same test
        // main uses, and it is the only case in which main launches with arguments.
        if (getParameters().getRaw().size() == 1 && (getParameters().getRaw().get(0).endsWith(".asic") || getParameters().getRaw().get(0).endsWith(".asice"))) {
            asicViewerMode = true;
            asicFile = getParameters().getRaw().get(0);
        }

        // Kept in a static field so getMainWindow and popups elsewhere can reach the main window;
        // it must be set before any dialog is positioned against it.
        stage = mainStage;
        stage.setTitle(VeltavoSystemPropertyProvider.getInstance().getApplicationTitle());
        stage.getIcons().add(new Image(this.getClass().getResourceAsStream(VeltavoSystemPropertyProvider.getInstance().getApplicationIcon())));

        // Closing the window saves the configuration exactly like the exit menu item; a save
        // failure is only logged and the exit still happens. Platform.exit ends the JavaFX
        // runtime, so every other open stage closes with it.
        stage.setOnCloseRequest(new EventHandler<WindowEvent>() {
            @Override
            public void handle(WindowEvent e) {
                try {
                    VeltavoPropertyProvider.getInstance().saveProperty();
                } catch (Exception e1) {
                    LOGGER.error("Nem sikerült lementeni a property fájlt!", e1);
                }
                LOGGER.debug("Alkalmazás kilép.");
                Platform.exit();
            }
        });

        // In viewer mode the root is the viewer pane alone, so menuBar, statusBar, selectPane and
        // modeItem stay null; showSelectPane, setProgress and the other pane methods assume the
        // full window and must not be used in this mode.
        if (asicViewerMode) {
            root = new ASiCViewerPane();
        } else {
            // In eKAT mode, every start overrides the saved configuration with expert mode off,
            // bundle mode off and simple timestamped mode on.
            eKATMode = VeltavoSystemPropertyProvider.getInstance().isEKATEnabled();
            if (eKATMode) {
                VeltavoPropertyProvider.getInstance().getConfiguration().setExpertMode(false);
                VeltavoPropertyProvider.getInstance().getConfiguration().setBundleMode(false);
                VeltavoPropertyProvider.getInstance().getConfiguration().setSimpleTimestampedMode(true);
            }

            root = new BorderPane();
            // Two menu bars sit side by side in an HBox; the file bar grows with Priority.ALWAYS
            // and pushes the help bar to the right edge.
            menuBar = new MenuBar();
            HelpUtils.setHelpId(menuBar, "VELTAVO.menu");
            helpBar = new MenuBar();

            fileMenu = new Menu(Messages.getValue("menu.file"));
            fileMenu.setId("fileMenu");
            helpMenu = new Menu(Messages.getValue("menu.help"));
            helpMenu.setId("helpMenu");

            menuBar.getMenus().addAll(fileMenu);
            helpBar.getMenus().addAll(helpMenu);
            menuPane = new HBox();
            menuPane.getChildren().addAll(menuBar, helpBar);

            HBox.setHgrow(menuBar, Priority.ALWAYS);

            // Every menu icon is loaded from the classpath and scaled to 25x25 pixels.
            Image modeIcon = new Image(this.getClass().getResourceAsStream("/images/change.png"));
            ImageView modeIV = new ImageView(modeIcon);
            modeIV.setFitHeight(25);
            modeIV.setFitWidth(25);
            // The mode item is created without text; its text is set after the stage is shown and
            // on each toggle, and it always names the mode a click would switch to.
            modeItem = new MenuItem();
            modeItem.setId("fileMenu_modeItem");
            modeItem.setGraphic(modeIV);

            modeItem.setOnAction(new EventHandler<ActionEvent>() {

                public void handle(ActionEvent e) {
                    // Toggles the stored expert flag. A password is asked for only when switching
                    // on, in eKAT mode, with the password requirement set; switching off never
                    // asks. For example, in eKAT mode with a wrong password, a warning appears and
                    // the configuration stays unchanged.
                    boolean newValue = !VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode();
                    boolean passwordRequired = VeltavoSystemPropertyProvider.getInstance().isPasswordRequiredForExpertMode();

                    if (eKATMode && newValue && passwordRequired) {
                        if (!EKATUtils.checkPassword()) {
                            FXPopupManager.showWarning("A megadott jelszó nem megfelelő!");
                            return;
                        }
                    }
                    // The status bar shows the mode now in effect, while the item shows the
                    // opposite one as the next target.
                    VeltavoPropertyProvider.getInstance().getConfiguration().setExpertMode(newValue);
                    if (newValue) {
                        statusBar.setRightText(Messages.getValue("mode.advanced"));
                        modeItem.setText(Messages.getValue("mode.simple"));
                    } else {
                        statusBar.setRightText(Messages.getValue("mode.simple"));
                        modeItem.setText(Messages.getValue("mode.advanced"));
                    }

                    // csak ha bizonyos megjelenítési módok vannak használatban:
                    if (root.getCenter() instanceof DetailsPane) {
                        // detPane holds the pane last created by showDetailsPane, and the
                        // instanceof check limits the update to when a details pane is actually
                        // the center.
                        detPane.setTableEditable(newValue);
                        detPane.reorganizeTable(newValue);
                    }

                    // updateMenu is rerun because, in eKAT mode, whether the ASiC item appears
                    // depends on expert mode.
                    selectPane.updateTimestampCheckbox();
                    updateMenu();
                }
            });

            Image settingsIcon = new Image(this.getClass().getResourceAsStream("/images/settings.png"));
            ImageView settingsIV = new ImageView(settingsIcon);
            settingsIV.setFitHeight(25);
            settingsIV.setFitWidth(25);
            settingsItem = new MenuItem(Messages.getValue("menuitem.settings"), settingsIV);
            settingsItem.setOnAction(new EventHandler<ActionEvent>() {

                public void handle(ActionEvent e) {
                    // No tab name is passed, so showTab is skipped. If help is open, it is
                    // reopened and focus is handed back to the settings stage just created.
                    VELTAVO.this.showSettingsStage(null);
                    if (helpStage != null && helpStage.isShowing()) {
                        helpStage.reOpen();
                        settingsStage.requestFocus();
                    }
                }
            });

            Image logIcon = new Image(this.getClass().getResourceAsStream("/images/log.png"));
            ImageView logIV = new ImageView(logIcon);
            logIV.setFitHeight(25);
            logIV.setFitWidth(25);

            logItem = new MenuItem(Messages.getValue("menuitem.log"), logIV);

            logItem.setOnAction(new EventHandler<ActionEvent>() {

                public void handle(ActionEvent e) {
                    try {
                        // The save dialog starts in the user's home directory and offers only a
                        // .zip filter.
                        FileChooser fileChooser = new FileChooser();
                        fileChooser.setTitle(Messages.getValue("logcollector.filechooser"));
                        fileChooser.setInitialDirectory(new File(System.getProperty("user.home")));
                        fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Zip fájlok (*.zip)", "*.zip"));
                        // The default name carries a timestamp down to the second, e.g.
                        // "VeltavoDump-2024-03-05-14-07-09.zip", so repeated dumps do not collide.
                        // A cancelled dialog returns null and does nothing.
                        fileChooser.setInitialFileName("VeltavoDump-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss").format(new Date()) + ".zip");
                        File dumpFile = fileChooser.showSaveDialog(getMainWindow());

                        if (dumpFile != null) {
                            // The debug dump is written to the chosen file. Any exception from the
                            // dialog or from the compressor is logged and shown as an error popup
                            // instead of escaping the handler.
                            DebugLogCollector.debugInfoCompressor(dumpFile);
                            String message = Messages.getValue("logcollector.success") + " [" + dumpFile.getAbsolutePath() + "]";
                            // A second line with the configured address is added only when
                            // LOG_COLLECTOR_EMAIL has a value, which MessageFormat fills into the
                            // localized template.
                            if (VeltavoSystemPropertyProvider.getInstance().getValue(VeltavoConfig.LOG_COLLECTOR_EMAIL) != null) {
                                message = message + "\n"
                                        + MessageFormat.format(Messages.getValue("logcollector.success.mail"), VeltavoSystemPropertyProvider.getInstance().getValue(VeltavoConfig.LOG_COLLECTOR_EMAIL));
                            }
                            FXPopupManager.showInfo(message);
                        }
                    } catch (Exception ex) {
                        LOGGER.error(Messages.getValue("logcollector.error"), ex);
                        FXPopupManager.showError(Messages.getValue("logcollector.error"));
                    }
                }
            });

            Image asicIcon = new Image(this.getClass().getResourceAsStream("/images/file.png"));
            ImageView asicIV = new ImageView(asicIcon);
            asicIV.setFitHeight(25);
            asicIV.setFitWidth(25);
            asicItem = new MenuItem(Messages.getValue("menuitem.asic"), asicIV);
            asicItem.setId("fileMenu_asicItem");
            asicItem.setOnAction(new EventHandler<ActionEvent>() {

                public void handle(ActionEvent e) {
                    // Each click creates a new application-modal stage with its own
                    // ASiCViewerPane, which blocks the main window until closed; this local stage
                    // hides the static main stage field inside the handler.
                    Stage stage = new Stage();
                    stage.setTitle(VeltavoSystemPropertyProvider.getInstance().getApplicationTitle());
                    stage.getIcons().add(new Image(VELTAVO.class.getResourceAsStream("/images/KEASZ.png")));
                    stage.initModality(Modality.APPLICATION_MODAL);

                    Scene asicScene = new Scene(new ASiCViewerPane(), MAIN_WIDTH, MAIN_HEIGHT);
                    // Here this.getClass() is the anonymous handler class, but the leading slash
                    // makes the path absolute, so the same stylesheet as the main scene is found.
                    asicScene.getStylesheets().add(this.getClass().getResource("/views/keaesz.css").toExternalForm());
                    stage.setScene(asicScene);
                    stage.setResizable(true);

                    // Rögzítsük az ablakot a fő ablakhoz ha lehet!
                    if (getMainWindow() != null) {
                        // Places the viewer at the main window's top-left corner and keeps it from
                        // shrinking below the normal 800x435 size.
                        stage.setX(getMainWindow().getX());
                        stage.setY(getMainWindow().getY());
                        stage.setMinWidth(MAIN_WIDTH);
                        stage.setMinHeight(MAIN_HEIGHT);
                    }

                    HelpUtils.installHelp(asicScene);
                    stage.show();
                }
            });

            Image exitIcon = new Image(this.getClass().getResourceAsStream("/images/exit.png"));
            ImageView exitIV = new ImageView(exitIcon);
            exitIV.setFitHeight(25);
            exitIV.setFitWidth(25);
            exitItem = new MenuItem(Messages.getValue("menuitem.exit"), exitIV);
            exitItem.setOnAction(new EventHandler<ActionEvent>() {

                public void handle(ActionEvent e) {
                    try {
                        // The same save-then-exit sequence as the close-request handler; the two
                        // need to be kept in step.
                        VeltavoPropertyProvider.getInstance().saveProperty();
                    } catch (Exception e1) {
                        LOGGER.error("Nem sikerült lementeni a property fájlt!", e1);
                    }
                    LOGGER.debug("Alkalmazás kilép.");
                    Platform.exit();
                }
            });

            Image helpIcon = new Image(this.getClass().getResourceAsStream("/images/help.png"));
            ImageView helpIV = new ImageView(helpIcon);
            helpIV.setFitHeight(25);
            helpIV.setFitWidth(25);
            helpItem = new MenuItem(Messages.getValue("menuitem.help"), helpIV);
            helpItem.setOnAction(new EventHandler<ActionEvent>() {

                public void handle(ActionEvent e) {
                    // Each click creates a new HelpStage, and the static field points at the
                    // newest one, which the settings handler checks.
                    helpStage = new HelpStage();
                    helpStage.show();
                }
            });

            Image aboutBoxIcon = new Image(this.getClass().getResourceAsStream("/images/about.png"));
            ImageView aboutBoxIV = new ImageView(aboutBoxIcon);
            aboutBoxIV.setFitHeight(25);
            aboutBoxIV.setFitWidth(25);
            aboutBoxMenuItem = new MenuItem(Messages.getValue("menuitem.aboutbox"), aboutBoxIV);
            aboutBoxMenuItem.setOnAction(new EventHandler<ActionEvent>() {

                public void handle(ActionEvent e) {
                    AboutDialog aboutDialog = new AboutDialog();
                    // showAndWait blocks this handler until the about dialog is closed.
                    aboutDialog.showAndWait();
                }
            });

            Image updateIcon = new Image(this.getClass().getResourceAsStream("/images/update.png"));
            ImageView updateImageView = new ImageView(updateIcon);
            updateImageView.setFitHeight(25);
            updateImageView.setFitWidth(25);
            updateMenuItem = new MenuItem(Messages.getValue("menuitem.update"), updateImageView);
            updateMenuItem.setOnAction(new EventHandler<ActionEvent>() {

                public void handle(ActionEvent t) {
                    Stage updateDialog = new UpdateDialog();
                    // The update dialog is modal to the whole application but is shown without
                    // waiting.
                    updateDialog.initModality(Modality.APPLICATION_MODAL);
                    updateDialog.show();
                }
            });

            // Must run after every menu item above exists, because it adds them; it reads the eKAT
            // flag and the current expert mode.
            updateMenu();

            // állapotjelző
            statusBar = new StatusBar(20);
            // Csak ha kell megjelenitjük a verziót:
            if (VeltavoSystemPropertyProvider.getInstance().isShowVersion()) {
                // The version goes on the left only when enabled; the right side is kept for the
                // mode text.
                statusBar.setLeftText("v " + VeltavoSystemPropertyProvider.getInstance().getApplicationVersion());
            }

            // Created before the layout is assembled because start later calls
            // updateTimestampCheckbox on it.
            selectPane = new SelectPane(this);

            // Menus on top and status bar at the bottom stay fixed, while the show* methods
            // replace only the center.
            root.setTop(menuPane);

            root.setBottom(statusBar);

            root.setCenter(selectPane);
        }

        // The scene size also sets the stage's minimum size further below.
        scene = new Scene(root, MAIN_WIDTH, MAIN_HEIGHT);
        // The root is sized 800x435 (MAIN_WIDTH x MAIN_HEIGHT), and the same stylesheet is used by
        // the ASiC dialog.
        scene.getStylesheets().add(VELTAVO.class.getResource("/views/keaesz.css").toExternalForm());

        HelpUtils.installHelp(scene);

        stage.setScene(scene);
        stage.show();
        // The minimum size is read after show, once the stage has its real size including window
        // decorations, so the window cannot shrink below its first size.
        stage.setMinWidth(stage.getWidth());
        stage.setMinHeight(stage.getHeight());

        // A Stage megjelenítése után fusson le:
        if (asicViewerMode) {
            // runLater defers loading until after the stage is on screen; a missing or absent file
            // leaves the viewer empty without a message.
            Platform.runLater(new Runnable() {

                @Override
                public void run() {
                    if (asicFile != null && new File(asicFile).exists()) {
                        ((ASiCViewerPane) root).loadFile(new File(asicFile));
                    }
                }
            });
        } else {
            // Brings the UI in line with the saved expert mode, using the same text rule as the
            // toggle handler: the status bar shows the current mode and the item shows the other
            // one.
            selectPane.updateTimestampCheckbox();
            statusBar.setRightText(VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode()
                    ? Messages.getValue("mode.advanced") : Messages.getValue("mode.simple"));
            modeItem.setText(VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode()
                    ? Messages.getValue("mode.simple") : Messages.getValue("mode.advanced"));

            // Both configuration checks receive this instance; afterwards a warning is shown over
            // the main window only if ConfigurationUtils holds a non-null load error message.
            ConfigurationUtils.checkForSelectedCert(VELTAVO.this);
            ConfigurationUtils.checkFilePaths(VELTAVO.this);

            if (ConfigurationUtils.getLoadErrorMessage() != null) {
                FXPopupManager.showWarning(ConfigurationUtils.getLoadErrorMessage(), getMainWindow());
            }
        }
    }

    /**
     * Java metódus.
     *
     * @param args
     *            a command line argumentumok.
     */
    public static void main(String[] args) {

        // Logs the version before anything else, so even command-line runs record it.
        LOGGER.info("Starting VELTAVO application. [" + VeltavoSystemPropertyProvider.getInstance().getApplicationVersion() + "]");

        if (LOGGER.isDebugEnabled()) {
            // The environment dump is collected only when debug logging is on.
            EnvironmentInfo.dumpEnvironmentInfo();
        }
        if (OperatingSystemUtils.isWindows()) {
            try {
                // On Windows, the jni4net bridge is set up and the DLL is loaded from a path
                // relative to the working directory. Any failure is only logged, and the program
                // continues without certificates accessed through MSCAPI.
                Bridge.init();
                Bridge.LoadAndRegisterAssemblyFrom(new File("work/VELTAVO.j4n.dll"));
            } catch (Exception e) {
                LOGGER.warn("VELTAVO DLL betöltése nem sikerült. Az alkalmazás az MSCAPI-n keresztül használt tanusítványokkal nem fog működni.");
            }
        }

        // No arguments starts the GUI. One ".asic"/".asice" argument starts the GUI in viewer
        // mode, and start repeats this test. Anything else, such as "doc.pdf" or two file names,
        // goes to CLIProcessor and JavaFX is never launched.
        if (args.length > 0) {
            if (args.length == 1 && (args[0].endsWith(".asic") || args[0].endsWith(".asice"))) {
                launch(args);
            } else {
                CLIProcessor parser = new CLIProcessor();
                parser.parseCLIArguments(args);
            }
        } else {
            // Nincsenek paraméterek (GUI mód):
            launch(args);
        }
    }

    /**
     * WARNING üzenet megjelenítése.
     *
     * @param messagekey
     *            a kulcs az üzenethez.
     */
    public void showWarningByKey(String messagekey) {
        // Resolves the key through Messages and shows the popup owned by the main scene's window;
        // scene is only set in start.
        FXPopupManager.showWarning(Messages.getValue(messagekey), scene.getWindow());
    }

    /**
     * INFO üzenet megjelenítése.
     *
     * @param messagekey
     *            a kulcs az üzenethez.
     */
    public void showInfoByKey(String messagekey) {
        FXPopupManager.showInfo(Messages.getValue(messagekey), scene.getWindow());
    }

    /**
     * ERROR üzenet megjelenítése.
     *
     * @param messagekey
     *            a kulcs az üzenethez.
     */
    public void showErrorByKey(String messagekey) {
        FXPopupManager.showError(Messages.getValue(messagekey), scene.getWindow());
    }

    /**
     * Kiválasztó panel megjelenítése.
     */
    public void showSelectPane() {
        // Restores the normal 800x435 stage size along with the select pane and makes the settings
        // item visible again.
        root.setCenter(selectPane);
        stage.setHeight(MAIN_HEIGHT);
        stage.setWidth(MAIN_WIDTH);
        setSettingsMenuItemVisible(true);

        // újraolvassuk az eKAT mappát:
        if (eKATMode) {
            // In eKAT mode the eKAT directory is reread each time the select pane returns, so its
            // contents stay current.
            selectPane.updateEKATDir();
        }
    }

    /**
     * Adatok megjelenítése ellenörzés nélkül.
     * 
     * @param file
     *            a fájl.
     * @param extendMode
     * 			  Kibővített mód érvénybe léptetése.
     */
    public void showDetailsPane(File file, boolean extendMode) {
        // Extended mode, or bundle mode being off, gives a SimpleDetailsPane; only bundle mode on
        // with extendMode false gives a BundledDetailsPane. The pane is kept in detPane so the
        // mode toggle can update its table.
        if (extendMode || !VeltavoPropertyProvider.getInstance().getConfiguration().isBundleMode()) {
            detPane = new SimpleDetailsPane(this, file, extendMode);
        } else {
            detPane = new BundledDetailsPane(this, file);
        }
        // Settings stay hidden while details are shown; the stage size is left unchanged here.
        setSettingsMenuItemVisible(false);
        root.setCenter(detPane);

    }

    /**
     * Eredmények megjelenitése.
     *
     * @param html
     *            XSLTRANSFORM eredménye.
     */
    public void showResultPane(String html) {
        // Each call builds a new result pane from the transformed HTML, and settings become
        // available again.
        resultPane = new CheckingResultPane(this, html);
        root.setCenter(resultPane);
        setSettingsMenuItemVisible(true);
    }

    /**
     * Eredmények megjelenitése.
     *
     * @param resultList
     *            ValidationResultWrapper objektum lista.
     */
    public void showResultPane(List<ValidationResultWrapper> resultList) {
        // Same as the HTML overload, but the pane is built from the list of validation results.
        resultPane = new CheckingResultPane(this, resultList);
        root.setCenter(resultPane);
        setSettingsMenuItemVisible(true);
    }

    /**
     * Progressbar állítása.
     *
     * @param progress
     *            progressbar értéke.
     * @param visible
     *            látható-e a progressbar.
     */
    public void setProgress(double progress, boolean visible) {
        // Pure delegation; note that StatusBar takes visibility first and the value second, the
        // reverse of this method's order.
        statusBar.setProgressBar(visible, progress);
    }

    /**
     * Beállítások Stage megjelenítése.
     *
     * @param tabName
     *            melyik tabot jelenitsük meg - opcionális.
     */
    public void showSettingsStage(String tabName) {
        // A new modal settings stage is created on each call, and the static field points at the
        // newest one. showTab runs only for a non-null name, before the stage is shown.
        settingsStage = new SettingsStage(this);
        settingsStage.initModality(Modality.APPLICATION_MODAL);
        if (tabName != null) {
            settingsStage.showTab(tabName);
        }
        settingsStage.show();
    }

    /**
     * Beállítások menü elem állítása.
     *
     * @param visible
     *            megjelenek-e?
     */
    private void setSettingsMenuItemVisible(boolean visible) {
        // The item is hidden, not removed, so updateMenu can keep adding the same object, which
        // keeps its visible flag.
        settingsItem.setVisible(visible);
    }

    /**
     * Menü tartalmának összeállitása lehetőség szerint.
     */
    private void updateMenu() {
        // Both menus are cleared and rebuilt in a fixed order from the existing item objects. The
        // ASiC item appears only outside eKAT mode or in expert mode; for example, in eKAT mode
        // with expert off the file menu holds only mode, settings and exit.
        fileMenu.getItems().clear();

        fileMenu.getItems().add(modeItem);
        fileMenu.getItems().add(settingsItem);
        if (!eKATMode || VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode()) {
            fileMenu.getItems().addAll(asicItem);
        }
        fileMenu.getItems().add(exitItem);

        helpMenu.getItems().clear();
        helpMenu.getItems().add(helpItem);
        helpMenu.getItems().add(aboutBoxMenuItem);
        helpMenu.getItems().add(updateMenuItem);
        if (VeltavoSystemPropertyProvider.getInstance().isLogCollectorEnabled()) {
            // The log item is listed only when the collector is enabled, and it stays disabled
            // unless a logger is at debug level.
            helpMenu.getItems().add(logItem);
            logItem.setDisable(!DebugLogCollector.hasDebugLevelLoggerEnabled());
        }
    }

    /**
     * JavaFX Stage visszaadása.
     *
     * @return a fő Stage példány.
     */
    public static Window getMainWindow() {
        // Returns the static main stage; it is null until start has run, so it is also null on the
        // command-line path.
        return stage;
    }
}
