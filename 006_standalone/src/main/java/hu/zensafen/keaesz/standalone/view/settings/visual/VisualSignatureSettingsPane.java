/*
 * Shows a three-tab editor (general, text, image) for one VisualSignatureProfile and writes the
 * edits back into it. The constructor builds every control, then load copies the profile's values
 * into them, and listeners keep linked controls in step: the visibility checkboxes enable tabs,
 * the alignment combos relabel the coordinate fields, and each colour picker and opacity slider
 * update each other. save checks the text and image inputs, then
 * setVisualSignatureSettingsByCurrentData copies every control back into the held profile.
 * wereChangesMade and generatePreviewImage use the same copy method on a fresh profile, so the
 * held profile is left untouched. The preview fills text placeholders from a configured
 * certificate where one can be read, renders the image and shows it in a modal window.
 */
package hu.zensafen.keaesz.standalone.view.settings.visual;

import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;
import eu.europa.esig.dss.pades.signature.visible.ImageAndResolution;
import eu.europa.esig.dss.pades.signature.visible.ImageUtils;
import eu.europa.esig.dss.token.AbstractSignatureTokenConnection;
import eu.europa.esig.dss.token.DSSPrivateKeyEntry;
import eu.europa.esig.dss.x509.CertificateToken;

import hu.zensafen.common.javafx.TabbedPane;
import hu.zensafen.keaesz.sign.model.SignRequest;
import hu.zensafen.keaesz.sign.model.StoreType;
import hu.zensafen.keaesz.sign.service.KEAESZSecurityProvider;
import hu.zensafen.keaesz.sign.service.SignServiceUtil;
import hu.zensafen.keaesz.standalone.config.DefaultConfiguration;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.CertificateProfile;
import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.JKSCertificateProfile;
import hu.zensafen.keaesz.standalone.model.MSCAPICertificateProfile;
import hu.zensafen.keaesz.standalone.model.P11CertificateProfile;
import hu.zensafen.keaesz.standalone.model.P12CertificateProfile;
import hu.zensafen.keaesz.standalone.model.VisualSignatureProfile;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.CertificateProfileHelper;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.standalone.view.settings.SettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.visual.converter.AlignmentComboConverter;
import hu.zensafen.keaesz.standalone.view.settings.visual.converter.RotationComboBoxConverter;
import hu.zensafen.keaesz.standalone.view.settings.visual.converter.TextAlignmentComboConverter;
import hu.zensafen.keaesz.standalone.view.settings.visual.converter.TextPositionComboConverter;
import hu.zensafen.keaesz.standalone.view.settings.visual.converter.VisualSignatureAlignmentVerticalComboBoxConverter;
import hu.zensafen.keaesz.standalone.view.utils.EditableIntSpinner;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;
import hu.zensafen.keaesz.standalone.visualsignature.VisualSignatureUtils;
import hu.zensafen.keaesz.visualsignature.VisualSignatureService;
import hu.zensafen.keaesz.visualsignature.model.VisualSignatureModeEnum;
import hu.zensafen.keaesz.visualsignature.model.VisualSignaturePage;

import java.awt.GraphicsEnvironment;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.embed.swing.SwingFXUtils;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.TextArea;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import javax.imageio.ImageIO;

import org.apache.commons.lang.BooleanUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.SystemUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Vizuális aláírás beállításait tartalmazó panel
 *
 */
public class VisualSignatureSettingsPane extends SettingsPane {

    /**
     * Used for load failures, certificate read warnings during preview, and interrupted delay
     * threads.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(VisualSignatureSettingsPane.class);

    /**
     * Upper bound on typed characters in the signature text. It is enforced by the maxLength key
     * filter and shown as the denominator of the "n/500" counter.
     */
    private static final int TEXT_MAX_LENGTH = 500;

    /**
     * Lower bound of textSizeSpinner; together with FONT_SIZE_MAX it limits the font size stored
     * in the profile.
     */
    private static final int FONT_SIZE_MIN = 3;

    private static final int FONT_SIZE_MAX = 30;

    /**
     * Upper bound of otherPageSpinner, whose lower bound is 1. That keeps a declared page apart
     * from the 0 and -1 codes used for first and last page.
     */
    private static final int MAX_PAGE_NUMBER = 99999;

    /**
     * Lower bound of the imageWidth spinner; its upper bound is the A4 page width from
     * VisualSignatureService.
     */
    private static final int MIN_IMAGE_WIDTH = 50;

    private static final int MIN_IMAGE_HEIGHT = 50;

    /**
     * Used both as the fit size of the image preview and as the width load falls back to when the
     * profile has none.
     */
    private static final int DEFAULT_IMAGE_WIDTH = 230;

    private static final int DEFAULT_IMAGE_HEIGHT = 230;

    /**
     * Fixed size of the text area's own font, separate from the signature font size in
     * textSizeSpinner, which changeTextCss does not read.
     */
    private static final int TEXTFIELD_FONT_SIZE = 14;

    /**
     * Static converters are shared by every pane instance; each is set on its matching combo box
     * in the init methods.
     */
    private static final RotationComboBoxConverter ROTATION_COMBOBOX_CONVERTER = new RotationComboBoxConverter();

    private static final TextPositionComboConverter TEXT_POSITION_COMBO_CONVERTER = new TextPositionComboConverter();

    private static final TextAlignmentComboConverter TEXT_ALIGNMENT_COMBO_CONVERTER = new TextAlignmentComboConverter();

    private static final AlignmentComboConverter ALIGNMENT_COMBO_CONVERTER = new AlignmentComboConverter();

    private static final VisualSignatureAlignmentVerticalComboBoxConverter SIGNATURE_ALIGNMENT_VERTICAL_COMBO_BOX_CONVERTER =
            new VisualSignatureAlignmentVerticalComboBoxConverter();

    private TabbedPane tabbedPane;

    private VBox generalTabContent;

    /**
     * Its selected state, together with imageVisible, decides the profile mode on save and whether
     * the Text tab is enabled.
     */
    private CheckBox textVisible;

    private HBox alignmentChapter;

    private CheckBox imageVisible;

    private Button generateImagePreviewButton;

    private ComboBox<SignatureImageParameters.VisualSignatureAlignmentVertical> visualSignatureAlignmentVerticalComboBox;

    /**
     * NONE here turns the X field into an absolute position; any other value makes it a margin.
     * The listener in initGeneral switches the label to match.
     */
    private ComboBox<SignatureImageParameters.VisualSignatureAlignmentHorizontal> alignmentCombo;

    /**
     * FIRST, LAST and DECLARED are stored in the profile's page number as 0, -1 and the spinner
     * value.
     */
    private ComboBox<VisualSignaturePage> visualSignaturePageComboBox;

    /**
     * Shown and laid out only while DECLARED is selected in visualSignaturePageComboBox.
     */
    private EditableIntSpinner otherPageSpinner;

    private Label coordinateXLabel;

    private Label coordinateYLabel;

    private EditableIntSpinner coordinateXSpinner;

    private EditableIntSpinner coordinateYSpinner;

    private ComboBox<SignatureImageParameters.VisualSignatureRotation> rotationComboBox;

    private ColorPicker backgroundColorPicker;

    private Slider backgroundOpacitySlider;

    private Label backgroundOpacityValueLabel;

    private VBox textTabContent;

    private VBox textTabFieldContent;

    private HBox textChapter;

