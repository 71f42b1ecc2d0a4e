/*
 * Asks whether the existing file at path should be overwritten, or lets the user pick another
 * directory and file name, and returns either OVERWRITE_RESULT or the new full path. The content
 * pane splits path into a directory and a base name and fills the fields with them. A toggle
 * listener enables browsing and name editing only while "no" is selected, and a browse pick or a
 * name edit switches the choice to "no". call blocks until the OK handler hides the window, then
 * reads the radio buttons and fields and adds the original extension back.
 */
package hu.zensafen.keaesz.standalone.view.popup;

import hu.zensafen.common.javafx.popup.FXCustomPopup;
import hu.zensafen.common.javafx.popup.FXPopup;
import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;

import java.io.File;
import java.util.concurrent.Callable;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.stage.DirectoryChooser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OverwriteDialog implements Callable<String> {

    private static final Logger LOGGER = LoggerFactory.getLogger(OverwriteDialog.class);

    /**
     * Returned as is instead of a path when the user keeps the overwrite choice.
     */
    public static final String OVERWRITE_RESULT = "OVERWRITE";

    /**
     * Popup's width.
     */
    private static final int WIDTH = 450;

    // General elements

    private GridPane contentPane;

    private HBox buttonsPane;

    private Label messageLabel;

    // Alternative location elements

    private TextField dirTextField;

    private TextField filenameTextField;

    // Overwrite choice radio buttons

    private ToggleGroup group;

    private RadioButton radioYes;

    private RadioButton radioNo;

    // Buttons

    private Button browseButton;

    /**
     * Full path of the existing file. It must contain File.separator, since the directory is cut
     * at its last occurrence and substring(0, -1) would throw when there is none.
     */
    private final String path;

    private Button okButton;

    public OverwriteDialog(String path) {
        this.path = path;
    }

    @Override
    public String call() throws Exception {

        // createContentPane must run before the result is read, since it creates the radio buttons
        // and text fields that call uses.
        final FXPopup popup = new FXCustomPopup(FXPopup.AlertType.CONFIRM, Messages.getValue("overwrite.title"), createContentPane());
        popup.setButtonPane(createButtonsPane());
        popup.setOwner(VELTAVO.getMainWindow());
        popup.setPopupWidth(WIDTH);
        popup.showAndWait();

        // The alternative path is rebuilt from directory, name and the original extension. For
        // example, path "/data/in/report.pdf", dir "/data/in" and name "report2" give
        // "/data/in/report2.pdf". A dot only at the start of the file name, or only in the
        // directory, adds no extension.
        return radioYes.isSelected()
                ? OVERWRITE_RESULT
                : (dirTextField.getText() + File.separator + filenameTextField.getText()
                        + (path.lastIndexOf(".") > path.lastIndexOf(File.separator) + 1 ? path.substring(path.lastIndexOf(".")) : ""));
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

        messageLabel = new Label(Messages.getValue("overwrite.message"));

        // Overwrite choice radio buttons

        group = new ToggleGroup();

        radioYes = new RadioButton(Messages.getValue("overwrite.yes"));
        radioYes.setToggleGroup(group);
        // Overwrite is preselected, so OK closes at once unless the user changes the choice.
        radioYes.setSelected(true);

        radioNo = new RadioButton(Messages.getValue("overwrite.no"));
        radioNo.setToggleGroup(group);

        // Keeps the alternative-location controls usable only while "no" is selected. The listener
        // also fires on the programmatic selections made by the browse handler and the filename
        // listener.
        group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
            @Override
            public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
                if (radioNo.isSelected()) {
                    browseButton.setDisable(false);
                    filenameTextField.setEditable(true);
                } else {
                    browseButton.setDisable(true);
                    filenameTextField.setEditable(false);
                }
            }
        });

        // Alternative location elements

        Label dirLabel = new Label(Messages.getValue("overwrite.label.dir"));

        dirTextField = FXUtils.getHelpCompatibleTextField();
        // Example: "/data/in/report.pdf" shows "/data/in" here.
        dirTextField.setText(path.substring(0, path.lastIndexOf(File.separator)));
        dirTextField.setPromptText(Messages.getValue("overwrite.prompt.dir"));
        HelpUtils.setHelpId(dirTextField, HelpKeys.getValue("OverwriteDialog.dirTextField"));
        dirTextField.setMinWidth(250);
        dirTextField.setEditable(false);

        // Creating filechooser to on browse button click

        final DirectoryChooser fileChooser = new DirectoryChooser();
        fileChooser.setTitle(Messages.getValue("overwrite.chooser"));

        // Buttons

        browseButton = new Button(Messages.getValue("overwrite.browse"));
        browseButton.setPrefWidth(80);
        // Starts disabled to match the preselected overwrite option; the toggle listener enables
        // it.
        browseButton.setDisable(true);
        browseButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                final File selectedFile = fileChooser.showDialog(browseButton.getScene().getWindow());

                if (selectedFile != null && selectedFile.exists()) {
                    dirTextField.setText(selectedFile.getAbsolutePath());
                    // Choosing a directory switches the choice to "no", so the new location is the
                    // one returned.
                    radioNo.setSelected(true);
                } else if (selectedFile != null) {
                    // A cancelled chooser (null) keeps the directory shown before.
                    dirTextField.setText("");
                }
            }
        });

        // Filename element

        Label filenameLabel = new Label(Messages.getValue("overwrite.label.filename"));

        filenameTextField = FXUtils.getHelpCompatibleTextField();
        // The extension is split off only when the last dot comes after the first character of the
        // name: "/data/in/report.pdf" shows "report", while "/data/in/.config" shows ".config"
        // whole. This test matches the one in call, so the extension removed here is the one added
        // back there.
        if (path.lastIndexOf(".") > path.lastIndexOf(File.separator) + 1) {
            filenameTextField.setText(path.substring(path.lastIndexOf(File.separator) + 1, path.lastIndexOf(".")));
        } else {
            filenameTextField.setText(path.substring(path.lastIndexOf(File.separator) + 1));

        }
        filenameTextField.setPromptText(Messages.getValue("overwrite.prompt.filename"));
        HelpUtils.setHelpId(filenameTextField, HelpKeys.getValue("OverwriteDialog.filenameTextField"));
        filenameTextField.setMinWidth(250);
        // Read-only until "no" is selected; the toggle listener switches this.
        filenameTextField.setEditable(false);
        // Added after the initial setText, so filling the field does not flip the choice to "no";
        // only later edits do.
        filenameTextField.textProperty().addListener(new ChangeListener<String>() {
            @Override
            public void changed(ObservableValue<? extends String> observable, String oldValue, String newValue) {
                radioNo.setSelected(true);
            }
        });

        // Adding items into layout

        contentPane.add(messageLabel, 0, 0, 3, 1);
        contentPane.add(radioYes, 0, 1, 2, 1);
        contentPane.add(radioNo, 0, 2, 2, 1);

        contentPane.add(dirLabel, 0, 3);
        contentPane.add(dirTextField, 1, 3);
        contentPane.add(browseButton, 2, 3);

        contentPane.add(filenameLabel, 0, 4);
        contentPane.add(filenameTextField, 1, 4);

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

        //  Create ok button
        okButton = new Button(Messages.getValue("overwrite.ok"));
        okButton.setPrefWidth(75);
        okButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                // An alternative location needs both a directory and a filename
                if (radioNo.isSelected()) {
                    // An alternative location needs both parts, because call joins directory,
                    // separator and name into the returned path.
                    if (dirTextField.getText().isEmpty() || filenameTextField.getText().isEmpty()) {
                        FXPopupManager.showWarning(Messages.getValue("alert.warning.overwrite.wrongpath"),
                                okButton.getScene().getWindow());
                    } else {
                        okButton.getScene().getWindow().hide();
                    }
                } else {
                    // Keeping the overwrite choice needs no further input.
                    okButton.getScene().getWindow().hide();
                }
            }
        });

        buttonsPane.getChildren().add(okButton);

        return buttonsPane;
    }
}
