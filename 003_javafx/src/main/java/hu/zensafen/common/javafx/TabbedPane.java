/*
 * Shows one pane at a time from a name-to-pane map, with a row of toggle buttons above a content
 * box, one button per map key. A button's text is its lookup key: a selection listener clears the
 * content box and inserts the pane stored under the selected button's text. The map is kept by
 * reference, so its iteration order fixes the button order.
 */
package hu.zensafen.common.javafx;

import java.util.Map;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.ToggleButton;
import javafx.scene.control.ToggleGroup;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Region;
import javafx.scene.layout.VBox;

/**
 * The type Tabbed pane.
 */
public class TabbedPane extends GridPane {

    private Region backgroundBox;
    /**
     * Read again on every tab change; its keys must match the button texts exactly.
     */
    private final Map<String, Pane> contentList;
    private VBox content;
    private HBox buttonBar;
    private ToggleGroup group;

    /**
     * Instantiates a new Tabbed pane.
     *
     * @param contentList the content list
     */
    public TabbedPane(Map<String, Pane> contentList) {
        this.contentList = contentList;
        init();
    }

    private void init() {
        getStylesheets().add(TabbedPane.class.getResource("/view/tools.css").toExternalForm());

        setAlignment(Pos.CENTER);
        
        content = new VBox();
        // A huge preferred size makes the content box take all the room the grid gives it.
        content.setPrefHeight(Integer.MAX_VALUE);
        content.setPrefWidth(Integer.MAX_VALUE);
        
        backgroundBox = new Region();
        backgroundBox.getStyleClass().add("tabbed-pane");

        buttonBar = new HBox();
        buttonBar.setAlignment(Pos.CENTER);

        group = new ToggleGroup();

        // This one-based position drives the edge styling. With three keys the buttons get first,
        // center and last; with a single key only the first class is applied.
        int index = 1;
        for (String name : contentList.keySet()) {
            ToggleButton button = new ToggleButton(name);
            button.getStyleClass().add("tabbed-toggle");

            if (index == 1) {
                button.getStyleClass().add("tabbed-toggle-first");
            } else if (index == contentList.size()) {
                button.getStyleClass().add("tabbed-toggle-last");
            } else {
                button.getStyleClass().add("tabbed-toggle-center");
            }

            button.setToggleGroup(group);

            buttonBar.getChildren().add(button);
            index++;
        }

        // Keep one tab always selected and show the pane belonging to it
        group.selectedToggleProperty().addListener((observable, oldValue, newValue) -> {
            // Clicking the already selected toggle clears the group's selection. That arrives here
            // as a null new value and is undone by reselecting the old toggle.
            if (newValue == null) {
                group.selectToggle(oldValue);
            } else {
                content.getChildren().clear();
                content.getChildren().add(contentList.get(((ToggleButton) newValue).getText()));
            }
        });

        // Runs after the listener is attached, so this first selection also fills the content box.
        // The map must hold at least one entry, or get(0) throws.
        group.selectToggle((ToggleButton) buttonBar.getChildren().get(0));

        // The background region spans both rows and is added first, so it lies beneath the button
        // bar and content added after it.
        add(backgroundBox, 0, 0, 2, 2);
        add(buttonBar, 0, 0, 2 ,1);
        add(content, 0, 1);
    }

    /**
     * Sets outer insets.
     *
     * @param insets the insets
     */
    public void setOuterInsets(Insets insets) {
        setPadding(insets);
    }

    /**
     * Sets inner insets.
     *
     * @param insets the insets
     */
    public void setInnerInsets(Insets insets) {
        content.setPadding(insets);
    }

    /**
     * Sets tab button width.
     *
     * @param width the width
     */
    public void setTabButtonWidth(int width) {
        // Sets a minimum rather than a fixed width, so longer captions can still widen a button.
        buttonBar.getChildren().stream().forEach(button -> ((ToggleButton) button).setMinWidth(width));
    }

    /**
     * Sets tab disabled.
     *
     * @param name the name
     * @param disabled the disabled
     */
    public void setTabDisabled(String name, boolean disabled) {
        for (Node button : buttonBar.getChildren()) {
            ToggleButton toggle = (ToggleButton) button;

            // Only the first button whose text equals the name changes; an unknown name does
            // nothing.
            if (toggle.getText().equals(name)) {
                toggle.setDisable(disabled);
                break;
            }
        }
    }

    /**
     * Sets tab button on action.
     *
     * @param name the name
     * @param eventHandler the event handler
     */
    public void setTabButtonOnAction(String name, EventHandler<ActionEvent> eventHandler) {
        for (Node button : buttonBar.getChildren()) {
            ToggleButton toggle = (ToggleButton) button;

            if (toggle.getText().equals(name)) {
                // Replaces any earlier handler on that button. Tab switching still runs through
                // the group listener, independent of this handler.
                toggle.setOnAction(eventHandler);
                break;
            }
        }
    }

}
