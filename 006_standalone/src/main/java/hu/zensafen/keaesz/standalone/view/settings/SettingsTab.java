/*
 * Wraps one settings pane in a tab, with Save and Close buttons below it. setContentPane must
 * supply the pane before either button or wereChangesMade is used, since all three go through it.
 * Save asks the pane to apply its values and, only when the pane accepts, writes the property file
 * and shows a notification or a warning. Close checks every settings tab in the same tab pane for
 * unsaved changes and asks before hiding the window.
 */
package hu.zensafen.keaesz.standalone.view.settings;

import hu.zensafen.common.javafx.popup.FXMessagePopup;
import hu.zensafen.common.javafx.popup.FXPopup;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Tab;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tabs for logical groups of settings. Contains the action and cancel buttons for the settings.
 */
public class SettingsTab extends Tab {

    private static final Logger LOGGER = LoggerFactory.getLogger(SettingsTab.class);

    private BorderPane root;

    private SettingsPane content;

    private final String title;

    private HBox buttonsPane;

    private Button saveButton;

    private Button closeButton;

    public SettingsTab(String title) {
        this.title = title;
        init();
    }

    private void init() {
        setText(title);
        root = new BorderPane();
        buttonsPane = new HBox();
        buttonsPane.setAlignment(Pos.CENTER_RIGHT);
        buttonsPane.setSpacing(8);
        buttonsPane.getStyleClass().add("buttonspane");
        saveButton = new Button(Messages.getValue("settings.button.save"));
        saveButton.getStyleClass().add("bluebutton");

        saveButton.setPrefSize(200, 50);
        saveButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                // A false result from the pane skips writing the file, and this handler shows
                // nothing.
                if (content.save()) {
                    try {
                        VeltavoPropertyProvider.getInstance().saveProperty();
                        FXPopupManager.showSaveNotification(Messages.getValue("settings.alert.saveok") + ": " + title, root.getScene().getWindow());
                    } catch (Exception e1) {
                        LOGGER.error("Nem sikerült lementeni a property fájlt!", e1);
                        FXPopupManager.showWarning(Messages.getValue("settings.alert.ioerror"), root.getScene().getWindow());
                    }
                }
            }
        });

        closeButton = new Button(Messages.getValue("settings.button.close"));
        closeButton.getStyleClass().add("bluebutton");

        closeButton.setPrefSize(200, 50);
        closeButton.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                closeSettings();
            }
        });

        buttonsPane.getChildren().addAll(saveButton, closeButton);
        root.setBottom(buttonsPane);
        setContent(root);
    }

    /**
     * Replaces the default save handler entirely, so the pane save and property write above no
     * longer run.
     */
    public void setSaveListener(EventHandler<ActionEvent> listener) {
        saveButton.setOnAction(listener);
    }

    private void closeSettings() {
        boolean wereChangesMade = false;
        String message = Messages.getValue("settings.alert.notsaved") + "\n";
        // Checks all tabs of the pane, this one included, and appends each changed tab's title on
        // its own line; for example, the notice, a blank line, then General.
        for (Tab tab : getTabPane().getTabs()) {
            if (tab instanceof SettingsTab && ((SettingsTab) tab).wereChangesMade()) {
                wereChangesMade = true;
                message += "\n" + tab.getText();
            }
        }
        if (wereChangesMade) {
            FXPopup popup = new FXMessagePopup(FXPopup.AlertType.WARNING, Messages.getValue("settings.profile.label.alert"), message, root.getScene()
                    .getWindow(), FXPopup.AlertButtonSet.YES_NO);
            popup.showAndWait();
            // Only YES hides the window; any other answer leaves it open with the edits intact.
            if (popup.getResult().equals(FXPopup.AlertResult.YES)) {
                getTabPane().getScene().getWindow().hide();
            }
        } else {
            getTabPane().getScene().getWindow().hide();
        }
    }

    /**
     * Also places the pane in the centre of the tab, above the buttons.
     */
    public void setContentPane(SettingsPane pane) {
        this.content = pane;
        root.setCenter(pane);
    }

    public boolean wereChangesMade() {
        return content.wereChangesMade();
    }
}
