package hu.zensafen.common.javafx.popup;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.junit.BeforeClass;
import org.junit.Test;

/** The text input popup, built and shown on the JavaFX thread (needs a display, e.g. Xvfb). */
public class FXTextInputPopupTest {

    @BeforeClass
    public static void startToolkit() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        Platform.startup(started::countDown);
        started.await(20, TimeUnit.SECONDS);
        Platform.setImplicitExit(false);
    }

    /** With text area mode also set, the password is still typed masked and Enter confirms it. */
    @Test
    public void passwordInputInTextAreaModeIsMaskedAndEnterConfirms() throws Exception {
        FutureTask<FXTextInputPopup> shown = new FutureTask<>(() -> {
            FXTextInputPopup popup = new FXTextInputPopup(FXPopup.AlertType.CONFIRM, "Jelszó", "Adja meg a jelszót!");
            popup.setButtonSet(FXPopup.AlertButtonSet.OK_CANCEL);
            popup.setPasswordInput(true);
            popup.setUseTextArea(true);
            popup.show();
            TextInputControl field = (TextInputControl) popup.stage.getScene().lookup(".text-input");
            assertTrue(field instanceof PasswordField);
            field.setText("titok");
            field.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, "", "", KeyCode.ENTER, false, false, false, false));
            return popup;
        });
        Platform.runLater(shown);
        FXTextInputPopup popup = shown.get(60, TimeUnit.SECONDS);
        assertEquals(FXPopup.AlertResult.OK, popup.getResult());
        assertEquals("titok", popup.getInput());
        assertFalse(popup.stage.isShowing());
    }
}
