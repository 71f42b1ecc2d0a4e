/*
 * Lets the user edit the general settings: where signed output goes (the input's folder or a
 * chosen folder), the postfixes for signed and extended files, the automatic update flag, the flag
 * for NISZ timestamp notifications and the export delimiter. init reads the stored GeneralSettings
 * from the VeltavoPropertyProvider singleton, builds a four-column grid of controls and fills them
 * from those settings. save builds a fresh GeneralSettings from the controls, checks the folder
 * only when the other-folder option is chosen, and passes the result to the provider.
 * wereChangesMade builds the same object without checks or popups and compares it with the
 * provider's current settings through isSame.
 */
package hu.zensafen.keaesz.standalone.view.settings.general;

import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.GeneralSettings;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.standalone.view.settings.SettingsPane;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;
import hu.zensafen.keaesz.utils.FileUtils;

import java.io.File;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.geometry.VPos;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.RadioButton;
import javafx.scene.control.Separator;
import javafx.scene.control.TextField;
import javafx.scene.control.ToggleGroup;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.stage.DirectoryChooser;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Alkalmazás alapbeállításait kezelő pane. Itt állítható az eredmény állomány mentési mapája, az állományok
 * elnevezése, az auomatikus frissítések és a NISZ időbélyeg értesítők.
 */
public class GeneralSettingsPane extends SettingsPane {

