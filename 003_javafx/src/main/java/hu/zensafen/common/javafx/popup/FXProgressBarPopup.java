/*
 * Adds a determinate progress bar under the progress popup's message. init appends a panel holding
 * a bar that starts at 0, and getContentHeight adds that panel's 30-pixel minimum height so the
 * window has room for it. setProgress works only after init has created the bar.
 */
package hu.zensafen.common.javafx.popup;

import javafx.scene.control.ProgressBar;
import javafx.scene.layout.HBox;
import javafx.stage.Window;

public class FXProgressBarPopup extends FXProgressPopup {
    private static final int DEFAULT_PROGRESSBAR_HEIGHT = 15;
    private ProgressBar progressBar;
    private HBox progressPanel;

    public FXProgressBarPopup(String message, Window owner) {
        super(message, owner);
    }

    @Override
    protected void init() {
        super.init();
        progressPanel = new HBox();
        progressPanel.setMinHeight(30);

        progressBar = new ProgressBar(0);
        progressBar.setPrefSize(width, DEFAULT_PROGRESSBAR_HEIGHT);
        progressPanel.getChildren().add(progressBar);

        contentPane.getChildren().add(progressPanel);
    }

    @Override
    protected double getContentHeight() {
        // progressPanel is null until init has run, so this override may only be called after
        // init.
        return super.getContentHeight() + progressPanel.getMinHeight();
    }

    public void setProgress(double progress) {
        progressBar.setProgress(progress);
    }
}
