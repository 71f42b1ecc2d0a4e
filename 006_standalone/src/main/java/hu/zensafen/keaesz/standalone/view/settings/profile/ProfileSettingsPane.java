/*
 * Keeps an editable, name-sorted working list of signing profiles, each paired with an
 * ExtensionAssignmentPane, and shows them as a list on the left with the selected profile's pane
 * on the right. Create, copy, rename, delete and mark-as-default actions change the shared fields
 * profiles, eaPanes and selectedProfile. Panes are matched to profiles by name, never by position.
 * Most edits reach the configuration only when save runs, but copy goes through the provider at
 * once, and delete removes the profile and may reset the default there immediately.
 * wereChangesMade compares the working list with the configuration's list.
 */
package hu.zensafen.keaesz.standalone.view.settings.profile;

import hu.zensafen.common.javafx.popup.FXMessagePopup;
import hu.zensafen.common.javafx.popup.FXPopup;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.EmptyTimestampProfile;
import hu.zensafen.keaesz.standalone.model.FileExtensionSigningProperty;
import hu.zensafen.keaesz.standalone.model.KeaeszDigestAlgorithm;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureLevel;
import hu.zensafen.keaesz.standalone.model.KeaeszSignaturePackaging;
import hu.zensafen.keaesz.standalone.model.Profile;
import hu.zensafen.keaesz.standalone.model.ProfileExtensionAssignment;
import hu.zensafen.keaesz.standalone.model.ProfileType;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.standalone.view.settings.SettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.SettingsTabPane;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;

