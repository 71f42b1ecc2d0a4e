package hu.zensafen.common.javafx;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.OverrunStyle;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;

/**
 * The type Fx utils.
 */
public class FXUtils {

    /**
     * Gets leading overrun label.
     *
     * @return the leading overrun label
     */
    public static Label getLeadingOverrunLabel() {
        // The label is styled inline, so these font and colour settings take priority over
        // stylesheet rules for the same properties.
        Label label = new Label();
        label.setStyle("-fx-font: 14px \"Calibri\"; -fx-font-weight: normal; -fx-text-fill: #333333;");
        // When the text is too long, the start is replaced by an ellipsis and the end stays
        // visible.
        label.setTextOverrun(OverrunStyle.LEADING_WORD_ELLIPSIS);
        return label;
    }

    /**
     * Gets text height.
     *
     * @param message the message
     * @param wrappingWidth the wrapping width
     * @return the text height
     */
    public static double getTextHeight(String message, final int wrappingWidth) {
        return getTextHeight(message, (double) wrappingWidth);
    }

    /**
     * Gets text height.
     *
     * @param message the message
     * @param wrappingWidth the wrapping width
     * @return the text height
     */
    public static double getTextHeight(String message, final double wrappingWidth) {
        final Text text = new Text(message);
        text.setWrappingWidth(wrappingWidth);
        // Row count is the wrapped height divided by the height of one line of default text,
        // rounded up.
        double rowCount = Math.ceil(text.getLayoutBounds().getHeight() / new Text("A").getLayoutBounds().getHeight());
        // Each row is counted as 17 pixels, whatever the real line height is. Example: 3 rows give
        // 51.
        return rowCount * 17;
    }

    /**
     * Is text overrun.
     *
     * @param string the string
     * @param width the width
     * @return the boolean
     */
    public static boolean isTextOverrun(String string, double width) {
        Text text = new Text(string);
        // Measures the string in the default Text font on a single line, not in the font of any
        // control that shows it.
        return text.getLayoutBounds().getWidth() > width;
    }

    /**
     * Install tooltip.
     *
     * @param node the node
     * @param tooltip the tooltip
     */
    public static void installTooltip(final Node node, final Tooltip tooltip) {
        // This replaces any mouse-entered handler already set on the node.
        node.setOnMouseEntered(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent me) {
                // A tooltip with empty text is never shown.
                if (!tooltip.getText().isEmpty()){
                    double x = 0;
                    double y = 0;
                    // A fresh position is taken only when the tooltip is hidden. If it is already
                    // showing, it is shown again at 0,0.
                    if (!tooltip.isShowing()) {
                        // The 15 pixel offset keeps the tooltip from opening under the pointer.
                        x = me.getScreenX() + 15;
                        y = me.getScreenY() + 15;
                    }
                    tooltip.show(node, x, y);
                }
            }
        });

        // This replaces any mouse-exited handler already set on the node.
        node.setOnMouseExited(new EventHandler<MouseEvent>() {
            public void handle(MouseEvent me) {
                tooltip.hide();
            }
        });
    }

}
