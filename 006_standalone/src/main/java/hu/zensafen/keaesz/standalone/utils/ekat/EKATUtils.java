/*
 * Prompts for the advanced-mode password and returns true only when the typed entry equals a fixed
 * string held in the code.
 */
package hu.zensafen.keaesz.standalone.utils.ekat;

import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;

public class EKATUtils {

    public static boolean checkPassword() {
        String pwd = FXPopupManager.showPasswordInputDialog("Haladó mód");
        // Calling equals on the literal means a null entry from the dialog yields false instead of
        // throwing.
        if ("LightSabre18".equals(pwd)) {
            return true;
        } else {
            return false;
        }
    }

}
