/*
 * Base grid for selection panes; buttons stays null unless a subclass assigns it, and getButtons
 * returns that same list.
 */
package hu.zensafen.keaesz.standalone.view;

import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.layout.GridPane;

public abstract class SelectGrid extends GridPane {

  protected static final int BUTTON_WIDTH = 150;
  protected List<Button> buttons;

  public List<Button> getButtons() {
    return buttons;
  }

}
