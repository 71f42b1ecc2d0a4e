/*
 * Builds a one-row status strip from three aligned boxes, each holding one label, with a hidden
 * progress bar between the center and right boxes. The constructor fixes the height and builds the
 * children once. Afterwards callers only change label text, progress state and which box takes
 * spare width. Exactly one box grows at a time, starting with the left one.
 */
package hu.zensafen.common.javafx;

import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;

/**
 * The type Status bar.
 */
public class StatusBar extends HBox {

    /**
     * Used as both preferred and maximum height, so a parent cannot stretch the bar taller.
     */
    private final int height;

    private HBox rightBar;
    private HBox leftBar;
    private HBox centerBar;
    private Label rightLabel;
    private Label leftLabel;
    private Label centerLabel;
    private ProgressBar progressBar;

    /**
     * Instantiates a new Status bar.
     *
     * @param height the height
     */
    public StatusBar(int height) {
        this.height = height;
        init();
    }

    private void init() {
        setSpacing(20);
        setStyle("-fx-background-color: #D5DFE8; -fx-border-color: #AAB4BE; -fx-padding: 0 10 0 10; -fx-border-width: 1 0 0 0;");
        setPrefHeight(height);
        setMaxHeight(height);
        setId("statusBar");

        leftBar = new HBox();
        leftBar.setAlignment(Pos.CENTER_LEFT);

        rightBar = new HBox();
        rightBar.setAlignment(Pos.CENTER_RIGHT);

        centerBar = new HBox();
        centerBar.setAlignment(Pos.CENTER);

        leftLabel = new Label();
        leftBar.getChildren().add(leftLabel);

        rightLabel = new Label();
        rightBar.getChildren().add(rightLabel);

        centerLabel = new Label();
        centerBar.getChildren().add(centerLabel);

        // Starts at progress 0 and hidden. An invisible node still keeps its place in the HBox, so
        // showing it later does not shift the right box.
        progressBar = new ProgressBar(0);
        progressBar.setVisible(false);

        // Child order sets the left-to-right order: left text, center text, progress bar, right
        // text.
        getChildren().addAll(new Node[]{leftBar, centerBar, progressBar, rightBar});
        setLeftHgrow();
    }

    /**
     * Sets right text.
     *
     * @param text the text
     */
    public void setRightText(String text) {
        rightLabel.setText(text);
    }

    /**
     * Sets left text.
     *
     * @param text the text
     */
    public void setLeftText(String text) {
        leftLabel.setText(text);
    }

    /**
     * Sets center text.
     *
     * @param text the text
     */
    public void setCenterText(String text) {
        centerLabel.setText(text);
    }

    /**
     * Sets left hgrow.
     */
    public void setLeftHgrow() {
        // Each grow setter first resets the other two boxes to NEVER, so switching from another
        // mode leaves only one box growing.
        HBox.setHgrow(centerBar, Priority.NEVER);
        HBox.setHgrow(rightBar, Priority.NEVER);
        HBox.setHgrow(leftBar, Priority.ALWAYS);
    }

    /**
     * Sets right hgrow.
     */
    public void setRightHgrow() {
        HBox.setHgrow(leftBar, Priority.NEVER);
        HBox.setHgrow(centerBar, Priority.NEVER);
        HBox.setHgrow(rightBar, Priority.ALWAYS);
    }

    /**
     * Sets center hgrow.
     */
    public void setCenterHgrow() {
        HBox.setHgrow(leftBar, Priority.NEVER);
        HBox.setHgrow(rightBar, Priority.NEVER);
        HBox.setHgrow(centerBar, Priority.ALWAYS);
    }

    /**
     * Sets progress bar.
     *
     * @param vis the vis
     * @param status the status
     */
    public void setProgressBar(boolean vis, double status) {
        // Visibility and value are set together. A status of -1 shows the indeterminate animation,
        // and values from 0 to 1 show the filled fraction.
        progressBar.setVisible(vis);
        progressBar.setProgress(status);
    }

    /**
     * Clear.
     */
    public void clear() {
        // Only the three labels are emptied; the progress bar keeps its visibility and value.
        setRightText("");
        setLeftText("");
        setCenterText("");
    }

}
