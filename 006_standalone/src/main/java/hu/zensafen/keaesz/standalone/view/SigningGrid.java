/*
 * Form for choosing either a single document or a directory and passing it on for signing or, when
 * extendMode is true, for extending. The constructor fixes the mode and builds every control in
 * init. The document and directory fields are kept apart by focus listeners, browse buttons and
 * drag-and-drop, each emptying the other field. The OK button checks whichever field is filled and
 * hands the File to app.showDetailsPane. Choices such as the last browsed directory, bundle mode
 * and timestamp mode are written straight into the shared configuration from
 * VeltavoPropertyProvider.
 */
package hu.zensafen.keaesz.standalone.view;

import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.EKATSettings;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.TransferMode;
import javafx.stage.DirectoryChooser;
import javafx.stage.FileChooser;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SigningGrid extends SelectGrid {

    private static final Logger LOGGER = LoggerFactory.getLogger(SigningGrid.class);

    private final VELTAVO app;

    /**
     * Set once in the constructor; it picks labels, help keys and chooser titles, leaves out the
     * bundle radios and the timestamp checkbox, and is passed on to showDetailsPane.
     */
    private final boolean extendMode;

    private Label documentLabel;

    private TextField documentField;

    private FileChooser documentFileChooser;

    private Button browseDocumentButton;

    private Label directoryLabel;

    private TextField directoryField;

    private DirectoryChooser directoryChooser;

    private Button browseDirectoryButton;

    /**
     * The group and both radio buttons stay null in extend mode or when EKAT is enabled, because
     * init creates them only for signing without EKAT.
     */
    private ToggleGroup group;

    private RadioButton radioSeparated;

    private RadioButton radioBundled;

    private Button okButton;

    /**
     * Null when extendMode is true, because init creates it only in sign mode.
     */
    private CheckBox timestampCheckbox;

    public SigningGrid(VELTAVO app, boolean extendMode) {
        this.app = app;
        this.extendMode = extendMode;
        init();
    }

    /**
     * Lays out rows 0 to 5: the document label, field and browse button, then the directory label,
     * field and browse button, then the radios and the checkbox.
     */
    private void init() {
        getStyleClass().add("grid");

        HelpUtils.setHelpId(this, HelpKeys.getValue(this.extendMode ? "SigningGrid.extend" : "SigningGrid.sign"));

        documentLabel = new Label(extendMode ? Messages.getValue("extend.doc.label") : Messages.getValue("sign.doc.label"));
        add(documentLabel, 0, 0, 2, 1);

        // Only one of the document and directory fields holds a value at a time
        documentField = FXUtils.getHelpCompatibleTextField();
        // Fires on every focus change of the document field, gained or lost, and empties the
        // directory field each time.
        documentField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
                clearDirectoryField();
            }
        });
        documentField.setPromptText(Messages.getValue("sign.doc.prompt.enabled"));
        HelpUtils.setHelpId(documentField, HelpKeys.getValue(this.extendMode ? "SigningGrid.extend.sDocField" : "SigningGrid.sign.sDocField"));
        documentField.setId("sign_docField");
        add(documentField, 0, 1, 2, 1);

        documentFileChooser = new FileChooser();
     	if (this.extendMode) {
     		documentFileChooser.setTitle(Messages.getValue("extend.doc.filechooser"));
     	} else {
     		documentFileChooser.setTitle(Messages.getValue("sign.doc.filechooser"));
     	}

        browseDocumentButton = new Button();

        HelpUtils.setHelpId(browseDocumentButton, HelpKeys.getValue(this.extendMode ? "SigningGrid.extend.sDocButton" : "SigningGrid.sign.sDocButton"));
        browseDocumentButton.setId("sign_docButton");
        // The chooser starts in the last browsed directory only if that directory still exists.
        // When a file is chosen, its parent is stored as the new last directory: picking
        // /data/in/a.pdf stores /data/in. Cancelling returns null and clears the document field.
        // The directory field is cleared in every case.
        browseDocumentButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                if (VeltavoPropertyProvider.getInstance().getConfiguration().getLastBrowsedDirectory() != null
                        && VeltavoPropertyProvider.getInstance().getConfiguration().getLastBrowsedDirectory().exists()) {
                    documentFileChooser.setInitialDirectory(VeltavoPropertyProvider.getInstance().getConfiguration()
                            .getLastBrowsedDirectory());
                }
                File selectedFile = documentFileChooser.showOpenDialog(VELTAVO.getMainWindow());
                if (selectedFile != null && selectedFile.exists()) {
                    VeltavoPropertyProvider.getInstance().getConfiguration()
                            .setLastBrowsedDirectory(!selectedFile.isDirectory() ? selectedFile.getParentFile() : selectedFile);
                    documentField.setText(selectedFile.getAbsolutePath());
                } else {
                    clearDocumentField();
                }
                clearDirectoryField();
            }
        });

        browseDocumentButton.setPrefWidth(BUTTON_WIDTH);
        browseDocumentButton.setText(Messages.getValue("sign.doc.button"));
        add(browseDocumentButton, 2, 1);

        directoryLabel = new Label(extendMode ? Messages.getValue("extend.dir.label") : Messages.getValue("sign.dir.label"));
        add(directoryLabel, 0, 2, 2, 1);

        directoryField = FXUtils.getHelpCompatibleTextField();
        directoryField.setId("sign_dirField");
        directoryField.setPromptText(Messages.getValue("sign.dir.prompt.enabled"));
        HelpUtils.setHelpId(directoryField, HelpKeys.getValue(this.extendMode ? "SigningGrid.extend.sDirField" : "SigningGrid.sign.sDirField"));
        // Mirrors the document field's listener: any focus change here empties the document field.
        directoryField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> ov, Boolean oldValue, Boolean newValue) {
                clearDocumentField();
            }
        });
        add(directoryField, 0, 3, 2, 1);

        directoryChooser = new DirectoryChooser();
        if (this.extendMode) {
            directoryChooser.setTitle(Messages.getValue("extend.dir.filechooser"));
        } else {
            directoryChooser.setTitle(Messages.getValue("sign.dir.filechooser"));
        }

        browseDirectoryButton = new Button();
        browseDirectoryButton.setId("sign_dirButton");
        HelpUtils.setHelpId(browseDirectoryButton, HelpKeys.getValue(this.extendMode ? "SigningGrid.extend.sDirButton" : "SigningGrid.sign.sDirButton"));
        // Same flow as the document browse button, but for directories: the chosen directory
        // itself is stored as the last browsed one, cancelling clears the directory field, and the
        // document field is always cleared.
        browseDirectoryButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                if (VeltavoPropertyProvider.getInstance().getConfiguration().getLastBrowsedDirectory() != null
                        && VeltavoPropertyProvider.getInstance().getConfiguration().getLastBrowsedDirectory().exists()) {
                    directoryChooser.setInitialDirectory(VeltavoPropertyProvider.getInstance().getConfiguration()
                            .getLastBrowsedDirectory());
                }
                File selectedFile = directoryChooser.showDialog(VELTAVO.getMainWindow());
                if (selectedFile != null && selectedFile.exists()) {
                    VeltavoPropertyProvider.getInstance().getConfiguration()
                            .setLastBrowsedDirectory(!selectedFile.isDirectory() ? selectedFile.getParentFile() : selectedFile);
                    directoryField.setText(selectedFile.getAbsolutePath());
                } else {
                    clearDirectoryField();
                }
                clearDocumentField();
            }
        });
        browseDirectoryButton.setPrefWidth(BUTTON_WIDTH);
        browseDirectoryButton.setText(Messages.getValue("sign.dir.button"));
        add(browseDirectoryButton, 2, 3);

        // The separate-or-bundled choice appears only when signing with EKAT disabled. The
        // separated radio starts selected and bundle mode is reset to false on each construction,
        // so the stored setting matches what the form shows.
        if (!extendMode && !VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()) {
            group = new ToggleGroup();
            radioSeparated = new RadioButton(Messages.getValue("sign.radio1"));
            radioSeparated.setId("sign_radioSeparated");
            HelpUtils.setHelpId(radioSeparated, HelpKeys.getValue(this.extendMode ? "SigningGrid.extend.rb1" : "SigningGrid.sign.rb1"));
            radioSeparated.setToggleGroup(group);
            radioSeparated.setSelected(true);
            VeltavoPropertyProvider.getInstance().getConfiguration().setBundleMode(false);
            // Each radio's Boolean user data is the value the listener stores as bundle mode:
            // false for separated, true for bundled.
            radioSeparated.setUserData(false);
            add(radioSeparated, 0, 4);
            radioBundled = new RadioButton(Messages.getValue("sign.radio2"));
            radioBundled.setId("sign_radioBundled");
            HelpUtils.setHelpId(radioBundled, HelpKeys.getValue(this.extendMode ? "SigningGrid.extend.rb2" : "SigningGrid.sign.rb2"));
            radioBundled.setToggleGroup(group);
            radioBundled.setUserData(true);
            add(radioBundled, 1, 4);
            group.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {
                public void changed(ObservableValue<? extends Toggle> ov, Toggle old_toggle, Toggle new_toggle) {
                    // The selected toggle is null when the selection is cleared; bundle mode then
                    // keeps its previous value.
                    if (group.getSelectedToggle() != null) {
                        VeltavoPropertyProvider.getInstance().getConfiguration()
                                .setBundleMode((Boolean) group.getSelectedToggle().getUserData());
                    }
                }
            });
        }

        // Sign mode only. Shown when the configuration is not in expert mode and simple
        // timestamping is available. Its state is loaded from the configuration and written back
        // on every change.
        if (!extendMode) {
            timestampCheckbox = new CheckBox(Messages.getValue("sign.checkbox"));
            timestampCheckbox.setId("sign_tsCheckbox");
            HelpUtils.setHelpId(timestampCheckbox, HelpKeys.getValue(this.extendMode ? "SigningGrid.extend.timestampCheckbox" : "SigningGrid.sign.timestampCheckbox"));
            timestampCheckbox.setSelected(VeltavoPropertyProvider.getInstance().getConfiguration().isSimpleTimestampedMode());
            timestampCheckbox.setVisible(!VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode() && VeltavoPropertyProvider.getInstance().getConfiguration().isSimpleTimestampedModeAvailable());
    		add(timestampCheckbox, 0, 5, 2, 1);
    		timestampCheckbox.selectedProperty().addListener(new ChangeListener<Boolean>() {
    			@Override
    			public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
    				VeltavoPropertyProvider.getInstance().getConfiguration().setSimpleTimestampedMode(newValue);
    			}
    		});
        }

        // With EKAT enabled, the directory field starts with the configured input folder, but only
        // if that path is non-blank and exists.
        if (VeltavoSystemPropertyProvider.getInstance().isEKATEnabled()) {
            EKATSettings eKATSettings = VeltavoPropertyProvider.getInstance().getConfiguration().getEKATSettings();
            if (eKATSettings != null && StringUtils.isNotBlank(eKATSettings.getInputFileFolder()) && new File(eKATSettings.getInputFileFolder()).exists()) {
                directoryField.setText(eKATSettings.getInputFileFolder());
            }
        }

        // Grays the grid and accepts any drag as a copy without looking at the dragboard, so the
        // contents are checked only on drop.
        this.setOnDragOver(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent e) {
                SigningGrid.this.setStyle("-fx-background-color: #C6C6C6;");
                e.acceptTransferModes(TransferMode.COPY);
            }
        });

        this.setOnDragDropped(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent e) {
                Dragboard db = e.getDragboard();
                boolean success = false;
                // Exactly one dropped item is accepted. A file goes into the document field and a
                // directory into the directory field, and the other field is emptied. An item that
                // is neither still counts as a successful drop but changes nothing. Zero or
                // several items show a warning and report failure.
                if (db.hasFiles() && db.getFiles().size() == 1) {
                    File dropped = db.getFiles().get(0);
                    success = true;
                    if (dropped.isFile()) {
                        clearDocumentField();
                        documentField.setText(dropped.getAbsolutePath());
                        clearDirectoryField();
                    } else if (dropped.isDirectory()) {
                        clearDirectoryField();
                        directoryField.setText(dropped.getAbsolutePath());
                        clearDocumentField();
                    }
                } else {
                    SigningGrid.this.app.showWarningByKey("msg.dnd.onefileordir");
                }
                e.setDropCompleted(success);
                e.consume();
            }
        });
        // Restores the light background set before the drag, whether or not anything was dropped.
        this.setOnDragExited(new EventHandler<DragEvent>() {
            @Override
            public void handle(DragEvent event) {
                SigningGrid.this.setStyle("-fx-background-color: #F4F4F4;");
            }
        });

        okButton = new Button(Messages.getValue("sign.button"));
        HelpUtils.setHelpId(okButton, HelpKeys.getValue(this.extendMode ? "SigningGrid.extend.sButton" : "SigningGrid.sign.sButton"));
        okButton.setId("sign_okButton");
        okButton.setPrefSize(200.0, 50.0);
        okButton.getStyleClass().add("bluebutton");
        // The document field wins when both are filled. A non-blank path (whitespace-only counts
        // as blank) must exist and not be a directory for the document field, or must be a
        // directory for the directory field. Only then is showDetailsPane called with the current
        // mode; otherwise the matching warning key is shown. Example: document blank and /data/in
        // an existing directory leads to showDetailsPane(/data/in, extendMode).
        okButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                if (StringUtils.isNotBlank(documentField.getText())) {
                    File file = new File(documentField.getText());
                    if (file.exists() && !file.isDirectory()) {
                        SigningGrid.this.app.showDetailsPane(file, extendMode);
                    } else {
                        SigningGrid.this.app.showWarningByKey("msg.nofile");
                    }
                } else if (StringUtils.isNotBlank(directoryField.getText())) {
                    File file = new File(directoryField.getText());
                    if (file.exists() && file.isDirectory()) {
                        SigningGrid.this.app.showDetailsPane(file, extendMode);
                    } else {
                        SigningGrid.this.app.showWarningByKey("msg.nodir");
                    }
                } else {
                    SigningGrid.this.app.showWarningByKey("msg.nofilenodir");
                }
            }
        });

        // buttons is inherited from SelectGrid; getButtons returns this same list, which
        // SelectPane moves into its shared button bar.
        buttons = new ArrayList<>();
        buttons.add(okButton);

    }

    @Override
    public List<Button> getButtons() {
        return buttons;
    }

    private void clearDocumentField() {
        documentField.setText("");
    }

    private void clearDirectoryField() {
        directoryField.setText("");
    }

    /**
     * Requires a sign-mode grid, because timestampCheckbox is null in extend mode. Visibility here
     * follows expert mode alone, and the selection is reloaded from the configuration.
     */
    public void updateTimestampCheckbox() {
        timestampCheckbox.setVisible(!VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode());
        timestampCheckbox.setSelected(VeltavoPropertyProvider.getInstance().getConfiguration().isSimpleTimestampedMode());
    }
    
    /**
     * Requires EKAT settings to be present in the configuration. Empties the document field, puts
     * the input folder into the directory field without checking that it exists, and moves focus
     * to the OK button.
     */
    public void updateEKATDir() {
        documentField.setText("");
        directoryField.setText(VeltavoPropertyProvider.getInstance().getConfiguration().getEKATSettings().getInputFileFolder());
        okButton.requestFocus();
    }

}
