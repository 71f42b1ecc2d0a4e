/*
 * Edits one TimestampProfile in a settings tab: the constructor builds a grid of type radio
 * buttons, URL, user and password fields and truststore and keystore pickers, then loads the
 * profile's stored values. A selection listener on the type group links the form to the type:
 * OTHER unlocks the inputs, while the two predefined types lock most of them and fill them from
 * VeltavoPropertyProvider. save validates the form and writes it back into the same profile
 * object. wereChangesMade builds a throwaway profile from the widgets the same way and compares it
 * with isSame. Both read file paths from the label texts, with FILENAME_PLACEHOLDER meaning no
 * file.
 */
package hu.zensafen.keaesz.standalone.view.settings.timestamp;

import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.TimestampProfile;
import hu.zensafen.keaesz.standalone.model.TimestampProfileType;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.standalone.view.settings.SettingsPane;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;
import hu.zensafen.keaesz.utils.FileUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.RadioButton;
import javafx.scene.control.TextField;
import javafx.scene.control.Toggle;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.stage.FileChooser;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampSettingsPane extends SettingsPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimestampSettingsPane.class);
    /**
     * Label text meaning no file is chosen. save and wereChangesMade compare label text against it
     * with equals, so a label showing it maps to a null path.
     */
    private static final String FILENAME_PLACEHOLDER = Messages.getValue("settings.timestamp.label.no.file");

    /**
     * Gets showProfile calls with this pane's profile on each failed save.
     */
    private final TimestampProfileSettingsPane parent;

    private Label titleLabel;

    private Label urlLabel;

    private Label userLabel;

    private Label passLabel;

    private Button browseTruststoreButton;

    private Button browseKeystoreButton;

    private TextField urlField;

    private TextField userField;

    private PasswordField passField;

    private GridPane centerPane;

    private Label selectedTruststoreLabel;

    private Label selectedKeystoreLabel;

    /**
     * Set by the truststore chooser, or by init for an OTHER profile whose stored file exists;
     * save reads truststore paths from the label instead.
     */
    private File selectedTruststoreFile;

    /**
     * Set by the keystore chooser, or by init when the stored keystore exists; save refuses a
     * GOVCA_AUTH_CERT profile while this is still null.
     */
    private File selectedKeystoreFile;

    /**
     * The profile object that save changes in place and that wereChangesMade compares against.
     */
    private final TimestampProfile timestampProfile;

    private RadioButton eSzigRadio;

    private RadioButton govcaRadio;

    private RadioButton otherRadio;

    private ToggleGroup typeGroup;

    /**
     * init runs during construction, so the widgets exist and hold the stored values before the
     * caller places the pane.
     */
    public TimestampSettingsPane(TimestampProfileSettingsPane parent, TimestampProfile profile) {
        this.parent = parent;
        this.timestampProfile = profile;

        init();
    }

    private void init() {
        //Súgó id beállítása
        HelpUtils.setHelpId(this, HelpKeys.getValue("SettingsTabPane.tsprofil"));

        // The profile name becomes the heading placed above the grid by setTop.
        titleLabel = new Label(timestampProfile.getName());

        centerPane = new GridPane();
        centerPane.setHgap(10.0);
        centerPane.setVgap(10.0);
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        col1.setMinWidth(300.0);
        col2.setMinWidth(250.0);
        centerPane.getColumnConstraints().addAll(col1, col2);

        HBox radioPane = new HBox(10);
        radioPane.setAlignment(Pos.CENTER);

        // Each radio carries its TimestampProfileType as user data, which save and wereChangesMade
        // cast back from the selected toggle.
        typeGroup = new ToggleGroup();
        eSzigRadio = new RadioButton(TimestampProfileType.GOVCA_ESZIG.getName());
        HelpUtils.setHelpId(eSzigRadio, HelpKeys.getValue("TimestampSettingsPane.eSzigRadio"));
        eSzigRadio.setUserData(TimestampProfileType.GOVCA_ESZIG);
        eSzigRadio.setToggleGroup(typeGroup);

        govcaRadio = new RadioButton(TimestampProfileType.GOVCA_AUTH_CERT.getName());
        HelpUtils.setHelpId(govcaRadio, HelpKeys.getValue("TimestampSettingsPane.govcaRadio"));
        govcaRadio.setUserData(TimestampProfileType.GOVCA_AUTH_CERT);
        govcaRadio.setToggleGroup(typeGroup);

        otherRadio = new RadioButton(TimestampProfileType.OTHER.getName());
        HelpUtils.setHelpId(otherRadio, HelpKeys.getValue("TimestampSettingsPane.otherRadio"));
        otherRadio.setUserData(TimestampProfileType.OTHER);
        otherRadio.setToggleGroup(typeGroup);

        // The listener uses urlField and the file labels, which are created further down. It fires
        // only when the selection changes, and the first selection happens at the end of init,
        // after all widgets exist.
        typeGroup.selectedToggleProperty().addListener(new ChangeListener<Toggle>() {

            @Override
            public void changed(ObservableValue<? extends Toggle> ov,
                    Toggle old_toggle, Toggle new_toggle) {
                // Stays a fresh profile for OTHER, so switching to OTHER resets the fields to an
                // empty profile's values instead of keeping the predefined ones.
                TimestampProfile definedProfile = new TimestampProfile();
                if (otherRadio.isSelected()) {
                    urlField.setDisable(false);
                    userField.setDisable(false);
                    passField.setDisable(false);
                    browseKeystoreButton.setDisable(false);
                    browseTruststoreButton.setDisable(false);
                    HelpUtils.setHelpId(urlField, HelpKeys.getValue("TimestampSettingsPane.urlField"));
                    HelpUtils.setHelpId(userField, HelpKeys.getValue("TimestampSettingsPane.userField"));
                    HelpUtils.setHelpId(passField, HelpKeys.getValue("TimestampSettingsPane.passField"));
                    HelpUtils.setHelpId(browseKeystoreButton, HelpKeys.getValue("TimestampSettingsPane.browseKeystoreButton"));
                    HelpUtils.setHelpId(browseTruststoreButton, HelpKeys.getValue("TimestampSettingsPane.browseTruststoreButton"));
                } else {
                    // Truststore browsing stays locked for both predefined types; only the
                    // keystore button differs between them.
                    urlField.setDisable(true);
                    userField.setDisable(true);
                    passField.setDisable(true);
                    browseTruststoreButton.setDisable(true);
                    if (eSzigRadio.isSelected()) {
                        definedProfile = VeltavoPropertyProvider.getInstance().getTimestampProfileGovCAEszig();
                        // The eSzig type takes no user keystore, so its picker stays locked.
                        browseKeystoreButton.setDisable(true);
                    }

                    if (govcaRadio.isSelected()) {
                        definedProfile = VeltavoPropertyProvider.getInstance().getTimestampProfileGovCAAuthCert();
                        // GOVCA_AUTH_CERT keeps the keystore picker open because save demands a
                        // chosen keystore for this type.
                        browseKeystoreButton.setDisable(false);
                    }
                }

                // Overwrites whatever the user typed. During init the stored values are written
                // after this runs, so on first display the stored values win.
                urlField.setText(definedProfile.getTimestampURL());
                userField.setText(definedProfile.getUsername());
                passField.setText(definedProfile.getPassword());
                // A blank or missing path shows the placeholder, which save later turns into a
                // null path.
                selectedTruststoreLabel.setText(StringUtils.isNotBlank(definedProfile.getTruststoreFile())
                        ? definedProfile.getTruststoreFile() : FILENAME_PLACEHOLDER);
                selectedKeystoreLabel.setText(StringUtils.isNotBlank(definedProfile.getKeystoreFile())
                        ? definedProfile.getKeystoreFile() : FILENAME_PLACEHOLDER);
            }
        });

        radioPane.getChildren().addAll(eSzigRadio, govcaRadio, otherRadio);

        urlLabel = new Label(Messages.getValue("settings.timestamp.label.url"));
        userLabel = new Label(Messages.getValue("settings.timestamp.label.user"));
        passLabel = new Label(Messages.getValue("settings.timestamp.label.passwd"));

        urlField = FXUtils.getHelpCompatibleTextField();
        urlField.setPromptText(Messages.getValue("settings.timestamp.prompt.url"));
        HelpUtils.setHelpId(urlField, HelpKeys.getValue("TimastampSettingsPane.urlField"));

        userField = FXUtils.getHelpCompatibleTextField();
        userField.setPromptText(Messages.getValue("settings.timestamp.prompt.user"));
        HelpUtils.setHelpId(userField, HelpKeys.getValue("TimastampSettingsPane.userField"));

        passField = FXUtils.getHelpCompatiblePasswordField();
        passField.setPromptText(Messages.getValue("settings.timestamp.prompt.passwd"));
        HelpUtils.setHelpId(passField, HelpKeys.getValue("TimastampSettingsPane.passField"));

        browseTruststoreButton = new Button(Messages.getValue("settings.timestamp.button.truststore"));
        browseTruststoreButton.setMinWidth(300);
        browseTruststoreButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                FileChooser fileChooser = new FileChooser();
                // The *.* pattern lets any file be picked, whatever its extension.
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Cert files(*.jks,*.p12,*.pfx, *.*)", "*.jks", "*.p12", "*.pfx", "*.*"));

                // Opens in the folder of the stored truststore only when that file exists;
                // otherwise the chooser picks its own starting folder.
                if (timestampProfile != null && timestampProfile.getTruststoreFile() != null
                        && new File(timestampProfile.getTruststoreFile()).exists()) {
                    fileChooser.setInitialDirectory((new File(timestampProfile.getTruststoreFile())).getParentFile());
                }

                // Cancelling returns null, which keeps the earlier choice and its label.
                File chosenFile = fileChooser.showOpenDialog(getScene().getWindow());
                if (chosenFile != null) {
                    selectedTruststoreFile = chosenFile;
                    selectedTruststoreLabel.setText(selectedTruststoreFile.getAbsolutePath());
                }
            }
        });

        browseKeystoreButton = new Button(Messages.getValue("settings.timestamp.button.keystore"));
        browseKeystoreButton.setMinWidth(300);
        browseKeystoreButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent event) {
                FileChooser fileChooser = new FileChooser();
                fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("Cert files(*.jks,*.p12,*.pfx, *.*)", "*.jks", "*.p12", "*.pfx", "*.*"));

                // The keystore chooser also starts in the stored truststore's folder, under the
                // same existence check.
                if (timestampProfile != null && timestampProfile.getTruststoreFile() != null
                        && new File(timestampProfile.getTruststoreFile()).exists()) {
                    fileChooser.setInitialDirectory((new File(timestampProfile.getTruststoreFile())).getParentFile());
                }

                // As with the truststore, cancelling keeps the current keystore selection.
                File chosenFile = fileChooser.showOpenDialog(getScene().getWindow());
                if (chosenFile != null) {
                    selectedKeystoreFile = chosenFile;
                    selectedKeystoreLabel.setText(selectedKeystoreFile.getAbsolutePath());
                }
            }
        });

        // One image is shared but wrapped in two ImageViews, since a JavaFX node can sit in only
        // one parent at a time.
        Image icon = new Image(getClass().getResourceAsStream("/images/browse.png"));

        ImageView imageView = new ImageView(icon);
        imageView.setFitHeight(16.0);
        imageView.setFitWidth(16.0);

        ImageView imageView2 = new ImageView(icon);
        imageView2.setFitHeight(16.0);
        imageView2.setFitWidth(16.0);

        browseTruststoreButton.setGraphic(imageView);
        browseKeystoreButton.setGraphic(imageView2);

        selectedTruststoreLabel = FXUtils.getLeadingOverrunLabel();
        selectedKeystoreLabel = FXUtils.getLeadingOverrunLabel();

        // The info link only opens a popup with a fixed message and changes no form state.
        Hyperlink infoButton = new Hyperlink();
        Image infoIcon = new Image(getClass().getResourceAsStream("/images/miniinfo.png"));

        ImageView infoImageView = new ImageView(infoIcon);
        infoImageView.setFitHeight(16.0);
        infoImageView.setFitWidth(16.0);
        infoButton.setGraphic(infoImageView);

        infoButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(final ActionEvent e) {
                FXPopupManager.showInfo(Messages.getValue("settings.timestamp.info.content"), getScene().getWindow());
            }

        });

        // Column 0 holds labels and browse buttons, column 1 the inputs and chosen paths, and
        // column 2 only the info link; the radio row spans all three columns.
        centerPane.add(radioPane, 0, 0, 3, 1);
        centerPane.add(urlLabel, 0, 1);
        centerPane.add(urlField, 1, 1);
        centerPane.add(infoButton, 2, 1);
        centerPane.add(userLabel, 0, 2);
        centerPane.add(userField, 1, 2);
        centerPane.add(passLabel, 0, 3);
        centerPane.add(passField, 1, 3);
        centerPane.add(browseTruststoreButton, 0, 4);
        centerPane.add(selectedTruststoreLabel, 1, 4);
        centerPane.add(browseKeystoreButton, 0, 5);
        centerPane.add(selectedKeystoreLabel, 1, 5);

        centerPane.getStyleClass().add("simple-panel");

        setTop(titleLabel);
        setCenter(centerPane);

        getStyleClass().add("settings-tab");

        // Selecting a radio here fires the listener, which fills the fields from the type's
        // defaults; the lines after the switch then replace them with the stored profile's own
        // values.
        if (timestampProfile != null) {
            switch (timestampProfile.getTimestampProfileType()) {
                case OTHER:
                    otherRadio.setSelected(true);
                    break;
                case GOVCA_AUTH_CERT:
                    govcaRadio.setSelected(true);
                    break;
                // Any type other than OTHER and GOVCA_AUTH_CERT, GOVCA_ESZIG included, selects the
                // eSzig radio.
                default:
                    eSzigRadio.setSelected(true);
                    break;
            }

            urlField.setText(timestampProfile.getTimestampURL());
            userField.setText(timestampProfile.getUsername());
            passField.setText(timestampProfile.getPassword());
            // There are three cases. An OTHER profile shows its truststore only if the file
            // exists, and then also sets selectedTruststoreFile. A predefined profile shows any
            // non-null path without checking the disk. Everything else gets the placeholder.
            if (timestampProfile.getTruststoreFile() != null && new File(timestampProfile.getTruststoreFile()).exists()
                    && timestampProfile.getTimestampProfileType() == TimestampProfileType.OTHER) {
                selectedTruststoreLabel.setText(FileUtils.getCanonicalPath(timestampProfile.getTruststoreFile()));
                selectedTruststoreFile = new File(timestampProfile.getTruststoreFile());
            } else if (timestampProfile.getTruststoreFile() != null
                    && timestampProfile.getTimestampProfileType() != TimestampProfileType.OTHER) {
                selectedTruststoreLabel.setText(FileUtils.getCanonicalPath(timestampProfile.getTruststoreFile()));
            } else {
                selectedTruststoreLabel.setText(FILENAME_PLACEHOLDER);
            }

            // Only the file name is shown for the predefined types' built-in truststore. save and
            // wereChangesMade derive the stored path from the label text, so the shortened text is
            // what they see; an OTHER profile keeps its full path.
            if (timestampProfile.getTimestampProfileType() != TimestampProfileType.OTHER
                    && selectedTruststoreLabel.getText().endsWith("nisz_timestamp.jks")) {
                selectedTruststoreLabel.setText("nisz_timestamp.jks");
            }

            // The keystore path is shown only when the file exists, for every type. A stored but
            // missing keystore shows the placeholder and leaves selectedKeystoreFile null, which
            // blocks saving a GOVCA_AUTH_CERT profile until one is picked.
            if (timestampProfile.getKeystoreFile() != null && new File(timestampProfile.getKeystoreFile()).exists()) {
                selectedKeystoreLabel.setText(FileUtils.getCanonicalPath(timestampProfile.getKeystoreFile()));
                selectedKeystoreFile = new File(timestampProfile.getKeystoreFile());
            } else {
                selectedKeystoreLabel.setText(FILENAME_PLACEHOLDER);
            }
        }
    }

    /**
     * All checks run before any field is written, so a false return leaves the profile untouched.
     * Each failure calls parent.showProfile with this profile and shows a warning popup.
     */
    @Override
    public boolean save() {
        if (urlField.getText() != null && !urlField.getText().isEmpty()) {

            try {
                new URL(urlField.getText());
            } catch (MalformedURLException ex) {
                parent.showProfile(timestampProfile);
                FXPopupManager.showWarning(Messages.getValue("settings.timestamp.alert.wrongurl"), getScene().getWindow());
                return false;
            }

            // Only the chosen file counts here, not the label. A GOVCA_AUTH_CERT profile therefore
            // needs a keystore that existed at load time or was picked in the chooser.
            if (govcaRadio.isSelected() && selectedKeystoreFile == null) {
                parent.showProfile(timestampProfile);
                FXPopupManager.showWarning(Messages.getValue("settings.timestamp.alert.keystore"), getScene().getWindow());
                return false;
            }

            // init selects a radio button, and a selected radio in a group stays selected when
            // clicked again, so the cast gets one of the three types.
            timestampProfile.setTimestampProfileType((TimestampProfileType) typeGroup.getSelectedToggle().getUserData());
            timestampProfile.setTimestampURL(urlField.getText());
            timestampProfile.setPassword(passField.getText());
            timestampProfile.setUsername(userField.getText());
            // Both file passwords are cleared on every successful save; the form has no fields for
            // them.
            timestampProfile.setKeystoreFilePassword(null);
            timestampProfile.setTruststoreFilePassword(null);

            // The stored path is the label text passed through FileUtils.getRelativePath, not
            // selectedKeystoreFile; a label showing the placeholder stores null.
            if (!selectedKeystoreLabel.getText().equals(FILENAME_PLACEHOLDER)) {
                timestampProfile.setKeystoreFile(FileUtils.getRelativePath(selectedKeystoreLabel.getText()));
            } else {
                timestampProfile.setKeystoreFile(null);
            }

            // The truststore follows the same rule. For a predefined profile the label may hold
            // only the shortened file name set in init, and that text is what gets converted.
            if (!selectedTruststoreLabel.getText().equals(FILENAME_PLACEHOLDER)) {
                timestampProfile.setTruststoreFile(FileUtils.getRelativePath(selectedTruststoreLabel.getText()));
            } else {
                timestampProfile.setTruststoreFile(null);
            }

            return true;
        } else {
            // A null or empty URL fails before any other check, whatever type is selected.
            parent.showProfile(timestampProfile);
            FXPopupManager.showWarning(Messages.getValue("settings.timestamp.alert.nourl"), getScene().getWindow());
            return false;
        }
    }

    public String getTimestampProfileName() {
        return timestampProfile.getName();
    }

    @Override
    public boolean wereChangesMade() {
        // Maps the widgets to profile fields as save does, so any value that save would store
        // differently counts as a change.
        TimestampProfile newTimestampProfile = new TimestampProfile();
        newTimestampProfile.setTimestampProfileType((TimestampProfileType) typeGroup.getSelectedToggle().getUserData());
        newTimestampProfile.setTimestampURL(urlField.getText());
        newTimestampProfile.setPassword(passField.getText());
        newTimestampProfile.setUsername(userField.getText());
        newTimestampProfile.setKeystoreFile(!selectedKeystoreLabel.getText().equals(FILENAME_PLACEHOLDER)
                && selectedKeystoreLabel.getText() != null
                        ? FileUtils.getRelativePath(selectedKeystoreLabel.getText()) : null);
        newTimestampProfile.setTruststoreFile(!selectedTruststoreLabel.getText().equals(FILENAME_PLACEHOLDER)
                && selectedTruststoreLabel.getText() != null
                        ? FileUtils.getRelativePath(selectedTruststoreLabel.getText()) : null);
        // Name and simple-mode flag are copied from the stored profile because the form cannot
        // edit them, so they always match in the comparison.
        newTimestampProfile.setName(timestampProfile.getName());
        newTimestampProfile.setSimpleModeTimestampProfile(timestampProfile.isSimpleModeTimestampProfile());

        return !newTimestampProfile.isSame(timestampProfile);
    }
}
