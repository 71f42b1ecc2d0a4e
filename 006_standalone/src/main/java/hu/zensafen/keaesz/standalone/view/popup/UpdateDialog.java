/*
 * Shows a fixed-size window that checks for a newer application version while it is being built,
 * and lets the user download that version into a chosen directory. The constructor runs init,
 * which asks UpdateService for an UpdateResult, compares its version with the running one and
 * picks which text, icons and button to show. Pressing the download button opens a directory
 * chooser, then runs the download on a daemon background thread through a JavaFX Task whose
 * progress drives the bar. The Task's success and failure handlers then update the labels and
 * icons, and a success disables the download button.
 */
package hu.zensafen.keaesz.standalone.view.popup;

import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.model.UpdateResult;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.services.UpdateService;

import java.io.File;

import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;

/**
 *
 * Class for Updating KEAESZ to new version.
 */
public final class UpdateDialog extends Stage {

    private final BorderPane root = new BorderPane();
    private Scene scene;
    private final Label directoryLabel = new Label();
    private DirectoryChooser sDirFC;
    private Image addupdatedIcon;
    private Image addoutOfDateIcon;
    private ImageView addupdatedImageView;
    private ImageView addoutOfDateImageView;
    private Button buttonLetoltes;
    private Button buttonMegsem;
    private final Label infoLabel = new Label();
    /**
     * Stays false when the check returns null or no version, or when the versions match; it
     * decides which of the three layouts init shows.
     */
    private boolean newUpdateAvailable = false;
    private File selectedDirectory;
    private final UpdateService updateService = new UpdateService();
    /**
     * Kept from the check in init and reused by the download task and its success handler for the
     * version and file name.
     */
    private UpdateResult updateResult = null;
    private ProgressBar updProg;

    public UpdateDialog() {
        init();
    }