    /** LOGGER. */
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneralSettingsPane.class);

    /** Mentett konfiguráció. */
    private GeneralSettings generalSettings;

    /** A panel középső része. */
    private GridPane centerPane;

    /** Kiíró komponens. */
    private Label titleLabel;

    /** Kiíró komponens. */
    private Label outputFolderLabel;

    /** Radiógomb csoport. */
    private ToggleGroup radioGroup;

    /** Radiógomb. */
    private RadioButton sameFolderRadio;

    /** Radiógomb. */
    private RadioButton otherFolderRadio;

    /** Kiíró komponens. */
    private Label sameFolderLabel;

    /** Szöveges beviteli mező. */
    private TextField otherFolderField;

    /** Nyomógomb. */
    private Button browseButton;

    /** Kiíró komponens. */
    private Label signPostfixLabel;

    /** Kiíró komponens. */
    private Label extendPostfixLabel;

    /** Szöveges beviteli mező. */
    private TextField signPostfixField;

    /** Szöveges beviteli mező. */
    private TextField extendPostfixField;

    /** Kiíró komponens. */
    private Label autoUpdateLabel;

    /** Jelölő négyzet. */
    private CheckBox autoUpdateCheckbox;

    /** Kiíró komponens. */
    private Label timestampAlertLabel;

    /** Jelölő négyzet. */
    private CheckBox timestampAlertCheckbox;

    /** Kiíró komponens. */
    private Label exportDelimiterLabel;

    /** Szöveges beviteli mező. */
    private TextField exportDelimiterField;

    /**
     * Konstruktor.
     */
    public GeneralSettingsPane() {
        super();
        // All controls are created and filled here, so they exist before any caller can invoke
        // save or wereChangesMade.
        init();
    }

    /**
     * Inicializálja a komponenseket, mezőket.
     */
    private void init() {
        // This may be null; the fill-in block further down is guarded, so with no stored settings
        // the controls keep their defaults: other folder selected, checkboxes cleared and text
        // fields empty.
        generalSettings = VeltavoPropertyProvider.getInstance().getConfiguration().getGeneralSettings();
        HelpUtils.setHelpId(this, HelpKeys.getValue("GeneralSettingsPane.main"));

        centerPane = new GridPane();
        // The columns hold, in order, row labels, the radio buttons and checkboxes (centered by
        // col2), the text fields, and the browse button; the column indices in the add calls below
        // follow this order.
        ColumnConstraints col1 = new ColumnConstraints();
        ColumnConstraints col2 = new ColumnConstraints();
        ColumnConstraints col3 = new ColumnConstraints();
        ColumnConstraints col4 = new ColumnConstraints();

        col1.setMinWidth(250);
        col2.setMinWidth(30);
        col3.setMinWidth(300);
        col4.setMinWidth(150);
        col2.setHalignment(HPos.CENTER);

        centerPane.getColumnConstraints().addAll(col1, col2, col3, col4);
        centerPane.setHgap(10);
        centerPane.setVgap(5);

        titleLabel = new Label(Messages.getValue("settings.general.title"));

        outputFolderLabel = new Label(Messages.getValue("settings.general.label.outputfolder"));
        radioGroup = new ToggleGroup();
        sameFolderRadio = new RadioButton();
        HelpUtils.setHelpId(sameFolderRadio, HelpKeys.getValue("GeneralSettingsPane.radioGroup"));
        sameFolderRadio.setUserData(Boolean.TRUE);
        sameFolderRadio.setToggleGroup(radioGroup);
        otherFolderRadio = new RadioButton();
        HelpUtils.setHelpId(otherFolderRadio, HelpKeys.getValue("GeneralSettingsPane.radioGroup"));
        otherFolderRadio.setUserData(Boolean.FALSE);
        otherFolderRadio.setToggleGroup(radioGroup);
        // Selecting a default here leaves the toggle group with a selection even when no stored
        // settings exist to choose one later.
        otherFolderRadio.setSelected(true);
        sameFolderLabel = new Label(Messages.getValue("settings.general.label.samefolder"));
        otherFolderField = FXUtils.getHelpCompatibleTextField();
        otherFolderField.setPromptText(Messages.getValue("settings.general.prompt.otherfolder"));
        HelpUtils.setHelpId(otherFolderField, HelpKeys.getValue("GeneralSettingsPane.otherFolderField"));
        browseButton = new Button(Messages.getValue("settings.general.button.browse"));
        // The icon is loaded from the classpath root and shown at 16 by 16 pixels on the button.
        Image icon = new Image(this.getClass().getResourceAsStream("/images/browse.png"));
        ImageView imageView = new ImageView(icon);
        imageView.setFitHeight(16);
        imageView.setFitWidth(16);
        browseButton.setGraphic(imageView);
        browseButton.setMinWidth(150);
        browseButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                DirectoryChooser directoryChooser = new DirectoryChooser();
                // The chooser starts in the typed folder only when the field is not blank and the
                // path exists; otherwise it opens at its own default location.
                if (StringUtils.isNotBlank(otherFolderField.getText()) && new File(otherFolderField.getText()).exists()) {
                    directoryChooser.setInitialDirectory(new File(otherFolderField.getText()));
                }
                // A null result means the dialog was closed without a choice; in that case the
                // field keeps its folder.
                File selectedDir = directoryChooser.showDialog(getScene().getWindow());
                if (selectedDir != null) {
                    otherFolderField.setText(selectedDir.getAbsolutePath());
                    // Picking a folder means the user wants the other-folder mode, so that radio
                    // is switched on to match the new path.
                    otherFolderRadio.setSelected(true);
                }
            }
        });

        signPostfixLabel = new Label(Messages.getValue("settings.general.label.postfix.sign"));
        signPostfixField = FXUtils.getHelpCompatibleTextField();
        signPostfixField.setPromptText(Messages.getValue("settings.general.prompt.postfix"));
        HelpUtils.setHelpId(signPostfixField, HelpKeys.getValue("GeneralSettingsPane.signPostfixField"));
        extendPostfixLabel = new Label(Messages.getValue("settings.general.label.postfix.extend"));
        extendPostfixField = FXUtils.getHelpCompatibleTextField();
        extendPostfixField.setPromptText(Messages.getValue("settings.general.prompt.postfix"));
        HelpUtils.setHelpId(extendPostfixField, HelpKeys.getValue("GeneralSettingsPane.extendPostfixField"));

        autoUpdateLabel = new Label(Messages.getValue("settings.general.label.autoupdate"));
        autoUpdateCheckbox = new CheckBox();
        HelpUtils.setHelpId(autoUpdateCheckbox, HelpKeys.getValue("GeneralSettingsPane.autoUpdateCheckbox"));

        timestampAlertLabel = new Label(Messages.getValue("settings.general.label.timestampalert"));
        timestampAlertCheckbox = new CheckBox();
        HelpUtils.setHelpId(timestampAlertCheckbox, HelpKeys.getValue("GeneralSettingsPane.timestampAlertCheckbox"));

        exportDelimiterLabel = new Label(Messages.getValue("settings.general.label.export.delimiter"));
        exportDelimiterField = FXUtils.getHelpCompatibleTextField();
        exportDelimiterField.setPromptText(Messages.getValue("settings.general.prompt.delimiter"));
        HelpUtils.setHelpId(exportDelimiterField, HelpKeys.getValue("GeneralSettingsPane.exportDelimiter"));

        // The four separators are set up the same way; each is placed later across all four
        // columns (column span 4) at rows 2, 5, 7 and 9.
        Separator separator1 = new Separator();
        separator1.setValignment(VPos.CENTER);
        separator1.setPadding(new Insets(5, 0, 5, 0));
        Separator separator2 = new Separator();
        separator2.setValignment(VPos.CENTER);
        separator2.setPadding(new Insets(5, 0, 5, 0));
        Separator separator3 = new Separator();
        separator3.setValignment(VPos.CENTER);
        separator3.setPadding(new Insets(5, 0, 5, 0));
        Separator separator4 = new Separator();
        separator4.setValignment(VPos.CENTER);
        separator4.setPadding(new Insets(5, 0, 5, 0));

        // Grid rows: 0 and 1 hold the output folder choice, 3 and 4 the postfixes, 6 automatic
        // update, 8 the timestamp notification and 10 the export delimiter.
        centerPane.add(outputFolderLabel, 0, 0);
        centerPane.add(sameFolderRadio, 1, 0);
        centerPane.add(sameFolderLabel, 2, 0);

        centerPane.add(otherFolderRadio, 1, 1);
        centerPane.add(otherFolderField, 2, 1);
        centerPane.add(browseButton, 3, 1);

        centerPane.add(separator1, 0, 2, 4, 1);

        centerPane.add(signPostfixLabel, 0, 3);
        centerPane.add(signPostfixField, 2, 3);

        centerPane.add(extendPostfixLabel, 0, 4);
        centerPane.add(extendPostfixField, 2, 4);

        centerPane.add(separator2, 0, 5, 4, 1);

        centerPane.add(autoUpdateLabel, 0, 6);
        centerPane.add(autoUpdateCheckbox, 1, 6);

        centerPane.add(separator3, 0, 7, 4, 1);

        centerPane.add(timestampAlertLabel, 0, 8);
        centerPane.add(timestampAlertCheckbox, 1, 8);

        centerPane.add(separator4, 0, 9, 4, 1);

        centerPane.add(exportDelimiterLabel, 0, 10);
        centerPane.add(exportDelimiterField, 2, 10);

        centerPane.setAlignment(Pos.CENTER);

        if (generalSettings != null) {
            // This overrides the default radio choice made during construction.
            if (generalSettings.isUseSameFolderForSignedFile()) {
                sameFolderRadio.setSelected(true);
            } else {
                otherFolderRadio.setSelected(true);
            }
            // The field shows FileUtils.getCanonicalPath of the stored folder, while save and
            // wereChangesMade pass the field text through FileUtils.getRelativePath. An untouched
            // pane compares as unchanged only if these two conversions give back the stored value.
            otherFolderField.setText(generalSettings.getSignedFileFolder() != null
                    ? FileUtils.getCanonicalPath(generalSettings.getSignedFileFolder()) : null);
            signPostfixField.setText(generalSettings.getSignedFilePostfix());
            extendPostfixField.setText(generalSettings.getExtendedFilePostfix());
            // Only the true case needs handling, because a new CheckBox starts unchecked.
            if (generalSettings.isUseAutomaticUpdate()) {
                autoUpdateCheckbox.setSelected(true);
            }
            if (generalSettings.isNoMoreNotificationForNISZTimestamping()) {
                timestampAlertCheckbox.setSelected(true);
            }
            exportDelimiterField.setText(generalSettings.getExportDelimiter());
        }

        // The title sits above the grid; the style class gives this pane the look shared by the
        // settings tabs.
        this.setTop(titleLabel);
        this.setCenter(centerPane);
        this.getStyleClass().add("settings-tab");
    }

    /**
     * Az általános beállítások mentését megvalósító metódus.
     * <p/>
     * {@inheritDoc}
     *
     * @return igaz, ha nem volt hiba
     */
    @Override
    public boolean save() {
        // A new object is filled instead of changing the cached one, so a rejected save leaves the
        // stored settings as they were.
        GeneralSettings newGeneralSettings = new GeneralSettings();

        newGeneralSettings.setUseSameFolderForSignedFile(sameFolderRadio.isSelected());
        newGeneralSettings.setUseAutomaticUpdate(autoUpdateCheckbox.isSelected());
        newGeneralSettings.setNoMoreNotificationForNISZTimestamping(timestampAlertCheckbox.isSelected());
        // The folder is checked and stored only in other-folder mode; in same-folder mode no
        // folder is set on the new settings.
        if (!newGeneralSettings.isUseSameFolderForSignedFile()) {
            // A null or empty field is rejected with the no-folder warning, and false tells the
            // caller that nothing was saved.
            if (otherFolderField.getText() == null || otherFolderField.getText().isEmpty()) {
                FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.wrong"),
                        Messages.getValue("settings.general.alert.nofolder"), getScene().getWindow());
                otherFolderRadio.setSelected(true);
                return false;
            }
            // The path must exist and be a directory; for example, a path to a regular file is
            // rejected with the wrong-folder warning.
            if (!new File(otherFolderField.getText()).exists() || !new File(otherFolderField.getText()).isDirectory()) {
                FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.wrong"),
                        Messages.getValue("settings.general.alert.wrongfolder"), getScene().getWindow());
                // Keeps the other-folder option selected while the warning is shown, so the user
                // stays on the input that needs fixing.
                otherFolderRadio.setSelected(true);
                return false;
            }
            newGeneralSettings.setSignedFileFolder(FileUtils.getRelativePath(otherFolderField.getText()));
        }
        // The postfixes and the delimiter are stored as typed, with no checks, so empty text is
        // accepted.
        newGeneralSettings.setSignedFilePostfix(signPostfixField.getText());
        newGeneralSettings.setExtendedFilePostfix(extendPostfixField.getText());
        newGeneralSettings.setExportDelimiter(exportDelimiterField.getText());

        // This is reached only when every check above has passed; returning true reports success
        // to the caller.
        VeltavoPropertyProvider.getInstance().setGeneralSettings(newGeneralSettings);

        return true;
    }

    /**
     * Megvizsgálja, hogy módosítva lettek-e az adatok.
     * <p/>
     * {@inheritDoc}
     *
     * @return {@code true}, ha módosítás történt, {@code false} egyébként
     */
    @Override
    public boolean wereChangesMade() {
        // This builds the same object as save but without checks or popups, so it works on any
        // state of the controls, including an empty or invalid folder field.
        GeneralSettings newGeneralSettings = new GeneralSettings();
        newGeneralSettings.setUseSameFolderForSignedFile(sameFolderRadio.isSelected());
        newGeneralSettings.setUseAutomaticUpdate(autoUpdateCheckbox.isSelected());
        newGeneralSettings.setNoMoreNotificationForNISZTimestamping(timestampAlertCheckbox.isSelected());
        // Unlike save, the folder is filled in whatever the radio state, and only a null field
        // gives a null folder.
        newGeneralSettings.setSignedFileFolder(otherFolderField.getText() != null ?
                FileUtils.getRelativePath(otherFolderField.getText()) : null);
        newGeneralSettings.setSignedFilePostfix(signPostfixField.getText());
        newGeneralSettings.setExtendedFilePostfix(extendPostfixField.getText());
        newGeneralSettings.setExportDelimiter(exportDelimiterField.getText());

        // The settings are read again instead of using the copy cached by init, so the comparison
        // uses the latest stored values, including those written by an earlier successful save.
        generalSettings = VeltavoPropertyProvider.getInstance().getConfiguration().getGeneralSettings();
        return !generalSettings.isSame(newGeneralSettings);
    }
}
