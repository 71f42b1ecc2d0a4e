/*
 * Lists the configured timestamp profiles on the left and shows an editor pane for the selected
 * one on the right. Profiles are loaded into an observable list sorted by lowercase name, and each
 * gets a TimestampSettingsPane that is matched to it by name rather than by position. Choosing a
 * list entry swaps its editor into the right stack pane. The delete context action clears
 * references from signing profiles and extension assignments after confirmation. save asks every
 * editor to save and then writes the list back to the configuration.
 */
package hu.zensafen.keaesz.standalone.view.settings.timestamp;

import hu.zensafen.common.javafx.popup.FXMessagePopup;
import hu.zensafen.common.javafx.popup.FXPopup;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.EmptyTimestampProfile;
import hu.zensafen.keaesz.standalone.model.Profile;
import hu.zensafen.keaesz.standalone.model.ProfileExtensionAssignment;
import hu.zensafen.keaesz.standalone.model.TimestampProfile;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.standalone.view.settings.SettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.SettingsTabPane;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tooltip;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the pane for managing timestamp profiles.
 */
public class TimestampProfileSettingsPane extends SettingsPane {

	private static final Logger LOGGER = LoggerFactory.getLogger(TimestampProfileSettingsPane.class);

	/**
	 * Backing list of the ListView; this same instance is handed to the configuration on save and
	 * returned by getTimestampProfiles.
	 */
	ObservableList<TimestampProfile> tsprofiles;
	private BorderPane leftPane;
	private StackPane rightPane;
	/**
	 * One editor per profile, looked up by profile name, so re-sorting tsprofiles never requires
	 * reordering this list.
	 */
	List<TimestampSettingsPane> tsPanes;
	private Label titleLabel;
	ListView<TimestampProfile> profileList;
	private Button createProfileButton;
	/**
	 * Keys have the form "<profile name>: <extension>", for example "Default: pdf". The map is
	 * rebuilt on each delete action and read again later by the popup's close handler.
	 */
	Map<String, Profile> inUseList;

	/**
	 * Supplies the signing profiles and extension assignments that are searched when a timestamp
	 * profile is deleted.
	 */
	final SettingsTabPane parent;

	public TimestampProfileSettingsPane(final SettingsTabPane parent) {
		this.parent = parent;
		init();
	}

