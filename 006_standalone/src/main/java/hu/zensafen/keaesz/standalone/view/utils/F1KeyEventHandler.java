/*
 * Opens the shared help window on F1 and scrolls it to the help entry of whichever node currently
 * has focus in the scene of the node given at construction. The window is created on first use and
 * kept in a static field of VELTAVO, so every handler reuses it.
 */
package hu.zensafen.keaesz.standalone.view.utils;

import hu.zensafen.keaesz.standalone.VELTAVO;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.help.HelpStage;

import javafx.event.EventHandler;
import javafx.scene.Node;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

public class F1KeyEventHandler implements EventHandler<KeyEvent> {

    private Node node;

    /**
     * A null node is rejected here because handle reads its scene.
     */
    public F1KeyEventHandler(Node node) {
        if (node == null) {
            throw new IllegalArgumentException("node is null");
        }

        this.node = node;
    }

    @Override
    public void handle(KeyEvent event) {
        if (event.getCode() == KeyCode.F1) {
            if (VELTAVO.helpStage == null) {
                VELTAVO.helpStage = new HelpStage();
            }

            VELTAVO.helpStage.show();

            VELTAVO.helpStage.getContentBrowser().scrollTo(HelpUtils.getHelpId(node.getScene().getFocusOwner()));
            event.consume();
        }
    }

}
