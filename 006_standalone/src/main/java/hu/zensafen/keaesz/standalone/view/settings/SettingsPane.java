package hu.zensafen.keaesz.standalone.view.settings;


import hu.zensafen.keaesz.standalone.view.utils.EditableIntSpinner;

import java.util.Collection;

import javafx.collections.FXCollections;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ColorPicker;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;

import org.apache.commons.lang.StringUtils;

/**
 * Abstract structure of the tabs in the settings menu. Contains graphical elements used by the implementing classes.
 */
public abstract class SettingsPane extends BorderPane {

    protected static final int COL_WIDTH = 150;

    protected static final String CSS_STYLE_TEXT_COLOR = "-fx-text-fill";

    protected static final String CSS_STYLE_BACKGROUNDCOLOR = "-fx-background-color";

    protected static final String CSS_STYLE_TEXT_ALIGNMENT = "-fx-text-alignment";

    /**
     * Creates a pane with a padding value usual for the UI elements on the lower level of the settings pane.
     * @return Pane with needed padding.
     */
    protected static VBox createTabContent() {
        VBox result = new VBox();
        result.setStyle("-fx-padding: 12px;");
        return result;
    }

    protected static Label createLabel(String text) {
        Label result = new Label(text);
        result.setStyle("-fx-padding: 3px;");
        return result;
    }

    protected static Label createText(String text) {
        Label result = createLabel(text);
        // setStyle replaces the whole style, so the 3px padding set by createLabel is lost here.
        result.setStyle("-fx-font-weight: normal;");
        return result;
    }

    /**
     * Creates an UI component that is a pane containing multiple inner panes, each representing an UI "row".
     * @return
     */
    protected static VBox createChapterBlock() {
        VBox result = new VBox();
        result.setStyle("-fx-padding: 3px 0px;");
        return result;
    }

    /**
     * Creates an UI component that is a pane representing an UI "row".
     * @return
     */
    protected static HBox createChapter() {
        return createChapter(true);
    }

    /**
     * The indented form adds a 12px left padding. The unindented form lines up with the block
     * edge.
     */
    protected static HBox createChapter(boolean needIndent) {
        HBox result = new HBox();
        if (needIndent) {
            result.setStyle("-fx-padding: 3px 3px 3px 12px");
        } else {
            result.setStyle("-fx-padding: 3px 3px 3px 0px");
        }
        result.setAlignment(Pos.CENTER_LEFT);
        return result;
    }

    /**
     * Creates a pane containing a label and a field (a text box or a combobox)
     * @param label Label for the field (this label is created internally, so has plain text).
     * @param field Field of the UI, could be any JavaFX UI component.
     * @return
     */
    protected static VBox createField(String label, Node field) {
        return createField(createText(label), field);
    }

    /**
     * Creates a pane containing a label and a field (a text box or a combobox)
     * @param label Label for the field (could be a more complex label inheriting from the label class).
     * @param field Field of the UI, could be any JavaFX UI component.
     * @return
     */
    protected static VBox createField(Label label, Node field) {
        VBox result = new VBox();
        result.setStyle("-fx-padding: 3px;");
        result.setSpacing(3);
        result.getChildren().add(label);
        result.getChildren().add(field);
        return result;
    }

    protected static VBox createField(Node field) {
        VBox result = new VBox();
        result.setStyle("-fx-padding: 3px;");
        result.setSpacing(3);
        result.getChildren().add(field);
        return result;
    }

    protected static ComboBox createCombobox(Object[] objects) {
        ComboBox result = new ComboBox();
        result.setPrefWidth(COL_WIDTH);
        result.setItems(FXCollections.observableArrayList(objects));
        return result;
    }

    protected static ComboBox createComboBoxFromStringList(Collection<String> strings) {
        ComboBox result = new ComboBox();
        result.setPrefWidth(COL_WIDTH);
        result.setItems(FXCollections.observableArrayList(strings));
        return result;
    }

    protected static EditableIntSpinner createSpinner(int minValue, int maxValue) {
        EditableIntSpinner result = new EditableIntSpinner(minValue, maxValue);
        result.setPrefWidth(COL_WIDTH);
        return result;
    }

    /**
     * Creates a color picker to choose colors for the templates
     * @return
     */
    protected static ColorPicker createColorPicker() {
        ColorPicker result = new ColorPicker();
        result.setPrefWidth(COL_WIDTH);
        result.setStyle("-fx-color-label-visible: false;");
        return result;
    }

    protected static CheckBox createCheckBox(String label) {
        CheckBox result = new CheckBox(label);
        result.setStyle("-fx-padding: 3px; -fx-font-weight: normal;");
        return result;
    }

    /**
     * Create a label for the UI that shows text as of plain label, but when shrinking the longer texts to the preferred short length, the leading
     * words are replaced with ... at the beginning, not at the end like with a traditional text.
     * @param text The text to show on the label (when the text in the label is auto-shortened to fit inside it's
     *        restricted space, the first letters are omitted.)
     * @return
     */
    protected static Label createLeadingOverrunText(String text) {
        Label result = createText(text);
        result.setTextOverrun(OverrunStyle.LEADING_WORD_ELLIPSIS);
        return result;
    }

    /**
     * Returns whether saving the pane's values succeeded. SettingsTab writes the property file
     * only when this is true.
     */
    public abstract boolean save();

    public abstract boolean wereChangesMade();

    protected String convertCssColor(Color color) {
        // Color.toString gives "0xRRGGBBAA". Characters 2 to 8 are the RGB pair digits, and alpha
        // is dropped, e.g. "0xff8000ff" becomes "#ff8000".
        return "#" + color.toString().substring(2, 4) + color.toString().substring(4, 6) + color.toString().substring(6, 8);
    }

    protected void changeStyle(Node node, String styleName, String value) {
        String currentStyle = StringUtils.trimToEmpty(node.getStyle());
        // Removes earlier "name: value;" entries for this property before the new one is appended,
        // so each property appears only once. The name is used as a regex, so metacharacters in it
        // would change what matches.
        StringBuilder newStyleBuilder = new StringBuilder(currentStyle.replaceAll(styleName + "[:][^;]*[;]", ""));
        newStyleBuilder.append(" ");
        newStyleBuilder.append(styleName);
        newStyleBuilder.append(": ");
        newStyleBuilder.append(value);
        newStyleBuilder.append(";");
        String newStyle = StringUtils.trimToEmpty(newStyleBuilder.toString());
        // The ".content" subnode, if present, gets the same style, so controls whose visible area
        // is an inner region pick up the change too. If lookup finds nothing, it is skipped.
        setRegionStyle(node.lookup(".content"), newStyle);
        node.setStyle(StringUtils.trimToEmpty(newStyleBuilder.toString()));
    }

    private void setRegionStyle(Object node, String style) {
        if (node instanceof Region) {
            ((Region) node).setStyle(style);
        } else if (node instanceof Node) {
            ((Node) node).setStyle(style);
        }
    }
}
