/*
 * Edits the settings for the input, signed and refused folders, a refuse postfix and a
 * delete-after-sign flag, laid out as a grid of label, field and browse button. The constructor
 * loads the current settings from the configuration singleton into the fields. save() checks the
 * three folders and writes a new settings object through the same provider only when all of them
 * pass. wereChangesMade() builds the same kind of object from the fields without checking it and
 * compares it with a fresh read of the configuration.
 */
package hu.zensafen.keaesz.standalone.view.settings.ekat;

import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.model.EKATSettings;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.standalone.view.settings.SettingsPane;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;
import hu.zensafen.keaesz.utils.FileUtils;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EKATSettingsPane extends SettingsPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(EKATSettingsPane.class);

    /**
     * Read from the configuration when the pane is built and read again by wereChangesMade().
     * save() does not update it.
     */
    private EKATSettings ehrSettings;

    /**
     * Labels go in column 0, fields and the checkbox in column 1, and browse buttons in column 2.
     * The separators span all three columns.
     */
    private GridPane centerPane;

    private Label titleLabel;

    private Label inputFolderLabel;
    private Label signedFolderLabel;
    private Label refusedFolderLabel;

    private TextField inputFolderField;
    private TextField signedFolderField;
    private TextField refusedFolderField;

    private Label refusePostfixLabel;
    private TextField refusePostfixField;

    private Button browseInputFolderButton;
    private Button browseSignedFolderButton;
    private Button browseRefusedFolderButton;

    private Label deleteFileLabel;

    private CheckBox deleteFileCheckbox;

    public EKATSettingsPane() {
        init();
    }

    /**
     * Builds the controls, places them in rows 0 to 6, and then fills them from the stored
     * settings. The controls must exist before they can be filled.
     */
    private void init() {

        ehrSettings = VeltavoPropertyProvider.getInstance().getConfiguration().getEKATSettings();

        centerPane = new GridPane();
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        ColumnConstraints col3 = new ColumnConstraints();
        // With two 10-pixel gaps, the minimum widths add up to 250 + 10 + 300 + 10 + 150 = 720
        // pixels for the whole grid.
        col1.setMinWidth(250);
        col2.setMinWidth(300);
        col3.setMinWidth(150);
        centerPane.getColumnConstraints().addAll(col1, col2, col3);
        centerPane.setHgap(10);
        centerPane.setVgap(5);

        titleLabel = new Label(Messages.getValue("settings.ehr.title"));

        inputFolderLabel = new Label(Messages.getValue("settings.ehr.label.inputfolder"));
        inputFolderField = FXUtils.getHelpCompatibleTextField();
        inputFolderField.setPromptText(Messages.getValue("settings.ehr.prompt.inputfolder"));
        browseInputFolderButton = new Button(Messages.getValue("settings.ehr.button.browse"));
        // Each handler is bound to its own field, so the chosen directory is written into the
        // matching row.
        browseInputFolderButton.setOnAction(getBrowseEventHandler(inputFolderField));
        browseInputFolderButton.setPrefWidth(200);
        setBrowseImage(browseInputFolderButton);

        signedFolderLabel = new Label(Messages.getValue("settings.ehr.label.signedfolder"));
        signedFolderField = FXUtils.getHelpCompatibleTextField();
        signedFolderField.setPromptText(Messages.getValue("settings.ehr.prompt.signedfolder"));
        browseSignedFolderButton = new Button(Messages.getValue("settings.ehr.button.browse"));
        browseSignedFolderButton.setOnAction(getBrowseEventHandler(signedFolderField));
        browseSignedFolderButton.setPrefWidth(200);
        setBrowseImage(browseSignedFolderButton);

        refusedFolderLabel = new Label(Messages.getValue("settings.ehr.label.refusedfolder"));
        refusedFolderField = FXUtils.getHelpCompatibleTextField();
        refusedFolderField.setPromptText(Messages.getValue("settings.ehr.prompt.refusedfolder"));
        browseRefusedFolderButton = new Button(Messages.getValue("settings.ehr.button.browse"));
        browseRefusedFolderButton.setOnAction(getBrowseEventHandler(refusedFolderField));
        browseRefusedFolderButton.setPrefWidth(200);
        setBrowseImage(browseRefusedFolderButton);

        refusePostfixLabel = new Label(Messages.getValue("settings.ehr.label.refusepostfix"));
        refusePostfixField = FXUtils.getHelpCompatibleTextField();
        refusePostfixField.setPromptText(Messages.getValue("settings.ehr.prompt.refusepostfix"));

        deleteFileLabel = new Label(Messages.getValue("settings.general.label.deletefile"));
        deleteFileCheckbox = new CheckBox();

        // The separators sit at rows 3 and 5, each three columns wide and one row high, and divide
        // the folder rows, the postfix row and the delete option.
        Separator separator1 = new Separator();
        separator1.setValignment(VPos.CENTER);
        separator1.setPadding(new Insets(5, 0, 5, 0));

        Separator separator2 = new Separator();
        separator2.setValignment(VPos.CENTER);
        separator2.setPadding(new Insets(5, 0, 5, 0));

        centerPane.add(inputFolderLabel, 0, 0);
        centerPane.add(inputFolderField, 1, 0);
        centerPane.add(browseInputFolderButton, 2, 0);

        centerPane.add(signedFolderLabel, 0, 1);
        centerPane.add(signedFolderField, 1, 1);
        centerPane.add(browseSignedFolderButton, 2, 1);

        centerPane.add(refusedFolderLabel, 0, 2);
        centerPane.add(refusedFolderField, 1, 2);
        centerPane.add(browseRefusedFolderButton, 2, 2);

        centerPane.add(separator1, 0, 3, 3, 1);

        centerPane.add(refusePostfixLabel, 0, 4);
        centerPane.add(refusePostfixField, 1, 4);

        centerPane.add(separator2, 0, 5, 3, 1);

        centerPane.add(deleteFileLabel, 0, 6);
        centerPane.add(deleteFileCheckbox, 1, 6);

        centerPane.setAlignment(Pos.CENTER);

        // When no settings are stored, every field keeps its prompt text and the checkbox stays
        // unselected. A folder is converted to a canonical path only when it is present, so a
        // missing folder leaves its field empty.
        if (ehrSettings != null) {
            inputFolderField.setText(ehrSettings.getInputFileFolder() != null ? FileUtils.getCanonicalPath(ehrSettings.getInputFileFolder()) : null);
            signedFolderField.setText(ehrSettings.getSignedFileFolder() != null ? FileUtils.getCanonicalPath(ehrSettings.getSignedFileFolder()) : null);
            refusedFolderField.setText(ehrSettings.getRefusedFileFolder() != null ? FileUtils.getCanonicalPath(ehrSettings.getRefusedFileFolder()) : null);
            refusePostfixField.setText(ehrSettings.getRefusePostfix());
            if (ehrSettings.isDeleteFilesAfterSign()) {
                deleteFileCheckbox.setSelected(true);
            }
        }

        setTop(titleLabel);
        setCenter(centerPane);

        getStyleClass().add("settings-tab");

    }

    /**
     * Returns false at the first folder that fails, after a warning owned by this pane's window,
     * and stores nothing. The checks run input, signed, refused, so an empty signed field hides
     * any problem with the refused folder. The pane must be in a scene because each warning uses
     * getScene().getWindow().
     */
    @Override
    public boolean save() {

        EKATSettings newEHRSettings = new EKATSettings();
        newEHRSettings.setDeleteFilesAfterSign(deleteFileCheckbox.isSelected());

        // A null or empty path gets the general no-folder warning. A path that is not an existing
        // directory gets a folder-specific warning, so a path naming a plain file is refused too.
        if (inputFolderField.getText() == null || inputFolderField.getText().isEmpty()) {
            FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.wrong"), Messages.getValue("settings.general.alert.nofolder"), getScene().getWindow());
            return false;
        } else if (!new File(inputFolderField.getText()).exists() || !new File(inputFolderField.getText()).isDirectory()) {
            FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.wrong"), Messages.getValue("settings.ehr.alert.inputfolder"), getScene().getWindow());
            return false;
        } else {
            // Stored in the form that FileUtils.getRelativePath gives. wereChangesMade() uses the
            // same conversion, so the two results compare alike.
            newEHRSettings.setInputFileFolder(FileUtils.getRelativePath(inputFolderField.getText()));
        }

        if (signedFolderField.getText() == null || signedFolderField.getText().isEmpty()) {
            FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.wrong"), Messages.getValue("settings.general.alert.nofolder"), getScene().getWindow());
            return false;
        } else if (!new File(signedFolderField.getText()).exists() || !new File(signedFolderField.getText()).isDirectory()) {
            FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.wrong"), Messages.getValue("settings.ehr.alert.signedfolder"), getScene().getWindow());
            return false;
        } else {
            newEHRSettings.setSignedFileFolder(FileUtils.getRelativePath(signedFolderField.getText()));
        }

        if (refusedFolderField.getText() == null || refusedFolderField.getText().isEmpty()) {
            FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.wrong"), Messages.getValue("settings.general.alert.nofolder"), getScene().getWindow());
            return false;
        } else if (!new File(refusedFolderField.getText()).exists() || !new File(refusedFolderField.getText()).isDirectory()) {
            FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.wrong"), Messages.getValue("settings.ehr.alert.refusedfolder"), getScene().getWindow());
            return false;
        } else {
            newEHRSettings.setRefusedFileFolder(FileUtils.getRelativePath(refusedFolderField.getText()));
        }

        // The postfix is stored as typed with no check, so it may be empty.
        newEHRSettings.setRefusePostfix(refusePostfixField.getText());

        VeltavoPropertyProvider.getInstance().setEKATSettings(newEHRSettings);

        return true;
    }

    /**
     * Builds the candidate the way save() does but without checks, so an unsaved path that would
     * fail still counts as a change. The configuration is read again on each call, so a save()
     * made since construction is taken into account. With no stored settings, any non-empty
     * candidate counts as a change; otherwise isSame decides.
     */
    @Override
    public boolean wereChangesMade() {

        EKATSettings newEHRSettings = new EKATSettings();
        newEHRSettings.setDeleteFilesAfterSign(deleteFileCheckbox.isSelected());
        newEHRSettings.setInputFileFolder(inputFolderField.getText() != null ? FileUtils.getRelativePath(inputFolderField.getText()) : null);
        newEHRSettings.setSignedFileFolder(signedFolderField.getText() != null ? FileUtils.getRelativePath(signedFolderField.getText()) : null);
        newEHRSettings.setRefusedFileFolder(refusedFolderField.getText() != null ? FileUtils.getRelativePath(refusedFolderField.getText()) : null);
        newEHRSettings.setRefusePostfix(refusePostfixField.getText());

        ehrSettings = VeltavoPropertyProvider.getInstance().getConfiguration().getEKATSettings();

        return (ehrSettings == null && !newEHRSettings.isEmpty()) || (ehrSettings != null && !ehrSettings.isSame(newEHRSettings));
    }

    /**
     * Loads /images/browse.png from the classpath and scales it to 16 by 16 pixels as the button
     * graphic. Each call creates a new Image and ImageView.
     */
    private void setBrowseImage(Button browseButton) {
        Image icon = new Image(getClass().getResource("/images/browse.png").toExternalForm());
        ImageView imageView = new ImageView(icon);
        imageView.setFitHeight(16);
        imageView.setFitWidth(16);
        browseButton.setGraphic(imageView);
    }

    /**
     * Opens a directory chooser owned by this pane's window and writes the chosen directory's
     * absolute path into tf. The chooser starts in the field's directory only when the text is not
     * blank and names an existing path.
     */
    private EventHandler<ActionEvent> getBrowseEventHandler(TextField tf) {
        return (e) -> {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            if (StringUtils.isNotBlank(tf.getText()) && new File(tf.getText()).exists()) {
                directoryChooser.setInitialDirectory(new File(tf.getText()));
            }
            File selectedDir = directoryChooser.showDialog(getScene().getWindow());
            if (selectedDir != null) {
                tf.setText(selectedDir.getAbsolutePath());
            }
            else {
                tf.setText(null);
            }
        };
    }

}
