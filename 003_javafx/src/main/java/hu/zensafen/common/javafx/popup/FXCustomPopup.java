package hu.zensafen.common.javafx.popup;

import javafx.scene.layout.Pane;

/**
 * The type Fx custom popup.
 */
public class FXCustomPopup extends FXPopup {

    /**
     * Instantiates a new Fx custom popup.
     *
     * @param type the type
     * @param title the title
     * @param contentPane the content pane
     */
    public FXCustomPopup(FXPopup.AlertType type, String title, Pane contentPane) {
        super(type, title);

        // A pane set here is added in init(), so it must not be null.
        dialogContentPane = contentPane;
    }

    /**
     * Init.
     */
    @Override
    protected void init() {
        super.init();
        contentPane.getChildren().add(dialogContentPane);

        // The expandable pane is added at start only when the popup is already expanded.
        if (expandableDialogContentPane != null && expanded) {
            contentPane.getChildren().add(expandableDialogContentPane);
        }
    }

    /**
     * Gets content height.
     *
     * @return the content height
     */
    @Override
    protected double getContentHeight() {
        if (expanded) {
            // The 30 pixels add space for padding. Expanded mode needs an expandable pane, or this
            // throws.
            return dialogContentPane.getHeight() + expandableDialogContentPane.getHeight() + 30;
        }

        return dialogContentPane.getHeight() + 30;
    }

}
