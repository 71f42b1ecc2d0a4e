package hu.zensafen.common.javafx.popup;

import hu.zensafen.common.javafx.FXUtils;

import javafx.scene.control.Label;
import javafx.stage.Window;

/**
 * The type Fx message popup.
 */
public class FXMessagePopup extends FXPopup {

    /**
     * The Message.
     */
    protected final String message;
    /**
     * The Message label.
     */
    protected Label messageLabel;

    /**
     * Instantiates a new Fx message popup.
     *
     * @param type the type
     * @param title the title
     * @param message the message
     */
    public FXMessagePopup(FXPopup.AlertType type, String title, String message) {
        super(type, title);

        this.message = message;
        // Message popups default to a single OK button.
        buttonSet = AlertButtonSet.OK;
    }

    /**
     * Instantiates a new Fx message popup.
     *
     * @param type the type
     * @param title the title
     * @param message the message
     * @param owner the owner
     */
    public FXMessagePopup(FXPopup.AlertType type, String title, String message, Window owner) {
        super(type, title);

        this.owner = owner;
        this.message = message;
        buttonSet = AlertButtonSet.OK;
    }

    /**
     * Instantiates a new Fx message popup.
     *
     * @param type the type
     * @param title the title
     * @param message the message
     * @param buttonSet the button set
     */
    public FXMessagePopup(FXPopup.AlertType type, String title, String message, FXPopup.AlertButtonSet buttonSet) {
        super(type, title);

        this.message = message;
        this.buttonSet = buttonSet;
    }

    /**
     * Instantiates a new Fx message popup.
     *
     * @param type the type
     * @param title the title
     * @param message the message
     * @param owner the owner
     * @param buttonSet the button set
     */
    public FXMessagePopup(FXPopup.AlertType type, String title, String message, Window owner, FXPopup.AlertButtonSet buttonSet) {
        super(type, title);

        this.owner = owner;
        this.message = message;
        this.buttonSet = buttonSet;
    }

    /**
     * Init.
     */
    @Override
    protected void init() {
        super.init();

        messageLabel = new Label(message);
        messageLabel.setWrapText(true);
        contentPane.getChildren().add(messageLabel);
    }

    /**
     * Gets content height.
     *
     * @return the content height
     */
    @Override
    protected double getContentHeight() {
        // Text wraps at the popup width minus the horizontal padding and border. Example: 350 - (0
        // + 4 + 30) = 316.
        double rootPadding = root.getPadding().getLeft() + root.getPadding().getRight();
        double contentPadding = contentPane.getPadding().getLeft() + contentPane.getPadding().getRight();
        // Needs root to have a border. init() always sets DEFAULT_BORDER.
        double rootBorder = root.getBorder().getInsets().getLeft() + root.getBorder().getInsets().getRight();
        double verticalContentPadding = contentPane.getPadding().getTop() + contentPane.getPadding().getBottom();
        return FXUtils.getTextHeight(message, width - (rootPadding + rootBorder + contentPadding)) + verticalContentPadding;
    }

}
