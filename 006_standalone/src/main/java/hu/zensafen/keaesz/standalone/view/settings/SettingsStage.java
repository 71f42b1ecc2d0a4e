/*
 * Builds the settings window around a tab pane, with a status bar at the bottom, sized and placed
 * according to the expert-mode flag read from the configuration. Each constructor runs init first,
 * and init creates the tab pane, so tab selection can only follow it. When the window is hidden
 * and EKAT is enabled, the application is told to show its select pane again.
 */
package hu.zensafen.keaesz.standalone.view.settings;

import hu.zensafen.common.javafx.StatusBar;
import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;

import javafx.event.EventHandler;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.layout.BorderPane;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Main container of the tabs of the settings menu. Contains the navigation bar and the statusbar.
 */
public class SettingsStage extends Stage {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsStage.class);

    private VELTAVO app;

    private Scene scene;

    private BorderPane root;

    private StatusBar statusBar;

    private SettingsTabPane settingsTabPane;

    /**
     * This determines, which settings can be seen and altered through the UI. Read from the configuration.
     */
    private boolean expertMode;

    public SettingsStage(VELTAVO app) {
        this.app = app;
        init();
    }

    /**
     * init must run before selectTab, because the tab pane does not exist until init creates it.
     */
    public SettingsStage(VELTAVO app, String tabName) {
        this.app = app;
        init();
        settingsTabPane.selectTab(tabName);
    }

    private void init() {
        setTitle(VeltavoSystemPropertyProvider.getInstance().getApplicationTitle());
        getIcons().add(new Image(getClass().getResource(VeltavoSystemPropertyProvider.getInstance().getApplicationIcon()).toExternalForm()));
        // Read once here; a later change in the configuration does not resize this window or
        // rebuild its tabs.
        expertMode = VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode();
        root = new BorderPane();
        statusBar = new StatusBar(20);
        statusBar.setRightText(Messages.getValue("settings.title"));
        settingsTabPane = new SettingsTabPane(expertMode);
        root.setBottom(statusBar);
        root.setCenter(settingsTabPane);

        if (expertMode) {
            scene = new Scene(root, 900, 435);
            // The offsets net to X minus 50 and the same Y, so a main window at 100, 80 places
            // this window at 50, 80.
            setX(VELTAVO.getMainWindow().getX() + 400d - 450d);
            setY(VELTAVO.getMainWindow().getY() + 217d - 217d);
        } else {
            // Outside expert mode the window is 100 pixels narrower and opens exactly at the main
            // window's corner.
            scene = new Scene(root, 800, 435);
            setX(VELTAVO.getMainWindow().getX());
            setY(VELTAVO.getMainWindow().getY());
        }
        scene.getStylesheets().add(getClass().getResource("/views/keaesz.css").toExternalForm());
        setScene(scene);
        setResizable(false);
        // WINDOW_HIDDEN fires however the window goes away, including the hide call made by
        // SettingsTab's close button.
        addEventHandler(WindowEvent.WINDOW_HIDDEN, new EventHandler<WindowEvent>() {

            @Override
            public void handle(WindowEvent window) {
                if (VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()) {
                    app.showSelectPane();
                }
            }
        });

        HelpUtils.installHelp(scene);
    }

    public void showTab(String tabName) {
        settingsTabPane.selectTab(tabName);
    }
}
