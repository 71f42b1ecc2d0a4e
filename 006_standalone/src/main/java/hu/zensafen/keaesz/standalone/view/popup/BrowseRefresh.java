/*
 * Checks for a newer release when constructed and builds a fixed-size window that reports the
 * result and, for non-portable installs, offers to download it. init queries UpdateService
 * synchronously and derives newUpdateAvailable. It then builds the header (status text and icon),
 * the center (target directory and progress bar) and the button row. Pressing download asks for a
 * directory, then runs UpdateService.downloadVersion on a daemon thread through a JavaFX Task
 * whose progress drives the bar. updateResult and selectedDirectory are shared between init, the
 * button handler and the Task callbacks.
 */
package hu.zensafen.keaesz.standalone.view.popup;

import hu.zensafen.keaesz.standalone.config.VeltavoSystemPropertyProvider;
import hu.zensafen.keaesz.standalone.model.UpdateResult;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.services.UpdateService;

import java.io.File;

import javafx.beans.value.ObservableValue;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Group;
import javafx.scene.Node;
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
 * Frissítés kereső ablak: megmutatja, van-e újabb verzió, és nem hordozható
 * telepítés esetén a kiválasztott könyvtárba letölti azt.
 */
@SuppressWarnings("restriction")
public final class BrowseRefresh extends Stage {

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
	 * Stays false unless init gets a non-null result whose version differs from the running one.
	 */
	private boolean newUpdateAvailable = false;

	private File selectedDirectory;

	private final UpdateService updateService = new UpdateService();

	/**
	 * The download button is shown only when an update was found, which needs a non-null result,
	 * so the download path sees a filled value.
	 */
	private UpdateResult updateResult = null;

	private ProgressBar updProg;

	public BrowseRefresh() {
		init();
	}

