package hu.zensafen.keaesz.standalone.view.popup;

import hu.zensafen.common.javafx.popup.FXMessagePopup;
import hu.zensafen.common.javafx.popup.FXPopup;
import hu.zensafen.common.javafx.popup.FXTextInputPopup;
import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.msg.Messages;

import java.text.MessageFormat;

import javafx.stage.Window;

/**
 * Ez az osztály felügyeli a KEÁSZ-ban használt dialógusokat
 */
public class FXPopupManager {

	/**
	 * A figyelmeztetések alapértelmezett címe
	 */
	public static final String DEFAULT_WARNING_TITLE = "Figyelmeztetés";

	/**
	 * A hibaüzenetek alapértelmezett címe
	 */
	public static final String DEFAULT_ERROR_TITLE = "Hiba";

	/**
	 * Az információs üzenetek alapértelmezett címe
	 */
	public static final String DEFAULT_INFO_TITLE = "Információ";

	/**
	 * Megerősítések alapértelmezett címe
	 */
	public static final String DEFAULT_CONFIRM_TITLE = "Megerősítés";

	/**
	 * Resolved once, at class load; both notification titles read the same message key.
	 */
	public static final String SAVE_NOTIFICATION = Messages.getValue("settings.alert.title.success");

	public static final String DELETE_NOTIFICATION = Messages.getValue("settings.alert.title.success");

	/**
	 * Figyelmeztető dialógus megjelenítése
	 * 
	 * @param msg
	 *            üzenet
	 */
	public static void showWarning(String msg) {
		// All the short overloads delegate to the three-argument form; a null owner means the
		// popup has no parent window.
		showWarning(DEFAULT_WARNING_TITLE, msg, null);
	}

	/**
	 * Figyelmeztető dialógus megjelenítése
	 * 
	 * @param title
	 *            dialógus címe
	 * @param msg
	 *            üzenet
	 */
	public static void showWarning(String title, String msg) {
		showWarning(title, msg, null);
	}

	/**
	 * Figyelmeztető dialógus megjelenítése
	 * 
	 * @param msg
	 *            üzenet
	 * @param owner
	 *            szülő ablak
	 */
	public static void showWarning(String msg, Window owner) {
		showWarning(DEFAULT_WARNING_TITLE, msg, owner);
	}

	/**
	 * Figyelmeztető dialógus megjelenítése
	 * 
	 * @param title
	 *            dialógus címe
	 * @param msg
	 *            üzenet
	 * @param owner
	 *            szülő ablak
	 */
	public static void showWarning(String title, String msg, Window owner) {
		// show() does not block: the caller continues immediately and gets no result back.
		FXMessagePopup popup = new FXMessagePopup(FXPopup.AlertType.WARNING, title, msg, owner);
		popup.show();
	}

	/**
	 * Hibaüzenet dialógus megjelenítése
	 * 
	 * @param msg
	 *            üzenet
	 */
	public static void showError(String msg) {
		showError(DEFAULT_ERROR_TITLE, msg, null);
	}

	/**
	 * Hibaüzenet dialógus megjelenítése
	 * 
	 * @param title
	 *            dialógus címe
	 * @param msg
	 *            üzenet
	 */
	public static void showError(String title, String msg) {
		showError(title, msg, null);
	}

	/**
	 * Hibaüzenet dialógus megjelenítése
	 * 
	 * @param msg
	 *            üzenet
	 * @param owner
	 *            szülő ablak
	 */
	public static void showError(String msg, Window owner) {
		showError(DEFAULT_ERROR_TITLE, msg, owner);
	}

	/**
	 * Hibaüzenet dialógus megjelenítése
	 * 
	 * @param title
	 *            dialógus címe
	 * @param msg
	 *            üzenet
	 * @param owner
	 *            szülő ablak
	 */
	public static void showError(String title, String msg, Window owner) {
		FXMessagePopup popup = new FXMessagePopup(FXPopup.AlertType.ERROR, title, msg, owner);
		popup.show();
	}

	/**
	 * Információs üzenet dialógus megjelenítése
	 * 
	 * @param msg
	 *            üzenet
	 */
	public static void showInfo(String msg) {
		showInfo(DEFAULT_INFO_TITLE, msg, null);
	}

	/**
	 * Információs üzenet dialógus megjelenítése
	 * 
	 * @param title
	 *            dialógus címe
	 * @param msg
	 *            üzenet
	 */
	public static void showInfo(String title, String msg) {
		showInfo(title, msg, null);
	}

	/**
	 * Információs üzenet dialógus megjelenítése
	 * 
	 * @param msg
	 *            üzenet
	 * @param owner
	 *            szülő ablak
	 */
	public static void showInfo(String msg, Window owner) {
		showInfo(DEFAULT_INFO_TITLE, msg, owner);
	}

	/**
	 * Információs üzenet dialógus megjelenítése
	 * 
	 * @param title
	 *            dialógus címe
	 * @param msg
	 *            üzenet
	 * @param owner
	 *            szülő ablak
	 */
	public static void showInfo(String title, String msg, Window owner) {
		FXMessagePopup popup = new FXMessagePopup(FXPopup.AlertType.INFO, title, msg, owner);
		popup.show();
	}

