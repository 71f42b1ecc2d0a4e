/*
 * Asks the user to approve a request for the given alias and returns the answer, together with a
 * "no more notification" flag, in an ApprovalResponse. The main pane shows the wrapped message.
 * The expandable pane shows the content read-only along with the checkbox. call creates both
 * panes, blocks in showAndWait, then reads the popup result and the checkbox, so both panes must
 * exist before the result is built.
 */
package hu.zensafen.keaesz.standalone.view.popup;

import hu.zensafen.common.javafx.popup.FXCustomPopup;
import hu.zensafen.common.javafx.popup.FXPopup;
import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.callback.ApprovalResponse;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;

import java.text.MessageFormat;
import java.util.concurrent.Callable;

import javafx.geometry.Pos;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.TextArea;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampApprovalDialog implements Callable<ApprovalResponse> {

    private static final Logger LOGGER = LoggerFactory.getLogger(OutputDirectoryDialog.class);

    // General elements

    private Label messageLabel;

    // Content and expandable containers

    private HBox contentPane;

    private GridPane grid;

    // Expandable elements

    private Label textAreaLabel;

    private TextArea textArea;

    // Checkbox

    private CheckBox noMoreNotificationCheckBox;

    // Alias and content

    private final String alias;

    /**
     * Text shown read-only in the expandable area.
     */
    private final String content;

    // Popup specific constants

    private final static double WIDTH = 450;

    public TimestampApprovalDialog(String alias, String content) {
        this.alias = alias;
        this.content = content;
    }

    @Override
    public ApprovalResponse call() throws Exception {

        final FXPopup popup = new FXCustomPopup(FXPopup.AlertType.CONFIRM, Messages.getValue("approval.title"), createContentPane());
        popup.setOwner(VELTAVO.getMainWindow());
        popup.setExpandableContentPane(createExpandableContentPane());
        popup.setButtonSet(FXPopup.AlertButtonSet.OK_CANCEL);
        popup.setPopupWidth(WIDTH);
        popup.showAndWait();

        final ApprovalResponse response = new ApprovalResponse();
        // Approval is true only for the OK result; cancelling or any other result gives false.
        response.setApprove(popup.getResult() == FXPopup.AlertResult.OK);
        // The checkbox value is returned whether or not the user approves.
        response.setNoMoreNotification(noMoreNotificationCheckBox.isSelected());

        return response;
    }

    /**
     * Creates the content layout.
     * 
     * @return the content layout
     */
    private Pane createContentPane() {
        // Creating content container
        contentPane = new HBox();

        messageLabel = new Label(MessageFormat.format(Messages.getValue("approval.message"), alias));
        messageLabel.setWrapText(true);
        contentPane.setAlignment(Pos.BASELINE_LEFT);

        // The minimum height is the height of the wrapped text at the popup width minus the left
        // and right content padding, so the label is not cut down to one line.
        contentPane.setMinHeight(FXUtils.getTextHeight(messageLabel.getText(),
                WIDTH - (FXPopup.DEFAULT_CONTENT_PADDING.getLeft() + FXPopup.DEFAULT_CONTENT_PADDING.getRight())));

        contentPane.getChildren().add(messageLabel);
        return contentPane;
    }

    /**
     * Creates the expandable area.
     * 
     * @return expandable area of the popup dialog
     */
    private Pane createExpandableContentPane() {
        // Creating expandable container
        grid = new GridPane();

        textAreaLabel = new Label(Messages.getValue("approval.textarea"));
        noMoreNotificationCheckBox = new CheckBox(Messages.getValue("approval.checkbox"));

        noMoreNotificationCheckBox.setWrapText(true);
        // Same wrapped-height calculation as the message, so a long checkbox text stays fully
        // visible.
        noMoreNotificationCheckBox.setMinHeight(FXUtils.getTextHeight(noMoreNotificationCheckBox.getText(),
                WIDTH - (FXPopup.DEFAULT_CONTENT_PADDING.getLeft() + FXPopup.DEFAULT_CONTENT_PADDING.getRight())));

        textArea = new TextArea(content);
        // At least 70 pixels tall, so a few lines of content stay visible.
        textArea.setMinHeight(70);
        textArea.setEditable(false);
        textArea.setWrapText(true);
        // An empty ContextMenu replaces the default text-area menu, so right-clicking shows no
        // menu items.
        textArea.setContextMenu(new ContextMenu());

        grid.add(textAreaLabel, 0, 0);
        grid.add(textArea, 0, 1);
        grid.add(noMoreNotificationCheckBox, 0, 2);

        // Only vertical spacing is set, since every element sits in a single column.
        grid.setVgap(5);

        return grid;
    }

}