    private void init() {
        scene = new Scene(new Group());
        // Called while the dialog is built, before any control exists, so the layout choice below
        // depends on its result.
        updateResult = updateService.checkUpdate();
        if (updateResult != null) {
            if (updateResult.getVersion() == null) {
                newUpdateAvailable = false;
            } else if (("v" + updateResult.getVersion()).equals(VeltavoSystemPropertyProvider.getInstance().getApplicationVersion())) {
                newUpdateAvailable = false;
            } else {
                newUpdateAvailable = true;
            }
        }

        // Hidden until a directory is chosen; the fixed 380 pixel width fits inside the 400 pixel
        // wide window.
        updProg = new ProgressBar();
        updProg.setVisible(false);
        updProg.setMaxWidth(380);
        updProg.setMinWidth(380);
        setTitle(Messages.getValue("settings.refresh.search"));
        getIcons().add(new Image(getClass().getResourceAsStream(VeltavoSystemPropertyProvider.getInstance().getApplicationIcon())));
        directoryLabel.setFont(Font.font("Calibri", FontWeight.NORMAL, 16));
        directoryLabel.setTextFill(Color.BLUE);

        buttonLetoltes = new Button(Messages.getValue("settings.refresh.download"));
        buttonLetoltes.setPrefSize(120, 20);
        sDirFC = new DirectoryChooser();
        buttonLetoltes.setOnAction(new EventHandler<ActionEvent>() {

            @Override
            public void handle(ActionEvent e) {
                // Blocks until the user picks a directory or cancels; cancelling returns null and
                // leads to the no-directory message below.
                selectedDirectory = sDirFC.showDialog(getScene().getWindow());
                if (selectedDirectory != null) {
                    directoryLabel.setText(Messages.getValue("settings.refresh.dir") + "  " + selectedDirectory.getAbsolutePath());
                    updProg.setVisible(true);
                    // An earlier download may still hold the bar bound to its task.
                    updProg.progressProperty().unbind();
                    updProg.setProgress(0);
                    Task<Void> task = new Task<Void>() {
                        @Override
                        public Void call() {
                            // Progress jumps from 1 of 9, about 0.11, straight to 9 of 9, which is
                            // 1.0, since nothing is reported while downloadVersion runs.
                            updateProgress(1, 9);
                            updateService.downloadVersion(updateResult, selectedDirectory);
                            updateProgress(9, 9);
                            return null;
                        }
                    };
                    // The bar is bound to the task, so calling setProgress on it after this line
                    // would throw until it is unbound, as the next download does.
                    updProg.progressProperty().bind(task.progressProperty());
                    Thread th = new Thread(task);
                    // If downloadVersion throws, the task fails and the failure is shown.
                    task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

                        @Override
                        public void handle(WorkerStateEvent event) {
                            // Task handlers run on the JavaFX application thread, so the controls
                            // can be changed here directly.
                            infoLabel.setText(Messages.getValue("settings.refresh.download.ok"));
                            // Disabling the button prevents any further download from this dialog
                            // once one has succeeded.
                            buttonLetoltes.setDisable(true);
                            addupdatedImageView.setVisible(true);
                            addoutOfDateImageView.setVisible(false);
                            // Shows the full target path, built from the chosen directory, the
                            // result's file name and the service's extension.
                            directoryLabel.setText(Messages.getValue("settings.refresh.filename") + "  " + selectedDirectory.getAbsolutePath() + File.separator + updateResult.getFileName() + UpdateService.getExtension());
                            directoryLabel.setTextFill(Color.GREEN);
                        }
                    });
                    task.setOnFailed(new EventHandler<WorkerStateEvent>() {

                        @Override
                        public void handle(WorkerStateEvent event) {
                            // Only the info text changes, so the button stays enabled and the user
                            // can pick a directory and try again.
                            infoLabel.setText(Messages.getValue("settings.refresh.download.error"));
                        }
                    });
                    // A daemon thread does not keep the JVM running if the application exits
                    // during a download.
                    th.setDaemon(true);
                    th.start();

                } else {
                    directoryLabel.setText(Messages.getValue("settings.refresh.no.dir"));
                }
            }
        });

        buttonMegsem = new Button(Messages.getValue("settings.refresh.button.cancel"));
        buttonMegsem.setPrefSize(120, 20);
        buttonMegsem.setOnAction(new Cancel());
        // Max and min sizes are set equal, which fixes the window at 400 by 200.
        setMaxHeight(200);
        setMaxWidth(400);

        setMinHeight(200);
        setMinWidth(400);

        addupdatedIcon = new Image(getClass().getResourceAsStream("/images/uptodate.png"));
        addupdatedImageView = new ImageView(addupdatedIcon);
        addupdatedImageView.setFitHeight(32);
        addupdatedImageView.setFitWidth(32);

        addoutOfDateIcon = new Image(getClass().getResourceAsStream("/images/outofdate.png"));
        addoutOfDateImageView = new ImageView(addoutOfDateIcon);
        addoutOfDateImageView.setFitHeight(32);
        addoutOfDateImageView.setFitWidth(32);

        // There are three layouts. With an update in portable mode, the version is shown but the
        // download button is hidden. In non-portable mode the button is shown as well. Otherwise
        // only the no-update text and the up-to-date icon remain.
        if (isNewUpdateAvailable() && VeltavoSystemPropertyProvider.getInstance().isPortable()) {
            infoLabel.setText(Messages.getValue("settings.refresh.refresh.aviable") + updateResult.getVersion() + "]");
            buttonLetoltes.setVisible(false);
            addupdatedImageView.setVisible(false);
        } else if (isNewUpdateAvailable() && !VeltavoSystemPropertyProvider.getInstance().isPortable()) {
            infoLabel.setText(Messages.getValue("settings.refresh.refresh.aviable") + updateResult.getVersion() + "]");
            buttonLetoltes.setVisible(true);
            addupdatedImageView.setVisible(false);
        } else {
            buttonLetoltes.setVisible(false);
            infoLabel.setText(Messages.getValue("settings.refresh.refresh.no.aviable"));
            addoutOfDateImageView.setVisible(false);
        }

        HBox hboxDirectory = new HBox();
        hboxDirectory.setPadding(new Insets(0, 0, 0, 10));
        hboxDirectory.setAlignment(Pos.CENTER_LEFT);
        hboxDirectory.getChildren().addAll(directoryLabel);

        VBox vbox = new VBox();
        vbox.setPadding(new Insets(10, 0, 0, 0));
        vbox.setSpacing(10);
        vbox.getChildren().addAll(hboxDirectory, updProg);

        root.setTop(addHBox());
        root.setCenter(vbox);
        root.setBottom(addHBoxGomb());
        scene.setRoot(root);
        setScene(scene);
    }

    /**
     * Builds the top bar, with the info text in a 330 pixel box and both status icons in a 32
     * pixel box; init has already hidden one of the icons.
     */
    private HBox addHBox() {
        HBox hbox = new HBox();
        hbox.setPadding(new Insets(10, 10, 10, 10));
        hbox.setStyle("-fx-border-style: solid;"
                + "-fx-border-width: 0 0 1 0;"
                + "-fx-border-color: #D5DFE8");
        HBox hboxB = new HBox();
        hboxB.setPadding(new Insets(0, 0, 0, 0));
        hboxB.setAlignment(Pos.CENTER_LEFT);
        hboxB.setMinWidth(330);
        hboxB.setMaxWidth(330);
        hboxB.getChildren().addAll(infoLabel);

        HBox hboxJ = new HBox();
        hboxJ.setPadding(new Insets(0, 10, 0, 0));
        hboxJ.setAlignment(Pos.BASELINE_RIGHT);
        hboxJ.getChildren().addAll(addoutOfDateImageView, addupdatedImageView);
        hboxJ.setMinWidth(32);
        hboxJ.setMaxWidth(32);
        hbox.getChildren().addAll(hboxB, hboxJ);
        return hbox;
    }

    /**
     * Buttons sit at the bottom right, download before cancel; a hidden download button still
     * keeps its space in the HBox.
     */
    private HBox addHBoxGomb() {
        HBox hbox = new HBox();
        hbox.setPadding(new Insets(10, 10, 10, 10));
        hbox.setSpacing(10);
        hbox.setAlignment(Pos.BOTTOM_RIGHT);
        hbox.getChildren().addAll(buttonLetoltes, buttonMegsem);

        return hbox;
    }

    /**
     * Closes this dialog without touching a download task that may still be running.
     */
    private class Cancel implements EventHandler<ActionEvent> {

        @Override
        public void handle(ActionEvent e) {
            close();
        }
    }

    public boolean isNewUpdateAvailable() {
        return newUpdateAvailable;
    }

    /**
     * Changes only the flag; the layout chosen in init is not rebuilt.
     */
    public void setNewUpdateAvailable(boolean newUpdateAvailable) {
        this.newUpdateAvailable = newUpdateAvailable;
    }
}
