/*
 * Builds a JavaFX Dialog that asks for the password of the named file and yields the typed text,
 * or null when the user does not confirm with OK. The constructor assembles the content grid, a
 * custom header with a title and an icon, and the OK and cancel buttons. Positioning and focus are
 * deferred with runLater until the dialog is laid out. The caller shows the dialog and reads the
 * converted result.
 */
package hu.zensafen.keaesz.standalone.view.popup;

import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.msg.Messages;

import java.text.MessageFormat;

import javafx.application.Platform;
import javafx.geometry.Pos;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.StageStyle;
import javafx.stage.Window;

public class PasswordInputDialog extends Dialog<String> {

    private final GridPane grid;
    private final Label fileLabel;

    private final Label passwordLabel;

    private final PasswordField passwordField;

    private Label titleLabel;

    private HBox titlePane;

    public PasswordInputDialog(String filename) {

        final DialogPane dialogPane = getDialogPane();

        // Create the password input field
        passwordField = new PasswordField();
        passwordField.setMaxWidth(Double.MAX_VALUE);
        GridPane.setHgrow(passwordField, Priority.ALWAYS);
        GridPane.setFillWidth(passwordField, true);

        passwordLabel = new Label(Messages.getValue("settings.add.passwd"));
        passwordLabel.setPrefWidth(Region.USE_COMPUTED_SIZE);

        // The file name is inserted into the localized message pattern by MessageFormat.
        fileLabel = new Label(MessageFormat.format(Messages.getValue("settings.passwd.message"), filename));

        // Create the password table layout
        grid = new GridPane();
        grid.setHgap(10);
        grid.setMaxWidth(Double.MAX_VALUE);
        grid.setAlignment(Pos.CENTER_LEFT);
        grid.setVgap(10);

        grid.add(fileLabel, 0, 0);
        grid.add(passwordField, 0, 1);

        dialogPane.setContent(grid);

        // Create title pane
        titlePane = new HBox(10);
        titlePane.setAlignment(Pos.CENTER_RIGHT);
        titlePane.setPrefHeight(70);

        final ImageView imageView = new ImageView();
        imageView.setFitWidth(40);
        imageView.setFitHeight(40);

        // The icon is loaded from the classpath under "/images".
        final Image confirmIcon = new Image(this.getClass().getResourceAsStream("/images/confirm.png"));
        imageView.setImage(confirmIcon);

        // The custom header replaces the dialog's default header area, and the title label and
        // icon are added to it below.
        dialogPane.setHeader(titlePane);

        titleLabel = new Label(Messages.getValue("settings.passwd.title"));
        HBox titleMessagePanel = new HBox();
        titleMessagePanel.setAlignment(Pos.CENTER_LEFT);
        titleMessagePanel.getChildren().add(titleLabel);
        HBox.setHgrow(titleMessagePanel, Priority.ALWAYS);

        titlePane.getChildren().addAll(titleMessagePanel, imageView);

        // Dialog styling
        initStyle(StageStyle.UNDECORATED);

        // A custom cancel button with CANCEL_CLOSE data, which the result converter maps to null.
        final ButtonType cancelButtonType = new ButtonType("Mégsem", ButtonBar.ButtonData.CANCEL_CLOSE);
        dialogPane.getButtonTypes().addAll(ButtonType.OK, cancelButtonType);

        final ButtonBar buttonBar = (ButtonBar) getDialogPane().lookup(".button-bar");

        // Set minimum width
        dialogPane.setMinWidth(350);

        //   Center the dialog on its owner and send focus
        //   to the password field as soon as it is showing.
        Platform.runLater(() -> {

            // The settings window is the owner while it is open; otherwise the main window is
            // used.
            final Window owner = (VELTAVO.settingsStage != null && VELTAVO.settingsStage.isShowing()) ? VELTAVO.settingsStage
                    : VELTAVO.getMainWindow();

            //  Dialog Popup positioning to display center
            setX((owner.getScene().getWindow().getX())
                    + (owner.getScene().getWindow().getWidth() / 2F)
                    - (getWidth() / 2F));

            setY((owner.getScene().getWindow().getY())
                    + (owner.getScene().getWindow().getHeight() / 2F)
                    - (getHeight() / 2F));

            passwordField.requestFocus();
        });

        // Convert the result
        setResultConverter((ButtonType dialogButton) -> {

            // A null button type, as when the dialog closes without a button, is treated as not
            // confirmed.
            final ButtonBar.ButtonData data = dialogButton == null ? null : dialogButton.getButtonData();
            // Only OK_DONE returns the text, so cancelling gives null, which stays distinct from
            // an empty password "".
            return data == ButtonBar.ButtonData.OK_DONE ? passwordField.getText() : null;

        });

    }

}