	/**
	 * Megerősítést kérő üzenet dialógus megjelenítése
	 * 
	 * @param msg
	 *            üzenet
	 */
	public static void showConfirm(String msg) {
		showConfirm(DEFAULT_CONFIRM_TITLE, msg, null);
	}

	/**
	 * Megerősítést kérő üzenet dialógus megjelenítése
	 * 
	 * @param title
	 *            dialógusos címe
	 * @param msg
	 *            üzenet
	 */
	public static void showConfirm(String title, String msg) {
		showConfirm(title, msg, null);
	}

	/**
	 * Megerősítést kérő üzenet dialógus megjelenítése
	 * 
	 * @param msg
	 *            üzenet
	 * @param owner
	 *            szülő ablak
	 */
	public static void showConfirm(String msg, Window owner) {
		showConfirm(DEFAULT_CONFIRM_TITLE, msg, owner);
	}

	/**
	 * Megerősítést kérő üzenet dialógus megjelenítése
	 * 
	 * @param title
	 *            dialógus címe
	 * @param msg
	 *            üzenet
	 * @param owner
	 *            szülő ablak
	 */
	public static void showConfirm(String title, String msg, Window owner) {
		// This uses the non-blocking show(), so the user's answer is not returned to the caller.
		FXMessagePopup popup = new FXMessagePopup(FXPopup.AlertType.CONFIRM, title, msg, owner);
		popup.show();
	}

	/**
	 * Értesítés dialógus megjelenítése arról, hogy a mentés sikerült
	 * 
	 * @param msg
	 *            üzenet
	 * @param owner
	 *            szülő ablak
	 */
	public static void showSaveNotification(String msg, Window owner) {
		// With no buttons, showAndWait blocks the caller until the popup is closed some other way.
		FXMessagePopup popup = new FXMessagePopup(FXPopup.AlertType.INFO, SAVE_NOTIFICATION, msg, owner, FXPopup.AlertButtonSet.NONE);
		popup.showAndWait();
	}

	/**
	 * Értesítés dialógus megjelenítése arról, hogy a törlés sikerült
	 * 
	 * @param msg
	 *            üzenet
	 * @param owner
	 *            szülő ablak
	 */
	public static void showDeleteNotification(String msg, Window owner) {
		FXMessagePopup popup = new FXMessagePopup(FXPopup.AlertType.INFO, DELETE_NOTIFICATION, msg, owner, FXPopup.AlertButtonSet.NONE);
		popup.showAndWait();
	}

	/**
	 * Returns the entered password only when OK is chosen; cancelling or closing gives null. The
	 * alias fills the placeholder in the message pattern.
	 */
	public static String showPasswordInputDialog(String preDefinedAlias) {
		FXTextInputPopup dialog = new FXTextInputPopup(FXPopup.AlertType.CONFIRM, Messages.getValue("settings.passwd.title"),
				MessageFormat.format(Messages.getValue("settings.passwd.message"), preDefinedAlias));
		// The owner is the settings stage while it is showing, otherwise the main window, so the
		// dialog opens above whichever window is in use.
		dialog.setOwner(VELTAVO.settingsStage != null && VELTAVO.settingsStage.isShowing() ? VELTAVO.settingsStage : VELTAVO.getMainWindow());
		dialog.setButtonSet(FXPopup.AlertButtonSet.OK_CANCEL);
		// Masks the typed characters.
		dialog.setPasswordInput(true);
		dialog.showAndWait();
		return dialog.getResult() == FXPopup.AlertResult.OK ? dialog.getInput() : null;
	}

	/**
	 * Profil létrehozására szolgáló dialógus megjelenítése.
	 * 
	 * @param msg
	 * 		üzenet
	 * @return a megadott profil neve, vagy <code>null</code>, ha nem lett jóváhagyva
	 */
	public static String showCreateProfileDialog(String msg, String labelText) {
		FXTextInputPopup popup = new FXTextInputPopup(FXPopup.AlertType.CONFIRM, Messages.getValue("alert.create.title"), msg);
		return getDialogInput(popup, labelText);
	}

	/**
	 * Profil átnevezésére szolgáló dialógus megjelenítése.
	 * 
	 * @param msg
	 * 		üzenet
	 * @return a megadott profil neve, vagy <code>null</code>, ha nem lett jóváhagyva
	 */
	public static String showRenameProfileDialog(String msg, String labelText) {
		FXTextInputPopup popup = new FXTextInputPopup(FXPopup.AlertType.CONFIRM, Messages.getValue("alert.rename.title"), msg);
		return getDialogInput(popup, labelText);
	}

	/**
	 * Shared by the create and rename dialogs. The owner is always settingsStage, which may be
	 * null when the settings window was never opened.
	 */
	private static String getDialogInput(FXTextInputPopup popup, String labelText) {
		popup.setOwner(VELTAVO.settingsStage);
		popup.setLabelText(labelText);
		popup.setButtonSet(FXPopup.AlertButtonSet.OK_CANCEL);
		popup.showAndWait();
		return popup.getResult() == FXPopup.AlertResult.OK ? popup.getInput() : null;
	}
}
