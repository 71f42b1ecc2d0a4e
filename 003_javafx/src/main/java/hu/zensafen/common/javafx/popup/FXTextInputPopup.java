package hu.zensafen.common.javafx.popup;

import hu.zensafen.common.javafx.FXUtils;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

/**
 *  A {@link FXTextInputPopup} egy üzenetet megjelenítő - adatbekérő
 *   ablaka.
*/

public class FXTextInputPopup extends FXPopup {
    private static final int HGAP = 10;
    private static final int VGAP = 10;

    // containers
    private GridPane grid;

    // components
    private Label messageLabel;
    private final String message;
    private String labelText;
    private Label textFieldLabel;
    private TextInputControl textField;

    private boolean isPassword = false;
    private boolean useTextArea = false;
    private boolean wrapText = false;

    public FXTextInputPopup(AlertType alertType, final String title, final String message) {
        super(alertType, title);
        this.message = message;
    }

    /**
     * Felveszi a komponensek összekapcsolásait (láthatóság / placement) az ablak panel hierarchiájába.
     */
    @Override
    protected void init() {
        super.init();

        // GridPane
        grid = new GridPane();
        grid.setHgap(HGAP);
        grid.setVgap(VGAP);

        // üzenet címke
        messageLabel = new Label(message);
        messageLabel.setWrapText(true);
        grid.add(messageLabel, 0, 0, 2, 1);

        // Without a label the text field takes column 0; with one, the label takes column 0 and
        // the field moves to column 1.
        int controlColumn = 0;
        // szöveges címke
        if (labelText != null) {
            textFieldLabel = new Label(labelText);
            textFieldLabel.setMaxWidth(Double.MAX_VALUE);
            grid.add(textFieldLabel, 0, 1);
            controlColumn = 1;
        }

        // szöveges mező / jelszó beviteli mező
        textField = isPassword ? new PasswordField() : useTextArea ? new TextArea() : new TextField();
        // The password field takes precedence over text area mode; only a real TextArea wraps.
        if (textField instanceof TextArea) {
            ((TextArea) textField).setWrapText(wrapText);
        } else {
            // Enter is handled only for single-line fields; in a TextArea it must still insert a
            // line break.
            textField.setOnKeyPressed(keyEvent -> {
                if (keyEvent.getCode() == KeyCode.ENTER) {
                    // szöveges mezőben az Enter lenyomása leüti az OK gombot is
                    if (buttonSet != null) {
                        // Finds the button by its visible text "OK", so a renamed or translated
                        // button would no longer be fired.
                        bottomPane.lookupAll(".button").stream()
                                .filter(node -> ((Button) node).getText().equals("OK"))
                                .forEach((Node nodeInPane) -> ((Button)nodeInPane).fire());
                    }
                    // az Enter eseményt elnyeljük
                    keyEvent.consume();
                }
            });
        }
        // Lets the input field take the grid's leftover width, whether it sits in column 0 or
        // column 1.
        GridPane.setHgrow(textField, Priority.ALWAYS);

        grid.add(textField, controlColumn, 1);

        contentPane.getChildren().add(grid);
    }

    /**
     * Visszadja az ablak tartalmi részének számított szükséges méretét.
     */
    @Override
    protected double getContentHeight() {
        // The message height uses the default content padding, plus one VGAP and 20 px for the
        // input row; a TextArea can need more room.
        return FXUtils.getTextHeight(
                message, width - (DEFAULT_CONTENT_PADDING.getLeft() + DEFAULT_CONTENT_PADDING.getRight()))
                + DEFAULT_CONTENT_PADDING.getTop() + DEFAULT_CONTENT_PADDING.getBottom()
                + VGAP + 20;
    }

    /**
     * Szöveges címke elhelyezése a szövegmező előtt (balra).
     * @param text - Szöveg
     */
    public void setLabelText(final String text) {
        // Takes effect only if called before init() builds the grid; later calls do not change the
        // label.
        this.labelText = text;
    }

    /**
     * Jelszóbekérés beállítása - ezzel válik a beviteli mező tartalma olvashatatlanná.
     * @param isPassword - true, ha jelszóbekérést szeretnénk
     */
    public void setPasswordInput(boolean isPassword) {
        // Like the other setters, this must come before init() because the field type is chosen
        // there.
        this.isPassword = isPassword;
    }


    /**
     * Annak kezelése, hogy a bekérés egy {@link TextArea}-ban történjen.
     * @param useTextArea ha true - immáron {@link TextArea} lesz a beviteli mező. Ellenérték: {@link TextField}.
     */
    public void setUseTextArea(boolean useTextArea) {
        this.useTextArea = useTextArea;
    }

    /**
     * Csak {@link TextArea} esetén: tördelje-e a sorokat.
     * @param wrapText - false esetén nem tördeli, true - tördeli
     */
    public void setWrapText(boolean wrapText) {
        this.wrapText = wrapText;
    }

    /** Getter az eredményhez. Jellemzően a {@link FXPopup#show()} után hívandó. */
    public String getInput() {
        // textField exists only after init() has run; calling this earlier dereferences null.
        return textField.getText();
    }

}