	/**
	 * startup initialisation
	 */
	private void init() {
		HelpUtils.setHelpId(this, HelpKeys.getValue("SettingsTabPane.tsprofil"));

		tsprofiles = FXCollections.observableArrayList();
		tsprofiles.addAll(VeltavoPropertyProvider.getInstance().getConfiguration().getTimestampProfiles());
		// Sorting before the editors are built is harmless because the editors are paired with
		// profiles by name.
		sortList();

		tsPanes = new ArrayList<>();
		for (TimestampProfile tp : tsprofiles) {
			tsPanes.add(new TimestampSettingsPane(this, tp));
		}

		leftPane = new BorderPane();

		titleLabel = new Label(Messages.getValue("settings.timestamp.title"));
		final HBox titleHBox = new HBox();
		titleHBox.setAlignment(Pos.CENTER_LEFT);
		titleHBox.getChildren().addAll(titleLabel);

		profileList = new ListView<>();
		profileList.setMinWidth(200);
		profileList.setMaxWidth(200);
		profileList.setMaxHeight(205);
		profileList.setCellFactory(new Callback<ListView<TimestampProfile>, ListCell<TimestampProfile>>() {
			@Override
			public ListCell<TimestampProfile> call(final ListView<TimestampProfile> p) {

				ListCell<TimestampProfile> cell = new ListCell<TimestampProfile>() {

					@Override
					protected void updateItem(final TimestampProfile item, final boolean empty) {
						super.updateItem(item, empty);
						if (!empty) {

							setText(item.getName());
							ContextMenu contextMenu = new ContextMenu();
							final Tooltip tooltip = new Tooltip();
							FXUtils.installTooltip(this, tooltip);
							// The tooltip text is only set when the name would be clipped. With
							// the fixed width of 200 the check uses 190 pixels; otherwise the text
							// is empty.
							if (FXUtils.isTextOverrun(item.getName(), profileList.getWidth() - 10)) {
								tooltip.setText(item.getName());
							} else {
								tooltip.setText("");
							}

							MenuItem deleteItem = new MenuItem();
							deleteItem.setText(Messages.getValue("settings.context.deletetimestampprofile"));
							deleteItem.setOnAction(new EventHandler<ActionEvent>() {
								@Override
								public void handle(final ActionEvent event) {
									// Locates the editor for the clicked profile; the break after
									// the first match ensures one dialog per click.
									for (final TimestampSettingsPane tp : tsPanes) {
										if (tp.getTimestampProfileName().equals(item.getName())) {
											inUseList = new HashMap<>();
											for (Profile p : parent.getProfiles()) {
												// Walks every extension of every signing profile and
												// records each one whose timestamp profile has the
												// name being deleted.
												for (String ext : p.getFileSigningProperty().keySet()) {
													if (p.getFileSigningProperty().get(ext).getTimestampProfile().getName()
														.equals(item.getName())) {
														inUseList.put(p.getName() + ": " + ext, p);
													}
												}
											}
											// Chooses the plain confirmation text when nothing
											// uses the profile, or the in-use text followed by one
											// "profile: extension" line per entry.
											String message =
												Messages.getValue(inUseList.isEmpty() ? "settings.alert.timestampprofiledelete.message" :
													"settings.alert.timestampprofiledelete.inusemessage") + "\n\n";

											for (String ext : inUseList.keySet()) {
												message = message.concat(ext + "\n");
											}

											final FXPopup popup = new FXMessagePopup(FXPopup.AlertType.WARNING,
												Messages.getValue("settings.alert.delete.title"), message, getScene().getWindow(),
												FXPopup.AlertButtonSet.YES_NO);
											popup.show();

											// The handler runs when the popup window closes, and
											// only a YES result performs the deletion; any other
											// result leaves everything untouched.
											popup.addEventHandler(WindowEvent.WINDOW_HIDDEN, new EventHandler<WindowEvent>() {
												@Override
												public void handle(final WindowEvent window) {
													if (popup.getResult().equals(FXPopup.AlertResult.YES)) {
														tsPanes.remove(tp);
														// Any extension assignment still naming the deleted
														// profile is given an EmptyTimestampProfile, so no
														// reference to the removed profile remains.
														for (ProfileExtensionAssignment ass : parent.getExtensionAssignmentList()) {
															if (ass.getTimestampProfile().getName().equals(item.getName())) {
																ass.setTimestampProfile(new EmptyTimestampProfile());
															}
														}

														if (!inUseList.isEmpty()) {
															for (String key : inUseList.keySet()) {

																// keys are "<profile name>: <extension>"
																final String ext = key.split(":")[key.split(":").length - 1].trim();
																// The extension is re-checked before replacement,
																// and only entries still pointing at the deleted
																// name are reset.
																if (inUseList.get(key).getFileSigningProperty().get(ext)
																	.getTimestampProfile().getName().equals(item.getName())) {
																	inUseList.get(key)
																		.getFileSigningProperty()
																		.get(ext)
																		.setTimestampProfile(new EmptyTimestampProfile());
																}

															}
														}

														FXPopupManager.showDeleteNotification(Messages
															.getValue("settings.alert.deleteok"), getScene().getWindow());
														// The profile is removed from the provider and from
														// the list, then the first entry is selected so the
														// right pane can switch to a remaining editor.
														VeltavoPropertyProvider.getInstance().removeTimestampProfile(item);
														tsprofiles.remove(item);
														profileList.getSelectionModel().selectFirst();
													}

												}
											});
											break;
										}
									}
								}
							});
							// Simple-mode profiles get an empty context menu, so they cannot be
							// deleted from here.
							if (!item.isSimpleModeTimestampProfile()) {
								contextMenu.getItems().addAll(deleteItem);
							}
							setContextMenu(contextMenu);
						} else {
							// Cells are reused, so an empty cell must drop the text and menu left
							// from its previous item.
							setText(null);
							setGraphic(null);
							setContextMenu(null);
						}
					}
				};
				return cell;
			}
		});
		profileList.getSelectionModel().selectedItemProperty()
			.addListener(new ChangeListener<TimestampProfile>() {
				@Override
				public void changed(final ObservableValue<? extends TimestampProfile> ov, final TimestampProfile old_val,
					final TimestampProfile new_val) {
					// A null selection, for example after the list is cleared, leaves the right
					// pane showing its current editor.
					if (new_val != null) {
						for (TimestampSettingsPane tp : tsPanes) {
							if (tp.getTimestampProfileName().equals(new_val.getName())) {
								rightPane.getChildren().clear();
								rightPane.getChildren().addAll(tp);
							}
						}

					}
				}
			});
		profileList.setItems(tsprofiles);

		createProfileButton = new Button(Messages.getValue("settings.button.addprofile"));
		HelpUtils.setHelpId(createProfileButton, HelpKeys.getValue("TimestampProfileSettingsPane.createProfileButton"));
		createProfileButton.setMinWidth(200);
		createProfileButton.setOnAction(new EventHandler<ActionEvent>() {
			@Override
			public void handle(final ActionEvent e) {
				final String newProfileName = FXPopupManager.showCreateProfileDialog(Messages
					.getValue("settings.timestamp.add.title"), Messages.getValue("settings.add.label.profilename"));
				// A null name means the dialog was cancelled.
				if (newProfileName != null) {
					createProfile(newProfileName);
				}
			}
		});

		leftPane.setTop(titleHBox);
		leftPane.setCenter(profileList);
		leftPane.setBottom(createProfileButton);
		leftPane.getStyleClass().add("simple-panel");

		// rightPane must exist before selectFirst, because the selection listener writes into it.
		rightPane = new StackPane();
		profileList.getSelectionModel().selectFirst();
		setCenter(rightPane);
		setLeft(leftPane);
	}