import java.util.ArrayList;
import java.util.Collections;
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
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProfileSettingsPane extends SettingsPane {

	
	
	static final Logger LOGGER = LoggerFactory.getLogger(ProfileSettingsPane.class);
	/**
	 * Working list and also the ListView's items, so sortList both reorders the data and reorders
	 * what the list shows; kept sorted after every add, copy, rename and delete.
	 */
	ObservableList<Profile> profiles;
	/**
	 * Profile marked with the default icon, which is separate from the ListView's selection; cells
	 * compare against its name, so it must not be null while cells are drawn.
	 */
	Profile selectedProfile;
	/**
	 * Last profile in the loaded list whose type is SIMPLE_MODE, or null if there is none; it
	 * becomes the default when the current default is deleted.
	 */
	Profile simpleModeProfile;
	
	private BorderPane leftPane;
	private StackPane rightPane;
	
	/**
	 * One pane per profile; each lookup walks this list comparing getProfileName with the
	 * profile's name, so its order does not matter.
	 */
	List<ExtensionAssignmentPane> eaPanes;
	
	private Label titleLabel;
	ListView profileList;

	private Button createProfileButton;
	private SettingsTabPane parent;

	public ProfileSettingsPane(SettingsTabPane parent){
	
		this.parent = parent;
		init();
	}
	
	private void init(){
		
		HelpUtils.setHelpId(this, HelpKeys.getValue("SettingsTabPane.profil"));

		profiles = FXCollections.observableArrayList();
		// The working list is a new list holding the configuration's profile objects, so adding or
		// removing here does not touch the configuration's list until save.
		profiles.addAll(VeltavoPropertyProvider.getInstance().getConfiguration().getProfiles());
		sortList();
		eaPanes = new ArrayList<ExtensionAssignmentPane>();
		
	    selectedProfile = VeltavoPropertyProvider.getInstance().getConfiguration().getSelectedProfile();
	    
		if(profiles != null){
			for (Profile profile : profiles) {
				if(profile.getSimpleModeProfile() == ProfileType.SIMPLE_MODE)
					simpleModeProfile = profile;
				eaPanes.add(new ExtensionAssignmentPane(this, profile));
			}
		}
		
		leftPane = new BorderPane();
	

	    titleLabel = new Label(Messages.getValue("settings.profile.title"));
        HBox titleHBox = new HBox();
        titleHBox.setAlignment(Pos.CENTER_LEFT);
        titleHBox.getChildren().addAll(titleLabel);

		// Width is fixed at 200 to line up with the create button's minimum width below.
		profileList = new ListView();
		profileList.setMinWidth(200);
		profileList.setMaxWidth(200);
		profileList.setMaxHeight(205);
		// Each updateItem rebuilds the icon, tooltip and context menu, so a redrawn cell reflects
		// the current selectedProfile and profile type.
		profileList.setCellFactory(new Callback<ListView<Profile>, ListCell<Profile>>() {
			@Override
			public ListCell<Profile> call(ListView<Profile> p)
			{
				ListCell<Profile> cell = new ListCell<Profile>() 
				{
					@Override
					protected void updateItem(final Profile item, boolean empty)
					{
						super.updateItem(item, empty);

						if (!empty)
						{
							setText(item.getName());
							
							final ImageView defaultImageView = new ImageView();
							Image defaultImage = new Image(getClass().getResource("/images/default.png").toExternalForm());
							defaultImageView.setFitHeight(16);
							defaultImageView.setFitWidth(16);
							defaultImageView.setImage(defaultImage);
							
							final ImageView emptyImageView = new ImageView();
							emptyImageView.setFitHeight(16);
							emptyImageView.setFitWidth(16);
							Image emptyImage = new Image(getClass().getResource("/images/empty.png").toExternalForm());
							emptyImageView.setImage(emptyImage);
						
							
							Tooltip tooltip = new Tooltip();
							FXUtils.installTooltip(this, tooltip);
							// The full name appears as a tooltip only when it would overrun the
							// list width minus 30; with a width of 200 a name is measured against
							// 170.
							if(FXUtils.isTextOverrun(item.getName(), profileList.getWidth()-30))
								tooltip.setText(item.getName());
							else
								tooltip.setText("");
							
							if(item.getName().equals(selectedProfile.getName()))
								setGraphic(defaultImageView);
							else setGraphic(emptyImageView);

							
							final ContextMenu contextMenu = new ContextMenu();
							
							final MenuItem setDefaultItem = new MenuItem();
							setDefaultItem.setText(Messages.getValue("settings.context.select"));
							setDefaultItem.setOnAction(new EventHandler<ActionEvent>() {
								public void handle(ActionEvent event) {
									// Only the field changes here; the sort fires a list change so
									// the cells are redrawn and the default icon moves.
									selectedProfile = item;
									sortList();
								}
							});
							
							
							final MenuItem copyItem = new MenuItem();
							copyItem.setText(Messages.getValue("settings.context.copy"));
							copyItem.setOnAction(new EventHandler<ActionEvent>() {
								public void handle(ActionEvent event) {
									
									// The copy takes the source name with a fixed suffix. As with
									// create, an existing profile of that name is refused with a warning.
									for (Profile pro : profiles) {
										// Checks the derived copy name before copying, so copying
										// the same source twice is refused the second time.
										if (pro.getName().equals(item.getName()+"_m\u00e1solat")) {
											FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.two.profilename") + " [" + pro.getName()+"]", getScene().getWindow());
											return;
										}
									}
									// The new pane is registered so the selection listener can
									// find it; the copy is not selected automatically.
									Profile newProfile = VeltavoPropertyProvider.getInstance().copyProfile(item, item.getName()+"_m\u00e1solat");
									profiles.add(newProfile);
									sortList();
									
									eaPanes.add(new ExtensionAssignmentPane(getSelf(), newProfile));
								}
							});
							
							final MenuItem renameItem = new MenuItem();
							renameItem.setText(Messages.getValue("settings.context.rename"));
							renameItem.setOnAction(new EventHandler<ActionEvent>() {
								public void handle(ActionEvent event) {
									// A null result means the dialog was cancelled and nothing
									// changes.
									String newName = FXPopupManager.showRenameProfileDialog(Messages.getValue("dialog.rename.header"), Messages.getValue("dialog.rename.label"));
									
									if (newName != null)
									{
										if (profiles != null)
										{
											boolean isAlreadyExist = false;
											
											for (Profile pro : profiles)
											{
												// The match is case-sensitive, while sorting ignores
												// case, so "Alap" and "alap" can both exist.
												if (pro.getName().equals(newName))
												{
													isAlreadyExist = true;
													break;
												}
											}
											
											if (!isAlreadyExist)
											{
												item.setName(newName);
											}
											else
											{
												FXPopupManager.showWarning(Messages.getValue("alert.warning.title"), "Nem lehet \u00e1tnevezni a profilt, mert m\u00e1r ilyen n\u00e9ven van egy m\u00e1sik profil.", getScene().getWindow());
												LOGGER.info("Nem lehet \u00e1tnevezni a profilt, mert m\u00e1r ilyen n\u00e9ven van egy m\u00e1sik profil.");
											}
										}
										
										// Sorting runs even when the rename was refused, which
										// leaves the order unchanged in that case.
										sortList();
									}
								}
							});
							
							final MenuItem deleteItem = new MenuItem();
							deleteItem.setText(Messages.getValue("settings.context.deleteprofile"));
							deleteItem.setOnAction(new EventHandler<ActionEvent>() {
								public void handle(ActionEvent event) {
									
									// Finds the pane for this profile; the confirmation popup does
									// not block, so the actual deletion happens in the
									// WINDOW_HIDDEN handler after the user closes it. If no pane
									// matches, nothing happens.
									for (final ExtensionAssignmentPane e : eaPanes) {
										if(e.getProfileName().equals(item.getName())){
											
											final FXPopup popup = new FXMessagePopup(FXPopup.AlertType.WARNING, Messages.getValue("settings.alert.delete.title"), Messages.getValue("settings.alert.delete.message"), getScene().getWindow(), FXPopup.AlertButtonSet.YES_NO);
											popup.show();
										 	
											popup.addEventHandler(WindowEvent.WINDOW_HIDDEN, new EventHandler<WindowEvent>() {
											 	
												@Override
												public void handle(WindowEvent window)
												{
													if(popup.getResult().equals(FXPopup.AlertResult.YES)){
														eaPanes.remove(e);
														// Deleting the default falls back to the simple-mode
														// profile and writes it to the configuration at
														// once, as removeProfile below also does, instead of
														// waiting for save.
														if(item == selectedProfile) { 
															selectedProfile = simpleModeProfile;
															VeltavoPropertyProvider.getInstance().getConfiguration().setSelectedProfile(selectedProfile);
														}
														profiles.remove(item);
														VeltavoPropertyProvider.getInstance().removeProfile(item);
														sortList();
														
														FXPopupManager.showDeleteNotification(Messages.getValue("settings.alert.deleteok"), getScene().getWindow());
													}
												}
											});
										 	
											break;
										}
									}
								}
							});
							

							// A SimpleMode profil nem törölhető és nem nevezhető át; a kijelölt profilnál nincs kijelölés menüpont.
							if (item != selectedProfile)
								contextMenu.getItems().addAll(setDefaultItem);
							
							if(item.getSimpleModeProfile().equals(ProfileType.OTHER))
								contextMenu.getItems().addAll(deleteItem, renameItem);
							
							// Copy is offered for every profile, including the simple-mode one.
							contextMenu.getItems().addAll(copyItem);
								
							setContextMenu(contextMenu);
						
						}
						else
						{
							// Empty cells are reused, so clearing the text, graphic and menu keeps
							// a stale profile's actions off blank rows.
							setText(null);
							setGraphic(null);
							setContextMenu(null);
						}
					}
				};
				return cell;
			}
		});

		// Swaps the right pane's content for the pane whose name matches the new selection; the
		// clear ensures only one pane is shown. A null selection leaves the previous pane in
		// place.
		profileList.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<Profile>() {

			@Override
			public void changed(ObservableValue<? extends Profile> ov, Profile old_val, Profile new_val) {
				
				if (new_val != null)
				{
					for (ExtensionAssignmentPane e : eaPanes) {
						if(e.getProfileName().equals(new_val.getName())){
							rightPane.getChildren().clear();
							rightPane.getChildren().addAll(e);
						}
					}
				}
				
				
			}
	        
	         
	    });

		profileList.setItems(profiles);
		HelpUtils.setHelpId(profileList, HelpKeys.getValue("ProfileSettingsPane.profileList"));
		
		createProfileButton = new Button(Messages.getValue("settings.button.addprofile"));
		HelpUtils.setHelpId(createProfileButton, HelpKeys.getValue("ProfileSettingsPane.createProfileButton"));
		createProfileButton.setMinWidth(200);
		
		createProfileButton.setOnAction(new EventHandler<ActionEvent>(){

			@Override
			public void handle(ActionEvent e)
			{
				String newProfileName = FXPopupManager.showCreateProfileDialog(Messages.getValue("settings.profile.add.title"), Messages.getValue("settings.add.label.profilename"));
				
				if (newProfileName != null) {
					createProfile(newProfileName);
				}
			}
		});

		
		leftPane.setTop(titleHBox);
		leftPane.setCenter(profileList);
		leftPane.setBottom(createProfileButton);
		leftPane.getStyleClass().add("simple-panel");
		
		rightPane = new StackPane();
		
		// Must come after rightPane is created, because this selection fires the listener above,
		// which fills rightPane with the default profile's pane.
		profileList.getSelectionModel().select(selectedProfile);
		
		setCenter(rightPane);
		setLeft(leftPane);
		
	}
	
	@Override
	public boolean save(){
		for (ExtensionAssignmentPane ea: eaPanes){
			if (!ea.save())
				return false;
		};
		// Profiles and default are written only after every pane has saved successfully.
		VeltavoPropertyProvider.getInstance().getConfiguration().setProfiles(profiles);
		VeltavoPropertyProvider.getInstance().getConfiguration().setSelectedProfile(selectedProfile);
		return true;
	}
	
	/**
	 * The pane is added before select, because select fires the listener, which needs the pane to
	 * show the new profile.
	 */
	public void addProfile(Profile profile) {
		profiles.add(profile);
		eaPanes.add(new ExtensionAssignmentPane(this, profile));
		sortList();
		profileList.getSelectionModel().select(profile);
	}

	public void showProfile(Profile profile) {
		profileList.getSelectionModel().select(profile);
	}

	/**
	 * Reloads the combo box values in every profile's pane.
	 */
	public void updateTables(){
		for (ExtensionAssignmentPane e : eaPanes) {
			e.loadComboValues();
		}
	}
	
	public List<Profile> getProfiles(){
		return profiles;
	}
	
	/**
	 * Concatenates the assignments of all panes in eaPanes order, not in profile sort order.
	 */
	public List<ProfileExtensionAssignment> getExtensionAssignmentList(){
		List<ProfileExtensionAssignment> list = new ArrayList<ProfileExtensionAssignment>();
		for (ExtensionAssignmentPane e : eaPanes) {
			list.addAll(e.getExtensionAssignmentList());
		}
		return list;
	}
	
	/**
	 * Orders by the lowercased name, so "beta" sorts after "Alpha" regardless of case.
	 */
	final void sortList(){
		FXCollections.sort(profiles, (p1, p2) -> p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase()) );
	}
	
	/**
	 * Gives anonymous handlers a reference to this pane, since inside them this refers to the
	 * handler.
	 */
	final ProfileSettingsPane getSelf(){ return this; }

	@Override
	public boolean wereChangesMade() {
		
		if(VeltavoPropertyProvider.getInstance().getConfiguration().getProfiles().size() != profiles.size()) return true;
		
		int i=0;
		List<Profile> savedList = VeltavoPropertyProvider.getInstance().getConfiguration().getProfiles();
		Collections.sort(savedList, (p1, p2) -> p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase()) );
		for(Profile profile :  profiles){
			if(!profile.isSame(savedList.get(i++))) return true;
		}
		return false;
	}

	/**
	 * Validates the name, then builds a profile with default signing settings and hands it to
	 * addProfile, which registers its pane, sorts and selects it.
	 */
	private void createProfile(String newProfileName) {
		
		// isBlank also rejects names made only of whitespace, such as "   ".
		if(StringUtils.isBlank(newProfileName)) {
			FXPopupManager.showWarning(Messages.getValue("settings.create.noprofilename"), getScene().getWindow());
			return;
		}
		
		// ellenőrzi, hogy ne legyen ugyanolyan nevű profil
		if(profiles != null){
			for (Profile profile : profiles) {
				if(profile.getName().equals(newProfileName)){
					FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.two.profilename") + " [" + newProfileName+"]", getScene().getWindow());
					return;
				}
			}
		}
		
		// The new profile gets one signing property stored under the key "*": SHA256 digest,
		// ASiC_E_BASELINE_B level, enveloped packaging, an empty certificate profile holder and an
		// empty timestamp profile.
		Profile prof = new Profile(newProfileName);
	
		Map<String, FileExtensionSigningProperty> extensions = new HashMap<>();
		
		FileExtensionSigningProperty fileExtensionSigningProperty = new FileExtensionSigningProperty();
		fileExtensionSigningProperty.setCertificateProfileHolder(
				new CertificateProfileHolder());
		fileExtensionSigningProperty.setKeaeszDigestAlgorithm(
				KeaeszDigestAlgorithm.SHA256);
		fileExtensionSigningProperty.setKeaeszSignatureLevel(
				KeaeszSignatureLevel.ASiC_E_BASELINE_B);

		fileExtensionSigningProperty.setKeaeszSignaturePackaging(
				KeaeszSignaturePackaging.ENVELOPED);
		fileExtensionSigningProperty.setTimestampProfile(new EmptyTimestampProfile());
		extensions.put("*", fileExtensionSigningProperty);
		prof.setFileSigningProperty(extensions);
		
		addProfile(prof);
	}

}
