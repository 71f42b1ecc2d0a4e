/*
 * Shows a modal warning popup, owned by the main window, that puts a given error message into a
 * localized text. call builds the content pane, sets up a fixed-width popup with one OK button and
 * blocks in showAndWait. As a Callable it can be submitted as a task whose Boolean result tells
 * the caller the popup was closed.
 */
package hu.zensafen.keaesz.standalone.view.popup;

import hu.zensafen.common.javafx.popup.FXCustomPopup;
import hu.zensafen.common.javafx.popup.FXPopup;
import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;

import java.text.MessageFormat;
import java.util.concurrent.Callable;

import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Ez az osztály felelős az aláírás ablakban felugró, a GOVCA kiszolgálóval való hibás csatlakozást megjelenítő dialógus
 * létrehozásáért és megjelenítéséért.
 */
public class GOVCAErrorDialog implements Callable<Boolean> {

    private static final Logger LOGGER = LoggerFactory.getLogger(GOVCAErrorDialog.class);

    private Label messageLabel;
    private HBox contentPane;

    private final String message;

    private static final double WIDTH = 450.0;

    public GOVCAErrorDialog(final String message) {
        this.message = message;
    }

    @Override
    public Boolean call() throws Exception {
        final FXPopup popup = new FXCustomPopup(FXPopup.AlertType.WARNING, Messages.getValue("govca.error.title"), createContentPane());
        popup.setOwner(VELTAVO.getMainWindow());
        popup.setButtonSet(FXPopup.AlertButtonSet.OK);
        popup.setPopupWidth(WIDTH);
        popup.showAndWait();
        return true;
    }

    private Pane createContentPane() {
        contentPane = new HBox();
        // MessageFormat places message into the template's placeholder; single quotes in the
        // template are treated as escape characters.
        messageLabel = new Label(MessageFormat.format(Messages.getValue("govca.error.message"), message));
        messageLabel.setWrapText(true);
        contentPane.setAlignment(Pos.BASELINE_LEFT);
        // The minimum height is the wrapped text height measured at the popup width minus the left
        // and right content padding. For example, with 10 on each side the text is measured at
        // 430, so the label is not cut off.
        contentPane.setMinHeight(FXUtils.getTextHeight(messageLabel.getText(),
                WIDTH - (FXPopup.DEFAULT_CONTENT_PADDING.getLeft() + FXPopup.DEFAULT_CONTENT_PADDING.getRight())));
        contentPane.getChildren().add(messageLabel);
        return contentPane;
    }
}