    /**
     * Signature text input. changeTextCss restyles it so its font, colours and alignment match the
     * choices on the Text tab.
     */
    private TextArea textField;

    /**
     * Shows "current/500". It is updated by the length listener and set once explicitly in load.
     */
    private Label currentTextLength;

    private ComboBox<String> fontComboBox;

    private EditableIntSpinner textSizeSpinner;

    private ComboBox<SignatureImageTextParameters.SignerTextHorizontalAlignment> textAlignmentCombo;

    private ColorPicker textColorPicker;

    private ColorPicker textBackgroundColorPicker;

    /**
     * Slider from 0 to 100 whose value divided by 100 becomes the alpha of the text background
     * colour.
     */
    private Slider textBackgroundOpacitySlider;

    private Label textBackgroundOpacityValueLabel;

    private HBox textPositionChapter;

    private ComboBox<SignatureImageTextParameters.SignerPosition> textPositionCombo;

    private BorderPane imageTabContent;

    private VBox imageTabFieldContent;

    private EditableIntSpinner imageWidth;

    private EditableIntSpinner imageHeight;

    private Button imageBrowseButton;

    /**
     * Preview of the chosen image file, fitted into 230 by 230 with its aspect ratio kept.
     */
    private ImageView imagePreview;

    /**
     * Most recently decoded image, set both by the browse button and by load.
     */
    private Image image;

    /**
     * Holds either the absolute path of the chosen image or the no-image message. save and
     * setVisualSignatureSettingsByCurrentData compare the text with that message to decide whether
     * an image is selected.
     */
    private Label imagePathText;

    /**
     * A single ImageView reused for each preview window. generatePreviewImage sets or clears its
     * image, and the button handler opens a window only when an image is present.
     */
    private ImageView generatedPreview;

    /**
     * The profile being edited. save writes into it, and wereChangesMade compares the current
     * controls against it.
     */
    private VisualSignatureProfile visualSignatureProfile;

    /**
     * Konstruktor, létrehozza a beállítás felületet a kiválasztott profil másolatával
     */
    public VisualSignatureSettingsPane() {
        // Takes copy() of the selected profile. Edits land in that object, and save then passes it
        // to saveSelectedVisualSignatureProfile.
        visualSignatureProfile = VeltavoPropertyProvider.getInstance().getSelectedVisualSignatureProfile().copy();
        init();
    }

    /**
     * Konstruktor
     *
     * @param visualSignatureProfile logikai dto a vizuális aláírás workflow beállításaival
     */
    public VisualSignatureSettingsPane(VisualSignatureProfile visualSignatureProfile) {
        // Keeps the caller's instance itself, so save and setVisualSignatureSettingsByCurrentData
        // write straight into the object passed in.
        this.visualSignatureProfile = visualSignatureProfile;
        init();
    }

    /**
     * The order matters. The three init methods must create the tab contents before the map below
     * refers to them, and tabbedPane must exist before load, because load and the checkbox
     * listeners call setTabDisabled on it.
     */
    private void init() {

        // Created first; the preview button built in initGeneral uses this view whenever it is
        // clicked.
        generatedPreview = new ImageView();
        HelpUtils.setHelpId(generatedPreview, HelpKeys.getValue("VisualSignatureSettingsPane.generatedPreview"));
        generatedPreview.setPreserveRatio(true);
        initGeneral();
        initText();
        initImage();

        // A LinkedHashMap keeps the tabs in insertion order: general, text, image. The localized
        // titles are also the keys later passed to setTabDisabled and setTabButtonOnAction, so the
        // titles must differ.
        Map<String, Pane> tabs = new LinkedHashMap<>();

        tabs.put(Messages.getValue("settings.visual.generalTab.title"), generalTabContent);
        tabs.put(Messages.getValue("settings.visual.textTab.title"), textTabContent);
        tabs.put(Messages.getValue("settings.visual.imageTab.title"), imageTabContent);

        tabbedPane = new TabbedPane(tabs);
        tabbedPane.setOuterInsets(new Insets(5.0, 5.0, 5.0, 5.0));
        tabbedPane.setInnerInsets(new Insets(0.0, 0.0, 0.0, 0.0));
        tabbedPane.setTabButtonWidth(100);
        this.setCenter(tabbedPane);
        // Pressing the Text tab reapplies the text styling after 100 ms, which gives the tab
        // content time to be shown first. A new thread waits and the styling runs on the FX thread.
        tabbedPane.setTabButtonOnAction(Messages.getValue("settings.visual.textTab.title"), event -> {
            Runnable runnable = () -> {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                    LOGGER.trace("", e);
                }
                Platform.runLater(() -> changeTextCss(
                        fontComboBox.getValue(),
                        textColorPicker.getValue(),
                        textBackgroundColorPicker.getValue(),
                        textAlignmentCombo.getValue()));
            };
            new Thread(runnable).start();
        });