	@Override
	public boolean save() {
		for (TimestampSettingsPane tp : tsPanes) {
			if (!tp.save()) {
				selectProfileByRightPane();
				return false;
			}
		}
		selectProfileByRightPane();
		// The configuration receives the live list, including any additions and deletions made in
		// this pane.
		VeltavoPropertyProvider.getInstance().getConfiguration().setTimestampProfiles(tsprofiles);
		return true;
	}

	/**
	 * adds a profile to the list used by this tab
	 */
	public void addProfile(final TimestampProfile profile) {
		// The profile and its editor are added together, and selecting the profile triggers the
		// listener that displays the new editor.
		tsprofiles.add(profile);
		tsPanes.add(new TimestampSettingsPane(this, profile));
		sortList();
		profileList.getSelectionModel().select(profile);
	}

	public void showProfile(final TimestampProfile profile) {
		profileList.getSelectionModel().select(profile);
	}

	public List<TimestampProfile> getTimestampProfiles() {
		return tsprofiles;
	}

	private void sortList() {
		// Compares names case-insensitively, so "alpha" sorts before "Beta".
		FXCollections.sort(tsprofiles,

		(p1,p2) -> p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase()));

	}

	/**
	 * Relies on the right pane's first child being a TimestampSettingsPane and selects the list
	 * entry with that editor's profile name.
	 */
	private void selectProfileByRightPane() {
		for (TimestampProfile tp : tsprofiles) {
			if (tp.getName().equals(((TimestampSettingsPane) rightPane.getChildren().get(0)).getTimestampProfileName())) {
				profileList.getSelectionModel().select(tp);
				break;
			}
		}
	}

	private TimestampProfileSettingsPane getSelf() {
		return this;
	}

	@Override
	public boolean wereChangesMade() {
		// A count difference catches additions or removals that change the total; otherwise each
		// editor reports its own edits.
		if (VeltavoPropertyProvider.getInstance().getConfiguration().getTimestampProfiles().size() != tsprofiles.size()) {
			return true;
		}
		for (TimestampSettingsPane tp : tsPanes) {
			if (tp.wereChangesMade()) {
				return true;
			}
		}
		return false;
	}

	private void createProfile(final String newProfileName) {
		// Blank names, including whitespace-only ones, are rejected with a warning.
		if (StringUtils.isBlank(newProfileName)) {
			FXPopupManager.showWarning(Messages.getValue("settings.create.noprofilename"), getScene().getWindow());
			return;
		}

		if (tsprofiles != null) {
			for (TimestampProfile profile : tsprofiles) {
				// The duplicate check is case-sensitive, so "Foo" is refused when "Foo" exists but
				// accepted when only "foo" does.
				if (profile.getName().equals(newProfileName)) {
					FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.two.profilename") + " [" +
						newProfileName + "]", getScene().getWindow());
					return;
				}
			}
		}
		final TimestampProfile tsProfile = new TimestampProfile();
		tsProfile.setName(newProfileName);
		addProfile(tsProfile);
	}
}
