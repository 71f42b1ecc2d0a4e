package hu.zensafen.keaesz.standalone.utils.ekat;

import static org.junit.Assert.assertFalse;

import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import hu.zensafen.keaesz.standalone.StandIns;

import javafx.application.Platform;
import javafx.scene.Parent;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.stage.Window;

import org.junit.BeforeClass;
import org.junit.Test;

/** eKAT, switch to expert mode with ekat.expert.mode.password: a wrong password is refused (needs a display). */
public class EKATUtilsTest {

	@BeforeClass
	public static void startToolkit() throws Exception {
		StandIns.startToolkit();
	}

	@Test
	public void wrongPasswordIsRefused() throws Exception {
		// checkPassword shows a password dialog, so it runs on the FX thread. Its result is taken
		// only after the dialog is answered.
		FutureTask<Boolean> check = new FutureTask<>(EKATUtils::checkPassword);
		Platform.runLater(check);
		// Polls at most 100 times, 100 ms apart (about 10 s), until the dialog shows. Each poll
		// can also wait up to 10 s for the FX thread.
		for (int i = 0; i < 100 && !answer("rossz-jelszo"); i++) {
			Thread.sleep(100);
		}
		assertFalse(check.get(30, TimeUnit.SECONDS));
	}

	/** Types the text into the showing password dialog and presses OK; false while none shows. */
	private static boolean answer(String text) throws Exception {
		FutureTask<Boolean> answer = new FutureTask<>(() -> {
			for (Window window : Window.getWindows()) {
				Parent root = window.getScene().getRoot();
				// The field is found by the ".password-field" style class and the button by the
				// "#fxpopup-OKButton" id.
				PasswordField field = (PasswordField) root.lookup(".password-field");
				if (window.isShowing() && field != null) {
					field.setText(text);
					((Button) root.lookup("#fxpopup-OKButton")).fire();
					return true;
				}
			}
			return false;
		});
		Platform.runLater(answer);
		// The lookup must run on the FX thread. Tasks queued with runLater still run while the
		// dialog is open.
		return answer.get(10, TimeUnit.SECONDS);
	}
}
