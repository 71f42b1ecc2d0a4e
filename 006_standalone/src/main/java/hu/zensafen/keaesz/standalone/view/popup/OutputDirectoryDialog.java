/*
 * Shows a modal popup that asks for an output directory and, when allowed, whether to remember it,
 * then returns both answers as one string. call builds the content and button panes, which store
 * their controls in fields. It then blocks in showAndWait until the OK handler hides the window,
 * and reads those fields afterwards. The directory field is read-only, so it is filled only
 * through the directory chooser. The remember answer is encoded by appending REMEMBER_POSTFIX to
 * the path.
 */
package hu.zensafen.keaesz.standalone.view.popup;

import hu.zensafen.common.javafx.popup.FXCustomPopup;
import hu.zensafen.common.javafx.popup.FXPopup;
import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;

import java.io.File;
import java.util.concurrent.Callable;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.DirectoryChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutputDirectoryDialog implements Callable<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(OutputDirectoryDialog.class);

    /**
     * Suffix appended to the returned path when "remember" is selected, so a caller must strip it
     * to get the directory: "/out" becomes "/out__REMEMBER".
     */
    public static final String REMEMBER_POSTFIX = "__REMEMBER";

    /**
     * Popup's width.
     */
    private static final int WIDTH = 450;

    // General elements

    private GridPane contentPane;

    private Label messageLabel;

    // Drop location elements

    private TextField dirTextField;

    // Remember location radio buttons

    private ToggleGroup group;

    private RadioButton radioYes;

    private RadioButton radioNo;

    // Buttons

    private Button browseButton;

    // Bottom buttons

    private HBox buttonsPane;

    private Button okButton;

    /**
     * When false, both radio buttons are disabled and the preselected "no" stays, so the result
     * never carries REMEMBER_POSTFIX.
     */
    private final boolean canRemember;

    public OutputDirectoryDialog(boolean canRemember) {
        this.canRemember = canRemember;
    }

    @Override
    public String call() throws Exception {

        // createContentPane must run before the result is read, because it creates dirTextField
        // and radioYes, which call uses after the popup closes.
        final FXPopup popup = new FXCustomPopup(FXPopup.AlertType.CONFIRM, Messages.getValue("outputdirectory.title"), createContentPane());
        popup.setButtonPane(createButtonsPane());
        popup.setOwner(VELTAVO.getMainWindow());
        popup.setPopupWidth(WIDTH);
        // Blocks until the popup window is hidden; the OK handler hides it only once a directory
        // has been chosen.
        popup.showAndWait();

        // Example: a chosen "/out" with "remember" selected gives "/out__REMEMBER"; with "no" it
        // gives just "/out".
        return dirTextField.getText() + (radioYes.isSelected() ? REMEMBER_POSTFIX : "");
    }

    /**
     * Creates the content layout.
     * 
     * @return the content layout
     */
    private Pane createContentPane() {
        // Creating content container
        contentPane = new GridPane();
        contentPane.setHgap(10);
        contentPane.setVgap(10);

        // General elements

        messageLabel = new Label(Messages.getValue("outputdirectory.message"));

        // Remember location radio buttons

        group = new ToggleGroup();

        radioYes = new RadioButton(Messages.getValue("outputdirectory.remember.yes"));
        radioYes.setToggleGroup(group);
        radioYes.setDisable(!canRemember);

        radioNo = new RadioButton(Messages.getValue("outputdirectory.remember.no"));
        radioNo.setToggleGroup(group);
        radioNo.setDisable(!canRemember);
        // "No" is the default, so remembering the location needs an explicit choice by the user.
        radioNo.setSelected(true);

        // Drop location elements

        Label dirLabel = new Label(Messages.getValue("outputdirectory.label.dir"));

        dirTextField = FXUtils.getHelpCompatibleTextField();
        dirTextField.setPromptText(Messages.getValue("outputdirectory.prompt.dir"));
        dirTextField.setMinWidth(250);
        // Read-only, so the path can only come from the directory chooser and is always an
        // absolute path or empty.
        dirTextField.setEditable(false);

        // Creating filechooser to on browse button click

        final DirectoryChooser fileChooser = new DirectoryChooser();
        fileChooser.setTitle(Messages.getValue("outputdirectory.chooser"));

        // Buttons

        browseButton = new Button(Messages.getValue("outputdirectory.browse"));
        browseButton.setPrefWidth(80);
        browseButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // showDialog blocks until the user picks a directory, and returns null when the
                // chooser is cancelled.
                final File selectedFile = fileChooser.showDialog(dirTextField.getScene().getWindow());

                // A cancelled chooser or a missing directory clears the field, and the OK button
                // will then refuse to close the popup.
                if (selectedFile != null && selectedFile.exists()) {
                    dirTextField.setText(selectedFile.getAbsolutePath());
                } else {
                    dirTextField.setText("");
                }
            }
        });

        // Adding items into layout

        contentPane.add(messageLabel, 0, 0, 3, 1);

        contentPane.add(dirLabel, 0, 1);
        contentPane.add(dirTextField, 1, 1);
        contentPane.add(browseButton, 2, 1);

        contentPane.add(radioYes, 0, 2, 2, 1);
        contentPane.add(radioNo, 0, 3, 2, 1);

        // Ordering and styling
        contentPane.setAlignment(Pos.BASELINE_LEFT);

        return contentPane;
    }

    /**
     * Creates the button part of the popup.
     * 
     * @return the buttons' layout
     */
    private Pane createButtonsPane() {
        buttonsPane = new HBox(10);
        buttonsPane.setAlignment(Pos.CENTER_RIGHT);
        buttonsPane.setPadding(FXPopup.DEFAULT_BUTTON_PADDING);

        //Create ok button
        okButton = new Button(Messages.getValue("outputdirectory.ok"));
        okButton.setPrefWidth(75);
        okButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // A directory must be chosen before closing
                if (dirTextField.getText().isEmpty()) {
                    // The warning is owned by the popup window, which stays open so the user can
                    // still choose a directory.
                    FXPopupManager.showWarning(Messages.getValue("alert.warning.outputdirectory.nodir"),
                            okButton.getScene().getWindow());
                } else {
                    // Hiding the window ends showAndWait in call, which then builds the result.
                    okButton.getScene().getWindow().hide();
                }
            }
        });

        buttonsPane.getChildren().add(okButton);

        return buttonsPane;
    }
}