        // Runs last, when every control and listener exists, so setting values here also fires the
        // label, tab and style listeners.
        load();
    }

    /**
     * Builds the general tab. It holds the visibility checkboxes with the preview button, the
     * margin or position spinners with rotation, the alignment and page selectors, and the
     * signature background colour with its opacity.
     */
    private void initGeneral() {

        generalTabContent = createTabContent();

        textVisible = createCheckBox(Messages.getValue("settings.visual.textTab.label.textVisible"));
        HelpUtils.setHelpId(textVisible, HelpKeys.getValue("VisualSignatureSettingsPane.textVisible"));
        // BooleanUtils.isTrue treats a null value as false, so a null state disables the Text tab
        // just as unchecking does.
        textVisible.selectedProperty().addListener((observable, oldValue, newValue) -> {
            tabbedPane.setTabDisabled(Messages.getValue("settings.visual.textTab.title"), !BooleanUtils.isTrue(newValue));
            // Passes the new text state together with the image checkbox's current state; the
            // preview button stays enabled while at least one is checked.
            toggleGenereatePreviewButtonEnabled(newValue, imageVisible.isSelected());

        });
        imageVisible = createCheckBox(Messages.getValue("settings.visual.imageTab.label.imageVisible"));
        HelpUtils.setHelpId(imageVisible, HelpKeys.getValue("VisualSignatureSettingsPane.imageVisible"));
        // Mirror of the text listener for the Image tab. tabbedPane is only read when the listener
        // fires, and that first happens in load, after tabbedPane exists.
        imageVisible.selectedProperty().addListener((observable, oldValue, newValue) -> {
            tabbedPane.setTabDisabled(Messages.getValue("settings.visual.imageTab.title"), !BooleanUtils.isTrue(newValue));
            toggleGenereatePreviewButtonEnabled(textVisible.isSelected(), newValue);
        });
        HBox modeBox = new HBox(10);
        modeBox.setAlignment(Pos.CENTER_LEFT);
        modeBox.setPadding(new Insets(0, 0, 5, 0));
        generateImagePreviewButton = createGeneratePreviewButton();
        modeBox.getChildren().addAll(textVisible, imageVisible, generateImagePreviewButton);
        generalTabContent.getChildren().add(modeBox);
        generalTabContent.getChildren().add(createLabel(Messages.getValue("settings.visual.generalTab.label.margo")));
        HBox margoChapter = createChapter();
        // The A4 page size is used as the bound for X and Y and
        // for the image width and height.
        coordinateXSpinner = createSpinner(0, VisualSignatureService.A4_PAGE_WIDTH);
        coordinateXLabel = createText(Messages.getValue("settings.visual.generalTab.label.margoHorizontal"));
        HelpUtils.setHelpId(coordinateXSpinner, HelpKeys.getValue("VisualSignatureSettingsPane.coordinateXSpinner"));
        margoChapter.getChildren().add(createField(coordinateXLabel, coordinateXSpinner));
        coordinateYSpinner = createSpinner(0, VisualSignatureService.A4_PAGE_HEIGHT);
        coordinateYLabel = createText(Messages.getValue("settings.visual.generalTab.label.margoVertical"));
        HelpUtils.setHelpId(coordinateYSpinner, HelpKeys.getValue("VisualSignatureSettingsPane.coordinateYSpinner"));
        margoChapter.getChildren().add(createField(coordinateYLabel, coordinateYSpinner));
        rotationComboBox = createCombobox(SignatureImageParameters.VisualSignatureRotation.values());
        rotationComboBox.setConverter(ROTATION_COMBOBOX_CONVERTER);
        HelpUtils.setHelpId(rotationComboBox, HelpKeys.getValue("VisualSignatureSettingsPane.rotationComboBox"));
        margoChapter.getChildren().add(createField(Messages.getValue("settings.visual.generalTab.label.rotation"), rotationComboBox));

        generalTabContent.getChildren().add(margoChapter);
        generalTabContent.getChildren().add(createLabel(Messages.getValue("settings.visual.generalTab.label.alignment")));

        alignmentChapter = createChapter();

        alignmentCombo = createCombobox(SignatureImageParameters.VisualSignatureAlignmentHorizontal.values());
        alignmentCombo.setConverter(ALIGNMENT_COMBO_CONVERTER);
        HelpUtils.setHelpId(alignmentCombo, HelpKeys.getValue("VisualSignatureSettingsPane.alignmentCombo"));
        // For example, choosing NONE relabels the X spinner as a position, and choosing RIGHT
        // relabels it as the horizontal margin. The spinner's value is left unchanged.
        alignmentCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
            switch (newValue) {
                case NONE:
                    coordinateXLabel.setText(Messages.getValue("settings.visual.generalTab.label.positionX"));
                    break;
                default:
                    coordinateXLabel.setText(Messages.getValue("settings.visual.generalTab.label.margoHorizontal"));
                    break;
            }
        });
        alignmentChapter.getChildren().add(
                createField(Messages.getValue("settings.visual.generalTab.label.horizontalAlignment"), alignmentCombo));

        visualSignatureAlignmentVerticalComboBox = createCombobox(SignatureImageParameters.VisualSignatureAlignmentVertical.values());
        visualSignatureAlignmentVerticalComboBox.setConverter(SIGNATURE_ALIGNMENT_VERTICAL_COMBO_BOX_CONVERTER);
        HelpUtils.setHelpId(visualSignatureAlignmentVerticalComboBox, HelpKeys.getValue("VisualSignatureSettingsPane" +
                ".visualSignatureAlignmentVerticalComboBox"));
        // Same relabelling for Y: NONE shows a vertical position label, and any other vertical
        // alignment shows the vertical margin label.
        visualSignatureAlignmentVerticalComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            switch (newValue) {
                case NONE:
                    coordinateYLabel.setText(Messages.getValue("settings.visual.generalTab.label.positionY"));
                    break;
                default:
                    coordinateYLabel.setText(Messages.getValue("settings.visual.generalTab.label.margoVertical"));
                    break;
            }
        });
        alignmentChapter.getChildren().add(
                createField(Messages.getValue("settings.visual.generalTab.label.verticalAlignment"), visualSignatureAlignmentVerticalComboBox));

        visualSignaturePageComboBox = createCombobox(VisualSignaturePage.values());
        HelpUtils.setHelpId(visualSignaturePageComboBox, HelpKeys.getValue("VisualSignatureSettingsPane.visualSignaturePageComboBox"));
        // otherPageSpinner is created just below. The listener reads it only when the value
        // changes, which first happens in load. setManaged(false) also removes the hidden spinner
        // from layout, so it leaves no gap.
        visualSignaturePageComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            if (VisualSignaturePage.DECLARED.equals(newValue)) {
                otherPageSpinner.setVisible(true);
                otherPageSpinner.setManaged(true);
            } else {
                otherPageSpinner.setVisible(false);
                otherPageSpinner.setManaged(false);
            }
        });
        alignmentChapter.getChildren().add(
                createField(Messages.getValue("settings.visual.generalTab.label.page"), visualSignaturePageComboBox));

        // The range starts at 1, so a declared page never turns into the 0 that stands for FIRST.
        otherPageSpinner = createSpinner(1, MAX_PAGE_NUMBER);
        HelpUtils.setHelpId(otherPageSpinner, HelpKeys.getValue("VisualSignatureSettingsPane.otherPageSpinner"));
        alignmentChapter.getChildren().add(createField(Messages.getValue(""), otherPageSpinner));
        generalTabContent.getChildren().add(alignmentChapter);
        generalTabContent.getChildren().add(createLabel(Messages.getValue("settings.visual.generalTab.label.signature")));

        HBox signatureChapter = createChapter();
        backgroundColorPicker = createColorPicker();
        HelpUtils.setHelpId(backgroundColorPicker, HelpKeys.getValue("VisualSignatureSettingsPane.backgroundColorPicker"));
        signatureChapter.getChildren().add(
                createField(Messages.getValue("settings.visual.generalTab.label.backgroundColor"), backgroundColorPicker));

        // The value label is created before the slider because the slider's listener writes into
        // it.
        backgroundOpacityValueLabel = createOpacityValueTextLabel();
        backgroundOpacitySlider = createOpacitySlider(backgroundOpacityValueLabel, backgroundColorPicker);
        HelpUtils.setHelpId(backgroundOpacitySlider, HelpKeys.getValue("VisualSignatureSettingsPane.backgroundOpacitySlider"));

        signatureChapter.getChildren().add(
                createField(Messages.getValue("settings.visual.generalTab.label.backgroundOpacity"), backgroundOpacitySlider));
        HelpUtils.setHelpId(backgroundOpacityValueLabel, HelpKeys.getValue("VisualSignatureSettingsPane.backgroundOpacityValueLabel"));
        signatureChapter.getChildren().add(backgroundOpacityValueLabel);
        // Links the other direction: a new picker colour moves the slider and label to that
        // colour's opacity.
        setColorPickerValueChangeListsener(backgroundColorPicker, backgroundOpacitySlider, backgroundOpacityValueLabel);
        generalTabContent.getChildren().add(signatureChapter);
    }

    /**
     * Builds the text tab: the text area with its length counter, the font, size, alignment and
     * colour controls, and the text position with its background colour and opacity.
     */
    private void initText() {
        textTabContent = createTabContent();
        textTabFieldContent = createChapterBlock();

        HBox textSignature = createChapter(false);
        textSignature.getChildren().add(createLabel(Messages.getValue("settings.visual.textTab.label.text")));
        currentTextLength = new Label("");
        textSignature.getChildren().add(currentTextLength);
        textTabFieldContent.getChildren().add(textSignature);

        textField = FXUtils.getHelpCompatibleTextArea();

        HelpUtils.setHelpId(textField, HelpKeys.getValue("VisualSignatureSettingsPane.textonly.textField"));
        // A KEY_TYPED filter on the area. Once the text reaches 500 characters, further typed
        // characters are consumed before they are inserted.
        textField.addEventFilter(KeyEvent.KEY_TYPED, maxLength(TEXT_MAX_LENGTH));
        // Fires on every length change, whether from typing or from setText in load, and rewrites
        // the counter, for example "42/500".
        textField.lengthProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> observable, Number oldValue, Number newValue) {
                currentTextLength.setText(newValue.toString() + "/" + Integer.toString(TEXT_MAX_LENGTH));
            }
        });
        // A preferred width of Integer.MAX_VALUE lets the text area take all the horizontal room
        // its container gives it.
        textField.setPrefWidth(Integer.MAX_VALUE);
        textField.setMaxHeight(80);
        HBox textFieldChapter = createChapter();
        textFieldChapter.getChildren().add(createField(textField));
        textTabFieldContent.getChildren().add(textFieldChapter);
        textTabFieldContent.getChildren().add(createLabel(Messages.getValue("settings.visual.textTab.label.textChapter")));
        textChapter = createChapter();
        // Font names come from the AWT local graphics environment, the same family names AWT
        // drawing code can use.
        fontComboBox = createCombobox(GraphicsEnvironment.getLocalGraphicsEnvironment().getAvailableFontFamilyNames());
        // Each of the four style inputs re-runs changeTextCss with its new value plus the current
        // values of the other three. Controls created further down are read only when a listener
        // fires, which happens after init.
        fontComboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
            changeTextCss(
                    newValue,
                    textColorPicker.getValue(),
                    textBackgroundColorPicker.getValue(),
                    textAlignmentCombo.getValue());
        });
        HelpUtils.setHelpId(fontComboBox, HelpKeys.getValue("VisualSignatureSettingsPane.textonly.fontComboBox"));
        textChapter.getChildren().add(createField(Messages.getValue("settings.visual.textTab.label.font"), fontComboBox));
        textSizeSpinner = createSpinner(FONT_SIZE_MIN, FONT_SIZE_MAX);
        HelpUtils.setHelpId(textSizeSpinner, HelpKeys.getValue("VisualSignatureSettingsPane.textonly.textSizeSpinner"));
        textChapter.getChildren().add(createField(Messages.getValue("settings.visual.textTab.label.size"), textSizeSpinner));
        textAlignmentCombo = createCombobox(SignatureImageTextParameters.SignerTextHorizontalAlignment.values());
        textAlignmentCombo.setConverter(TEXT_ALIGNMENT_COMBO_CONVERTER);
        textAlignmentCombo.valueProperty().addListener((observable, oldValue, newValue) -> {
            changeTextCss(
                    fontComboBox.getValue(),
                    textColorPicker.getValue(),
                    textBackgroundColorPicker.getValue(),
                    newValue);
        });
        HelpUtils.setHelpId(textAlignmentCombo, HelpKeys.getValue("VisualSignatureSettingsPane.textonly.alignmentCombo"));
        textChapter.getChildren().add(createField(Messages.getValue("settings.visual.textTab.label.alignment"), textAlignmentCombo));
        textColorPicker = createColorPicker();
        textColorPicker.valueProperty().addListener((observable, oldValue, newValue) -> {
            changeTextCss(
                    fontComboBox.getValue(),
                    newValue,
                    textBackgroundColorPicker.getValue(),
                    textAlignmentCombo.getValue());
        });
        HelpUtils.setHelpId(textColorPicker, HelpKeys.getValue("VisualSignatureSettingsPane.both.textColorPicker"));
        textChapter.getChildren().add(createField(Messages.getValue("settings.visual.textTab.label.color"), textColorPicker));
        textTabFieldContent.getChildren().add(textChapter);
        textTabFieldContent.getChildren().add(createLabel(Messages.getValue("settings.visual.textTab.label.positionAndBackground")));

        textPositionChapter = createChapter();
        textPositionCombo = createCombobox(SignatureImageTextParameters.SignerPosition.values());
        textPositionCombo.setConverter(TEXT_POSITION_COMBO_CONVERTER);
        HelpUtils.setHelpId(textPositionCombo, HelpKeys.getValue("VisualSignatureSettingsPane.textonly.textPositionCombo"));
        textPositionChapter.getChildren().add(
                createField(Messages.getValue("settings.visual.textTab.label.textPosition"), textPositionCombo));
        textTabFieldContent.getChildren().add(textPositionChapter);
        textBackgroundColorPicker = createColorPicker();
        textBackgroundColorPicker.valueProperty().addListener((observable, oldValue, newValue) -> {
            changeTextCss(
                    fontComboBox.getValue(),
                    textColorPicker.getValue(),
                    newValue,
                    textAlignmentCombo.getValue());
        });
        HelpUtils.setHelpId(textBackgroundColorPicker, HelpKeys.getValue("VisualSignatureSettingsPane.textonly.textBackgroundColorPicker"));
        textPositionChapter.getChildren().add(
                createField(Messages.getValue("settings.visual.textTab.label.backgroundColor"), textBackgroundColorPicker));
        textBackgroundOpacityValueLabel = createOpacityValueTextLabel();
        textBackgroundOpacitySlider = createOpacitySlider(textBackgroundOpacityValueLabel, textBackgroundColorPicker);
        HelpUtils.setHelpId(textBackgroundOpacitySlider, HelpKeys.getValue("VisualSignatureSettingsPane.textonly.textBackgroundOpacitySlider"));
        textPositionChapter.getChildren().add(
                createField(Messages.getValue("settings.visual.generalTab.label.backgroundOpacity"), textBackgroundOpacitySlider));
        HelpUtils.setHelpId(textBackgroundOpacityValueLabel, HelpKeys.getValue("VisualSignatureSettingsPane.textonly.textBackgroundOpacityValueLabel"));
        textPositionChapter.getChildren().add(textBackgroundOpacityValueLabel);
        setColorPickerValueChangeListsener(textBackgroundColorPicker, textBackgroundOpacitySlider, textBackgroundOpacityValueLabel);
        textTabContent.getChildren().add(textTabFieldContent);

        // Forces a layout and CSS pass on the text fields right after they are built.
        textTabFieldContent.layout();
        textTabFieldContent.applyCss();
    }

    /**
     * Builds the image tab as a two-column grid, with the size and browse controls on the left and
     * the preview on the right. The chosen path label sits at the bottom of the BorderPane.
     */
    private void initImage() {
        imageTabContent = new BorderPane();
        imageTabContent.setStyle("-fx-padding: 12px;");
        imageTabFieldContent = createChapterBlock();

        GridPane gridPane = new GridPane();
        gridPane.setHgap(30);

        ColumnConstraints leftColumn = new ColumnConstraints();
        ColumnConstraints rightColumn = new ColumnConstraints();

        gridPane.getColumnConstraints().addAll(leftColumn, rightColumn);

        VBox leftColumnChapter = createChapterBlock();
        leftColumnChapter.getChildren().add(createLabel(Messages.getValue("settings.visual.imageTab.label.image")));

        HBox imageChapter = createChapter();
        // Width and height are bounded from 50 up to the A4 page width and height that also bound
        // the coordinates.
        imageWidth = createSpinner(MIN_IMAGE_WIDTH, VisualSignatureService.A4_PAGE_WIDTH);
        HelpUtils.setHelpId(imageWidth, HelpKeys.getValue("VisualSignatureSettingsPane.imageWidth"));
        imageChapter.getChildren().addAll(
                createField(Messages.getValue("settings.visual.imageTab.label.imageWidth"), imageWidth)
        );
        imageHeight = createSpinner(MIN_IMAGE_HEIGHT, VisualSignatureService.A4_PAGE_HEIGHT);
        HelpUtils.setHelpId(imageHeight, HelpKeys.getValue("VisualSignatureSettingsPane.imageHeight"));
        imageChapter.getChildren().addAll(
                createField(Messages.getValue("settings.visual.imageTab.label.imageHeight"), imageHeight)
        );

        leftColumnChapter.getChildren().add(imageChapter);

        leftColumnChapter.getChildren().add(createLabel(Messages.getValue("settings.visual.imageTab.label.imageSelect")));
        HBox imageSelectChapter = createChapter();
        imageBrowseButton = new Button(Messages.getValue("settings.visual.imageTab.button.image.label"));
        HelpUtils.setHelpId(imageBrowseButton, HelpKeys.getValue("VisualSignatureSettingsPane.imageBrowseButton"));
        imageBrowseButton.setMinWidth(150);
        // Registers a filter per supported format, then a combined filter made from all of their
        // extensions. The combined filter is added last and preselected.
        imageBrowseButton.setOnAction(event -> {
            FileChooser fileChooser = new FileChooser();
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "GIF - Graphics Interchange Format (*.gif)", "*.gif", "*.GIF"));
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "TIFF - Tagged Image File Format (*.tif, *.tiff)", "*.tif", "*.tiff", "*.TIF", "*.TIFF"));
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "PCX - ZSoft Corporation Image File (*.gif)", "*.pcx", "*.PCX"));
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "BMP - Bitmap Image File (*.bmp)", "*.bmp", "*.BMP"));
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "WBMP - Wireless Application Protocol Bitmap Format (*.wbmp)", "*.wbmp", "*.WBMP"));
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "PNG - Portable Network Graphics (*.png)", "*.png", "*.PNG"));
            fileChooser.getExtensionFilters().add(new FileChooser.ExtensionFilter(
                    "JPEG - Joint Photographic Experts Group (*.jpg, *.jpeg)", "*.jpg", "*.jpeg", "*.JPG", "*.JPEG"));
            List<String> allExtensionList = new ArrayList<>();
            fileChooser.getExtensionFilters().forEach(
                    extensionFilter -> allExtensionList.addAll(extensionFilter.getExtensions())
            );
            // Array sized to the collected list so toArray fills it directly.
            String[] allExtensions = new String[allExtensionList.size()];
            FileChooser.ExtensionFilter allExtensionFilter = new FileChooser.ExtensionFilter(
                    "All Graphics Format", allExtensionList.toArray(allExtensions));
            fileChooser.getExtensionFilters().add(allExtensionFilter);
            fileChooser.setSelectedExtensionFilter(allExtensionFilter);
            // A cancelled dialog returns null, which leaves the current path and preview
            // unchanged. When ImageIO cannot read the file, both stay unchanged as well.
            File selectedFile = fileChooser.showOpenDialog(getScene().getWindow());
            // isFile rejects directories and paths that no longer exist.
            if (selectedFile != null && selectedFile.isFile()) {
                try {
                    BufferedImage bufferedImage = ImageIO.read(selectedFile);
                    // ImageIO.read returns null when no registered reader can decode the file.
                    // Throwing here sends that case down the same catch path as a read error.
                    if (bufferedImage == null) {
                        throw new IOException("No image reader for " + selectedFile);
                    }
                    image = SwingFXUtils.toFXImage(bufferedImage, null);
                    imagePreview.setImage(image);
                    // The absolute path shown here is what setVisualSignatureSettingsByCurrentData
                    // later turns into the profile's image path.
                    imagePathText.setText(selectedFile.getAbsolutePath());
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
            }
        });
        // Starts with the no-image message, so an untouched pane counts as having no image
        // selected.
        imagePathText = createLeadingOverrunText(Messages.getValue("settings.visual.alert.noimage"));
        HelpUtils.setHelpId(imagePathText, HelpKeys.getValue("VisualSignatureSettingsPane.imageBrowseButton"));
        imageSelectChapter.getChildren().add(createField(imageBrowseButton));
        leftColumnChapter.getChildren().add(imageSelectChapter);
        gridPane.add(leftColumnChapter, 0, 0);

        // The browse handler above refers to this view, but only when clicked, by which time it
        // exists.
        imagePreview = new ImageView();
        HelpUtils.setHelpId(imagePreview, HelpKeys.getValue("VisualSignatureSettingsPane.imageBrowseButton"));
        imagePreview.setFitWidth(DEFAULT_IMAGE_WIDTH);
        imagePreview.setFitHeight(DEFAULT_IMAGE_HEIGHT);
        imagePreview.setPreserveRatio(true);
        gridPane.add(imagePreview, 1, 0);

        imageTabFieldContent.getChildren().addAll(gridPane);

        VBox.setVgrow(gridPane, Priority.ALWAYS);
        imageTabContent.setCenter(imageTabFieldContent);
        imageTabContent.setBottom(imagePathText);

        imageTabFieldContent.applyCss();
        imageTabFieldContent.layout();

        // For the configured no-signature profile, all three tab contents are disabled. The
        // visibility checkboxes sit inside the general tab, so they cannot be changed either.
        if (visualSignatureProfile.getName().equals(DefaultConfiguration.VISUAL_SIGNATURE_NO_SIGNATURE_PROFILE)) {
            setDisableSettings(true);
        }
    }

    /**
     * Returns false after showing a warning if checked text is empty, or if a checked image has no
     * path or points to a missing file or a directory. Otherwise it copies the controls into the
     * profile and returns true.
     */
    @Override
    public boolean save() {
        // isEmpty only rejects zero-length text. Whitespace-only text passes here, and
        // setVisualSignatureSettingsByCurrentData then stores it as "".
        if (textVisible.isSelected() && textField.getText().isEmpty()) {
            FXPopupManager.showWarning(
                    Messages.getValue("settings.profile.label.alert.wrong"),
                    Messages.getValue("settings.visual.alert.notext"), getScene().getWindow());
            return false;
        }
        if (imageVisible.isSelected()) {
            if (StringUtils.equals(Messages.getValue("settings.visual.alert.noimage"), imagePathText.getText())) {
                FXPopupManager.showWarning(
                        Messages.getValue("settings.profile.label.alert.wrong"),
                        Messages.getValue("settings.visual.alert.noimage"), getScene().getWindow());
                return false;
            } else {
                // Checks the path again at save time, because the file may have been moved or
                // deleted after it was chosen.
                File imageFile = new File(imagePathText.getText());
                if (!imageFile.exists() || imageFile.isDirectory()) {
                    FXPopupManager.showWarning(
                            Messages.getValue("settings.profile.label.alert.wrong"),
                            Messages.getValue("settings.visual.alert.filenotexists"), getScene().getWindow());
                    return false;
                }
            }
        }
        setVisualSignatureSettingsByCurrentData(visualSignatureProfile);
        // In expert mode the profile object is still updated above but is not persisted here.
        if (!VeltavoPropertyProvider.getInstance().getConfiguration().isExpertMode()) {
            VeltavoPropertyProvider.getInstance().saveSelectedVisualSignatureProfile(visualSignatureProfile);
        }
        return true;
    }

    /**
     * Copies every control value into the given profile. The mode and page are encoded from
     * several controls, and colours get their slider opacity.
     */
    private void setVisualSignatureSettingsByCurrentData(VisualSignatureProfile profileToSet) {
        // Copies the held profile's name so the fresh profile in wereChangesMade never differs by
        // name alone.
        profileToSet.setName(getVisualSignatureProfileName());
        // Mode table: both checked gives IMAGE_AND_TEXT, only text gives JUST_TEXT, only image
        // gives JUST_IMAGE, and neither gives NONE.
        if (BooleanUtils.isTrue(textVisible.selectedProperty().getValue()) &&
                BooleanUtils.isTrue(imageVisible.selectedProperty().getValue())) {
            profileToSet.setMode(VisualSignatureModeEnum.IMAGE_AND_TEXT);
        } else if (BooleanUtils.isTrue(textVisible.selectedProperty().getValue())) {
            profileToSet.setMode(VisualSignatureModeEnum.JUST_TEXT);
        } else if (BooleanUtils.isTrue(imageVisible.selectedProperty().getValue())) {
            profileToSet.setMode(VisualSignatureModeEnum.JUST_IMAGE);
        } else {
            profileToSet.setMode(VisualSignatureModeEnum.NONE);
        }
        profileToSet.setAlignmentHorizontal(alignmentCombo.getSelectionModel().getSelectedItem());
        profileToSet.setAlignmentVertical(visualSignatureAlignmentVerticalComboBox.getValue());
        // Page encoding read back by load: LAST is stored as -1, FIRST as 0, and DECLARED as the
        // spinner value. For example, DECLARED with 3 stores 3, and load maps 3 back to DECLARED
        // with the spinner set to 3.
        switch (visualSignaturePageComboBox.getValue()) {
            case LAST:
                profileToSet.setPage(-1);
                break;
            case FIRST:
                profileToSet.setPage(0);
                break;
            case DECLARED:
                profileToSet.setPage(otherPageSpinner.getIntValue());
                break;
        }
        // Combines the picker's RGB with the slider's opacity. For example, pure red with the
        // slider at 40 stores a colour with alpha 0.4.
        profileToSet.setBackgroundColor(getColorFromPickerWithOpacity(backgroundColorPicker, backgroundOpacitySlider));
        profileToSet.setCoordinateX(coordinateXSpinner.getIntValue());
        profileToSet.setCoordinateY(coordinateYSpinner.getIntValue());
        profileToSet.setRotation(rotationComboBox.getValue());
        profileToSet.setTextAlignment(textAlignmentCombo.getValue());
        profileToSet.setText(StringUtils.isBlank(textField.getText()) ? "" : textField.getText());
        // Stored straight from the picker, with the alpha it carries; the text colour has no
        // separate opacity slider.
        profileToSet.setTextColor(textColorPicker.getValue());
        profileToSet.setTextBackgroundColor(getColorFromPickerWithOpacity(textBackgroundColorPicker, textBackgroundOpacitySlider));
        profileToSet.setFont(fontComboBox.getValue());
        profileToSet.setTextSize(textSizeSpinner.getIntValue());
        profileToSet.setTextPosition(textPositionCombo.getValue());
        // The no-image message maps to null. A real path has every occurrence of the working
        // directory replaced by ".". For example, with a working directory of /opt/app,
        // /opt/app/img/logo.png is stored as ./img/logo.png.
        profileToSet.setImagePath(
                !imagePathText.getText().equals(Messages.getValue("settings.visual.alert.noimage")) &&
                        imagePathText.getText() != null ?
                        imagePathText.getText().replace(System.getProperty("user.dir"), ".") : null
        );
        profileToSet.setImageWidth(imageWidth.getIntValue());
        profileToSet.setImageHeight(imageHeight.getIntValue());
    }

    /**
     * Fills every control from visualSignatureProfile, falling back to defaults where the profile
     * has nulls, then schedules the delayed text restyle.
     */
    private void load() {
        if (visualSignatureProfile != null) {
            // setSelected fires the checkbox listeners only when the state actually changes.
            imageVisible.setSelected(visualSignatureProfile.getMode().isNeedImage());
            textVisible.setSelected(visualSignatureProfile.getMode().isNeedText());
            // These explicit calls cover the case above: a checkbox already unselected gets
            // setSelected(false) and fires no listener, so its tab is disabled here.
            tabbedPane.setTabDisabled(Messages.getValue("settings.visual.textTab.title"), !textVisible.isSelected());
            tabbedPane.setTabDisabled(Messages.getValue("settings.visual.imageTab.title"), !imageVisible.isSelected());
            // Decodes the page number written by setVisualSignatureSettingsByCurrentData. Any
            // value other than -1 or 0 is treated as a declared page.
            switch (visualSignatureProfile.getPage()) {
                case -1:
                    visualSignaturePageComboBox.setValue(VisualSignaturePage.LAST);
                    break;
                case 0:
                    visualSignaturePageComboBox.setValue(VisualSignaturePage.FIRST);
                    break;
                default:
                    visualSignaturePageComboBox.setValue(VisualSignaturePage.DECLARED);
                    otherPageSpinner.setValue(visualSignatureProfile.getPage());
                    break;
            }
            // Setting a value fires the relabelling listener. Without a stored alignment,
            // horizontal falls back to RIGHT, vertical to TOP and rotation to NONE.
            if (visualSignatureProfile.getAlignmentHorizontal() != null) {
                alignmentCombo.setValue(visualSignatureProfile.getAlignmentHorizontal());
            } else {
                alignmentCombo.setValue(SignatureImageParameters.VisualSignatureAlignmentHorizontal.RIGHT);
            }
            if (visualSignatureProfile.getAlignmentVertical() != null) {
                visualSignatureAlignmentVerticalComboBox.setValue(visualSignatureProfile.getAlignmentVertical());
            } else {
                visualSignatureAlignmentVerticalComboBox.setValue(SignatureImageParameters.VisualSignatureAlignmentVertical.TOP);
            }
            coordinateXSpinner.setValue(visualSignatureProfile.getCoordinateX());
            coordinateYSpinner.setValue(visualSignatureProfile.getCoordinateY());
            if (visualSignatureProfile.getRotation() != null) {
                rotationComboBox.setValue(visualSignatureProfile.getRotation());
            } else {
                rotationComboBox.setValue(SignatureImageParameters.VisualSignatureRotation.NONE);
            }
            // The slider and label are set explicitly as well. The picker listener ignores null,
            // so a profile with no background colour would otherwise leave them as they were.
            backgroundColorPicker.setValue(visualSignatureProfile.getBackgroundColor());
            if (visualSignatureProfile.getBackgroundColor() != null) {
                // The alpha is scaled to percent and truncated for the label. For example, an
                // opacity of 0.4 gives a slider value of 40 and the label "40".
                double opacity = visualSignatureProfile.getBackgroundColor().getOpacity() * 100;
                backgroundOpacitySlider.setValue(opacity);
                backgroundOpacityValueLabel.setText(String.valueOf((int) opacity));
            } else {
                backgroundOpacitySlider.setValue(100);
                backgroundOpacityValueLabel.setText("100");
            }
            if (visualSignatureProfile.getTextAlignment() != null) {
                textAlignmentCombo.setValue(visualSignatureProfile.getTextAlignment());
            } else {
                textAlignmentCombo.setValue(SignatureImageTextParameters.SignerTextHorizontalAlignment.RIGHT);

            }
            textField.setText(visualSignatureProfile.getText() != null ? visualSignatureProfile.getText() : "");
            // Set explicitly because the length listener fires only on a change; text that stays
            // empty would otherwise leave the counter blank.
            currentTextLength.setText(textField.getLength() + "/" + Integer.toString(TEXT_MAX_LENGTH));
            // Without a stored font, the JavaFX default font family is used.
            fontComboBox.setValue(visualSignatureProfile.getFont() != null ?
                    visualSignatureProfile.getFont() : Font.getDefault().getFamily());
            textSizeSpinner.setValue(visualSignatureProfile.getTextSize());
            textColorPicker.setValue(visualSignatureProfile.getTextColor());
            textBackgroundColorPicker.setValue(visualSignatureProfile.getTextBackgroundColor());
            if (visualSignatureProfile.getTextBackgroundColor() != null) {
                double opacity = visualSignatureProfile.getTextBackgroundColor().getOpacity() * 100;
                textBackgroundOpacitySlider.setValue(opacity);
                textBackgroundOpacityValueLabel.setText(String.valueOf((int) opacity));
            } else {
                textBackgroundOpacitySlider.setValue(100);
                textBackgroundOpacityValueLabel.setText("100");
            }
            if (visualSignatureProfile.getTextPosition() != null) {
                textPositionCombo.setValue(visualSignatureProfile.getTextPosition());
            } else {
                textPositionCombo.setValue(SignatureImageTextParameters.SignerPosition.RIGHT);
            }
            // The image is loaded only when the stored path exists. The path is shown in canonical
            // form, so a relative "." path is shown as absolute. A read error, or a format ImageIO
            // cannot decode, falls back to the placeholder text.
            if (StringUtils.isNotBlank(visualSignatureProfile.getImagePath())
                    && new File(visualSignatureProfile.getImagePath()).exists()
            ) {
                try {
                    File imageFile = new File(visualSignatureProfile.getImagePath());
                    imagePathText.setText(imageFile.getCanonicalPath());
                    BufferedImage bufferedImage = ImageIO.read(imageFile);
                    if (bufferedImage == null) {
                        throw new IOException("No image reader for " + imageFile);
                    }
                    image = SwingFXUtils.toFXImage(bufferedImage, null);
                    imagePreview.setImage(image);
                } catch (IOException ex) {
                    imagePathText.setText(Messages.getValue("settings.visual.alert.noimage"));
                    LOGGER.error("Cant load visualSignatureSettings.getImagePath", ex);
                }
            } else {
                imagePathText.setText(Messages.getValue("settings.visual.alert.noimage"));
            }
            // Missing sizes fall back to 230 by 230, the same size as the preview fit box.
            if (visualSignatureProfile.getImageWidth() != null) {
                imageWidth.setValue(visualSignatureProfile.getImageWidth());
            } else {
                imageWidth.setValue(DEFAULT_IMAGE_WIDTH);
            }
            if (visualSignatureProfile.getImageHeight() != null) {
                imageHeight.setValue(visualSignatureProfile.getImageHeight());
            } else {
                imageHeight.setValue(DEFAULT_IMAGE_HEIGHT);
            }
        }
        // The text area styling is reapplied after a one second delay: a separate thread waits and
        // the styling runs on the FX thread. This waits for the pane to settle before the loaded
        // font, colours and alignment are applied.
        Runnable runnable = () -> {
            try {
                Thread.sleep(1000);
            } catch (InterruptedException ignored) {
            }
            Platform.runLater(() -> changeTextCss(
                    fontComboBox.getValue(),
                    textColorPicker.getValue(),
                    textBackgroundColorPicker.getValue(),
                    textAlignmentCombo.getValue()));
        };
        new Thread(runnable).start();
    }

    /**
     * Returns a key filter bound to the event's source TextArea. It consumes the event when the
     * current length is already at or above max. For example, with max 500, typing at 499
     * characters is accepted and brings the text to 500, after which typed keys are dropped.
     */
    private EventHandler<KeyEvent> maxLength(final Integer max) {
        return new EventHandler<KeyEvent>() {
            @Override
            public void handle(KeyEvent arg) {
                TextArea tf = (TextArea) arg.getSource();
                if (tf.getText().length() >= max) {
                    arg.consume();
                }
            }
        };
    }

    /**
     * Builds a fresh profile from the controls and compares it with the held one through isSame,
     * so checking for changes never modifies the held profile.
     */
    @Override
    public boolean wereChangesMade() {
        VisualSignatureProfile newVisualSignatureSettings = new VisualSignatureProfile();
        setVisualSignatureSettingsByCurrentData(newVisualSignatureSettings);
        return !(newVisualSignatureSettings.isSame(visualSignatureProfile));
    }

    /**
     * Visszaadja a beállítási panelen a név értékét
     *
     * @return a profil név értéke
     */
    public String getVisualSignatureProfileName() {
        return visualSignatureProfile.getName();
    }

    /**
     * Static because it only needs its arguments. When the picker gets a non-null colour different
     * from the old one, the slider and label follow that colour's opacity.
     */
    private static void setColorPickerValueChangeListsener(ColorPicker colorPicker, Slider opacitySlider, Label opacityValueLabel) {
        colorPicker.valueProperty().addListener(new ChangeListener<Color>() {
            @Override
            public void changed(ObservableValue<? extends Color> ov, Color oldValue, Color newValue) {
                if (newValue != null && !newValue.equals(oldValue)) {
                    // For example, a colour with alpha 0.25 moves the slider to 25.0 and sets the
                    // label to "25".
                    double newOpacity = newValue.getOpacity() * 100;
                    opacitySlider.setValue(newOpacity);
                    opacityValueLabel.setText(String.valueOf((int) newOpacity));
                }
            }
        });
    }

    /**
     * Slider from 0 to 100, starting at 100 (fully opaque). Each move updates the label and writes
     * the picker's colour back with the new alpha, so the picker always carries the opacity the
     * slider shows.
     */
    private Slider createOpacitySlider(Label opacityValueLabel, ColorPicker colorPicker) {
        Slider slider = new Slider(0, 100, 100);
        slider.setPrefWidth(125);
        slider.valueProperty().addListener(new ChangeListener<Number>() {
            @Override
            public void changed(ObservableValue<? extends Number> ov, Number oldValue, Number newValue) {
                opacityValueLabel.setText(String.valueOf(newValue.intValue()));
                colorPicker.setValue(getColorFromPickerWithOpacity(colorPicker, slider));
            }
        });
        return slider;
    }

    private Label createOpacityValueTextLabel() {
        Label label = new Label();
        label.setMaxWidth(50);
        return label;
    }

    /**
     * Returns null when the picker has no colour. Otherwise it keeps the RGB and takes the alpha
     * from the slider divided by 100; for example, blue with the slider at 25 gives alpha 0.25.
     */
    private Color getColorFromPickerWithOpacity(ColorPicker colorPicker, Slider opacitySlider) {
        Color pickerColor = colorPicker.getValue();
        if (pickerColor != null) {
            return Color.color(pickerColor.getRed(), pickerColor.getGreen(), pickerColor.getBlue(), opacitySlider.getValue() / 100d);
        }
        return pickerColor;
    }

    /**
     * Disabling a parent node in JavaFX also disables all of its descendants, so one call per tab
     * content locks every control inside it.
     */
    private void setDisableSettings(boolean disabled) {
        generalTabContent.setDisable(disabled);
        textTabContent.setDisable(disabled);
        imageTabContent.setDisable(disabled);
    }

    /**
     * Restyles the text area to match the chosen font family, colours and alignment, using a fixed
     * font size of 14. The alignment style class is added, the inline text colour, background and
     * alignment styles are set, and then every alignment class is removed again. The class is
     * therefore present only while this method runs.
     */
    private void changeTextCss(String fontName,
                               Color textColor,
                               Color backgroundColor,
                               SignatureImageTextParameters.SignerTextHorizontalAlignment alignment
    ) {
        Font font = Font.font(fontName, TEXTFIELD_FONT_SIZE);
        textField.setFont(font);
        textField.getStyleClass().add(alignment.name().toLowerCase());

        changeStyle(textField, CSS_STYLE_TEXT_COLOR, convertCssColor(textColor));
        changeStyle(textField, CSS_STYLE_BACKGROUNDCOLOR, convertCssColor(backgroundColor));
        changeStyle(textField, CSS_STYLE_TEXT_ALIGNMENT, alignment.name().toLowerCase());
        for (SignatureImageTextParameters.SignerTextHorizontalAlignment visualSignatureTextAlignment : SignatureImageTextParameters.SignerTextHorizontalAlignment.values()) {
            textField.getStyleClass().remove(visualSignatureTextAlignment.name().toLowerCase());
        }
    }

    /**
     * Renders the current, unsaved settings into generatedPreview, or clears it when any step
     * throws. The held profile is not changed.
     */
    private void generatePreviewImage() {
        try {
            VisualSignatureProfile newVisualSignatureSettings = new VisualSignatureProfile();
            setVisualSignatureSettingsByCurrentData(newVisualSignatureSettings);
            // The profile is turned into DSS image parameters with null as the second argument,
            // and the text placeholders start from the service's default values.
            SignatureImageParameters signatureImageParameters = VisualSignatureService.getSignatureImageParameters(
                    newVisualSignatureSettings,
                    null);
            Map<String, String> textParam = VisualSignatureService.generateDefaultTextParam();
            try {
                List<CertificateProfileHolder> certificateProfileHolders = VeltavoPropertyProvider.getInstance().getConfiguration().getCertificateProfileHolders();
                // On an ordered list, findFirst returns the first matching holder in list order,
                // even on a parallel stream. A holder matches when it is non-empty and has a
                // simple-mode certificate profile.
                Optional<CertificateProfileHolder> certificateProfileHolderOptional = certificateProfileHolders.
                        parallelStream().filter(certificateProfileHolder ->
                        !certificateProfileHolder.isEmpty() && certificateProfileHolder.getCertificateProfile() != null &&
                                certificateProfileHolder.getCertificateProfile().isSimpleModeCertificateProfile()).findFirst();
                if (certificateProfileHolderOptional.isPresent()) {
                    CertificateProfile certificateProfile = certificateProfileHolderOptional.get().getCertificateProfile();
                    SignRequest signRequest = new SignRequest();
                    // The store type follows the profile's class: P11 also copies the slot index,
                    // and MSCAPI is used only on Windows, where the selector is set directly. Any
                    // other type leaves the request as it was built.
                    if (certificateProfile instanceof P11CertificateProfile) {
                        CertificateProfileHelper.processCertificateProfile(certificateProfile, signRequest, StoreType.PKCS11);
                        signRequest.setSlotIndex(((P11CertificateProfile) certificateProfile).getSlotIndex());
                    } else if (certificateProfile instanceof P12CertificateProfile) {
                        CertificateProfileHelper.processCertificateProfile(certificateProfile, signRequest, StoreType.PKCS12);
                    } else if (certificateProfile instanceof JKSCertificateProfile) {
                        CertificateProfileHelper.processCertificateProfile(certificateProfile, signRequest, StoreType.JKS);
                    } else if (SystemUtils.IS_OS_WINDOWS && certificateProfile instanceof MSCAPICertificateProfile) {
                        signRequest.setSigningCertificateSelector(certificateProfile.getCertificateSelector());
                        signRequest.setSignatureTokenType(StoreType.MSCAPI);
                    }
                    KEAESZSecurityProvider keaeszSecurityProvider = SignServiceUtil.getSigningToken(
                            signRequest.getSignatureToken(),
                            signRequest.getSignatureTokenPassword(),
                            signRequest.getSignatureTokenType(),
                            signRequest.getSlotIndex());
                    DSSPrivateKeyEntry privateKey = keaeszSecurityProvider.getDSSPrivateKeyEntry(signRequest.getSigningCertificateSelector());
                    AbstractSignatureTokenConnection signingToken = keaeszSecurityProvider.getSigningToken();
                    CertificateToken certificateToken = SignServiceUtil.getCertificateToken(
                            privateKey, signingToken, signRequest.getSigningCertificateSelector());
                    // Only a certificate that was actually found extends the placeholder map.
                    if (certificateToken != null) {
                        VisualSignatureUtils.extendMapByCertificateToken(
                                textParam,
                                certificateToken);
                    }
                }
            } catch (Exception e) {
                LOGGER.warn("read certification error in visual signature preview", e);
            }

            // Replaces the placeholders in the configured text with the collected values before
            // rendering.
            signatureImageParameters.getTextParameters().setText(
                    VisualSignatureService.updateParamsInText(
                            signatureImageParameters.getTextParameters().getText(),
                            textParam,
                            false));

            // ImageUtils produces the rendered signature as a stream, which is decoded back into
            // an FX image for display.
            ImageAndResolution imageAndResolution = ImageUtils.create(signatureImageParameters);
            try (InputStream imgStream = imageAndResolution.getInputStream();
            ) {
                BufferedImage bufferedImage = ImageIO.read(imgStream);
                Image generatedPreviewImage = SwingFXUtils.toFXImage(bufferedImage, null);
                generatedPreview.setImage(generatedPreviewImage);
            }
        } catch (Exception e) {
            LOGGER.debug("", e);
            generatedPreview.setImage(null);
        }
    }


    /**
     * The preview is generated on the FX thread when clicked. A window opens only when generation
     * produced an image, and it is application-modal and sized to the image's width and height.
     */
    private Button createGeneratePreviewButton() {
        Button result = new Button(Messages.getValue("settings.visual.label.geratePreview"));
        result.setOnAction(event -> {
            generatePreviewImage();
            if (generatedPreview.getImage() != null) {
                BorderPane borderPane = new BorderPane();
                // The same generatedPreview node goes into each new BorderPane, and JavaFX removes
                // a node from its previous parent when it is added to a new one.
                borderPane.getChildren().add(generatedPreview);
                Stage stage = new Stage();
                stage.getIcons().add(new Image(this.getClass().getResourceAsStream(VeltavoSystemPropertyProvider.getInstance().getApplicationIcon())));
                stage.setTitle(Messages.getValue("settings.visual.label.geratePreview"));
                stage.getIcons().add(
                        new Image(this.getClass().getResourceAsStream(VeltavoSystemPropertyProvider.getInstance().getApplicationIcon())));
                stage.setScene(new Scene(borderPane, generatedPreview.getImage().getWidth(), generatedPreview.getImage().getHeight()));
                stage.initModality(Modality.APPLICATION_MODAL);
                stage.show();
            }
        });
        return result;
    }

    /**
     * The button is disabled only when neither text nor image is checked; BooleanUtils.isTrue
     * treats a null state as unchecked.
     */
    private void toggleGenereatePreviewButtonEnabled(Boolean textVisible, Boolean imageVisible) {
        generateImagePreviewButton.setDisable(!BooleanUtils.isTrue(textVisible) && !BooleanUtils.isTrue(imageVisible));
    }

}