	private void init() {
		scene = new Scene(new Group());

		// Runs on the constructing thread, so the window is not built until the check returns.
		updateResult = updateService.checkUpdate();

		if (updateResult != null) {
			// A null result (outer check) and a null version both leave the flag false.
			if (updateResult.getVersion() == null) {
				newUpdateAvailable = false;
			} 
			else {
				// A leading v is added before comparing, so a result version of 2.1 matches an
				// application version of v2.1 and no update is reported; any differing text counts
				// as an update.
				if (("v" + updateResult.getVersion()).equals(VeltavoSystemPropertyProvider.getInstance().getApplicationVersion())) {
					newUpdateAvailable =  false;
				}
				else {
					newUpdateAvailable =  true;
				}
			}
		} 

		// A Progress számára
		updProg = new ProgressBar();
		// Hidden until a download starts; the 380 width fits inside the 400-wide window.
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
			public void handle(final ActionEvent e) {
				// showDialog blocks until the user picks a directory or cancels, and a cancel
				// returns null.
				selectedDirectory = sDirFC.showDialog(getScene().getWindow());

				if (selectedDirectory != null) {
					directoryLabel.setText(Messages.getValue("settings.refresh.dir") + "  " + selectedDirectory.getAbsolutePath());

					updProg.setVisible(true);
					// An earlier download may still hold the bar bound to its task.
					updProg.progressProperty().unbind();
					// Unbinding first is needed because JavaFX throws when a bound property is
					// set.
					updProg.setProgress(0);

					Task<Void> task = new Task<Void>() {

						@Override
						public Void call() {
							// Progress is 1 of 9 (about 0.11) before the download, so the bar
							// visibly leaves zero, and 9 of 9 (1.0) after downloadVersion returns;
							// there are no steps in between.
							updateProgress(1, 9);

							// An exception thrown here fails the task, which runs onFailed instead
							// of onSucceeded.
							updateService.downloadVersion(updateResult, selectedDirectory);

							updateProgress(9, 9);
							return null;
						}
					};

					updProg.progressProperty().bind(task.progressProperty());

					Thread th = new Thread(task);

					// onSucceeded and onFailed run on the FX thread, so the UI can be changed here.
					task.setOnSucceeded(new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(final WorkerStateEvent event) {
							infoLabel.setText(Messages.getValue("settings.refresh.download.ok"));
							// After success the button is disabled, while failure leaves it
							// enabled.
							buttonLetoltes.setDisable(true);
							addupdatedImageView.setVisible(true);
							addoutOfDateImageView.setVisible(false);
							// The shown path is the chosen directory, the platform separator, the
							// result's file name and UpdateService's extension, joined in that
							// order.
							directoryLabel.setText(Messages.getValue("settings.refresh.filename") + "  " + selectedDirectory.getAbsolutePath()
							+ File.separator + updateResult.getFileName() + UpdateService.getExtension());
							directoryLabel.setTextFill(Color.GREEN);
						}

					});
					task.setOnFailed(new EventHandler<WorkerStateEvent>() {

						@Override
						public void handle(final WorkerStateEvent event) {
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

		// Equal minimum and maximum sizes fix the window at 400 by 200.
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

		// There are three outcomes. With an update on a portable install, the version is shown but
		// the download button is hidden. With an update otherwise, the button is shown. With no
		// update, the button is hidden. In each case only the matching status icon stays visible.
		if (isNewUpdateAvailable() && VeltavoSystemPropertyProvider.getInstance().isPortable()) {
			infoLabel.setText(Messages.getValue("settings.refresh.refresh.aviable") + updateResult.getVersion() + "]");
			buttonLetoltes.setVisible(false);
			addupdatedImageView.setVisible(false);
		} else {
			if (isNewUpdateAvailable() && !VeltavoSystemPropertyProvider.getInstance().isPortable()) {
				infoLabel.setText(Messages.getValue("settings.refresh.refresh.aviable") + updateResult.getVersion() + "]");
				buttonLetoltes.setVisible(true);
				addupdatedImageView.setVisible(false);
			} else {
				buttonLetoltes.setVisible(false);
				infoLabel.setText(Messages.getValue("settings.refresh.refresh.no.aviable"));
				addoutOfDateImageView.setVisible(false);
			}
		}

		HBox hboxDirectory = new HBox();
		hboxDirectory.setPadding(new Insets(0, 0, 0, 10));
		hboxDirectory.setAlignment(Pos.CENTER_LEFT);
		hboxDirectory.getChildren().addAll(directoryLabel);

		VBox vbox = new VBox();
		vbox.setPadding(new Insets(10, 0, 0, 0));
		vbox.setSpacing(10.0);
		vbox.getChildren().addAll(hboxDirectory, updProg);

		root.setTop(addHBox());
		root.setCenter(vbox);
		root.setBottom(addHBoxGomb());

		scene.setRoot(root);
		setScene(scene);
	}

	private HBox addHBox() {

		HBox hbox = new HBox();
		hbox.setPadding(new Insets(10, 10, 10, 10));// Megadja a tartalom és az ablak széle közti távolságot
		hbox.setStyle("-fx-border-style: solid;" + "-fx-border-width: 0 0 1 0;" // T R B L
				+ "-fx-border-color: #D5DFE8");

		HBox hboxB = new HBox();
		hboxB.setPadding(new Insets(0, 0, 0, 0));
		hboxB.setAlignment(Pos.CENTER_LEFT);

		// The 330-wide text box and the 32-wide icon box, plus paddings, fill the top row of the
		// 400-wide window.
		hboxB.setMinWidth(330);
		hboxB.setMaxWidth(330);

		hboxB.getChildren().addAll(infoLabel);

		HBox hboxJ = new HBox();
		hboxJ.setPadding(new Insets(0, 10, 0, 0));
		hboxJ.setAlignment(Pos.BASELINE_RIGHT);

		// Both icons sit in this one 32-wide box, and init hides one of them.
		hboxJ.getChildren().addAll(addoutOfDateImageView, addupdatedImageView);

		hboxJ.setMinWidth(32);
		hboxJ.setMaxWidth(32);

		hbox.getChildren().addAll(hboxB, hboxJ);

		return hbox;
	}

	private HBox addHBoxGomb() {
		HBox hbox = new HBox();
		hbox.setPadding(new Insets(10, 10, 10, 10));
		hbox.setSpacing(10.0);
		hbox.setAlignment(Pos.BOTTOM_RIGHT);

		hbox.getChildren().addAll(buttonLetoltes, buttonMegsem);
		return hbox;
	}

	private class Cancel implements EventHandler<ActionEvent> {
		@Override
		public void handle(final ActionEvent e) {
			// Closing the window does not stop a download thread that is already running.
			close();
		}
	}

	/**
	 * Holds the value computed in init; setting it afterwards does not change the already built
	 * UI.
	 */
	public boolean isNewUpdateAvailable() {
		return newUpdateAvailable;
	}

	public void setNewUpdateAvailable(final boolean newUpdateAvailable) {
		this.newUpdateAvailable = newUpdateAvailable;
	}

}
