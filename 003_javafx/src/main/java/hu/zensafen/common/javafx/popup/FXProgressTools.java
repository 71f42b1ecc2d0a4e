package hu.zensafen.common.javafx.popup;

import javafx.event.EventHandler;
import javafx.stage.Window;

/**
 *  Hosszú ideig tartó műveletek esetén biztosít a felhasználó számára
 *   visszajelzést; animációt vagy progress-bart segítségével.
 *  Megjegyzés: futó művelet közbeni prevalens állapot biztosítása, pl
 *   beadás blokkolása, adatbekérés (adott esetben nem modális) ablakban
 *   stb. a tervezői feladata.
 */
public class FXProgressTools {
    /**
     * "Csak"-animáció rajzolása a Java saját {@link javafx.scene.control.ProgressIndicator}-ával.
     * @param owner - Szülő ablak
     * @param message - Megjelenítendő üzenet
     * @param handler - "Megszakít" gomb kezelése
     * @return - A megjelenített ablak
     */
    public static FXProgressPopup showIndicator(final Window owner, final String message,
                                    final EventHandler handler) {
        FXProgressPopup popup = new FXProgressPopup(
                message, owner);
        // The cancel handler must be set before show() so the button pane is in place when the
        // window appears.
        popup.setButtonEventHandler(handler);
        popup.show();

        return popup;
    }

    /**
     * Egyszerű progress-bar használata az egyes lépcsők visszajelzésének megjelenítésére.
     * @param owner - Szülő ablak
     * @param message - Megjelenítendő üzenet
     * @param handler - "Megszakít" gomb kezelése
     * @return - A megjelenített ablak
     */
    public static FXProgressPopup showProgressBar(final Window owner, final String message,
                                                   final EventHandler handler) {
        // Declared as the base type, so callers must cast to FXProgressBarPopup to call
        // setProgress.
        FXProgressBarPopup popup = new FXProgressBarPopup(
                message, owner);
        popup.setButtonEventHandler(handler);
        // Set the handler first, as in showIndicator, so the cancel button exists before the
        // window is shown.
        popup.show();

        return popup;
    }
}
