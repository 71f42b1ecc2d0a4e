/*
 * Builds the settings pane for visual signature profiles. The left side holds a title, a sorted
 * list of profiles and a create button. The right StackPane shows the editor pane of whichever
 * profile is selected in the list. init loads the profiles from the configuration and builds one
 * VisualSignatureSettingsPane per profile in vsPanes, always matching panes to profiles by name.
 * The per-cell context menus, creation and save keep vsProfiles, vsPanes, selectedProfile and the
 * configuration in step.
 */
package hu.zensafen.keaesz.standalone.view.settings.visual;

import hu.zensafen.common.javafx.popup.FXMessagePopup;
import hu.zensafen.common.javafx.popup.FXPopup;
import hu.zensafen.keaesz.standalone.config.DefaultConfiguration;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.model.Profile;
import hu.zensafen.keaesz.standalone.model.VisualSignatureProfile;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.standalone.view.settings.SettingsPane;
import hu.zensafen.keaesz.standalone.view.settings.SettingsTabPane;
import hu.zensafen.keaesz.standalone.view.utils.FXUtils;

import java.util.ArrayList;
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

public class VisualSignatureProfileSettingsPane extends SettingsPane {
    private static final Logger LOGGER = LoggerFactory.getLogger(VisualSignatureProfileSettingsPane.class);
    /**
     * Backs the ListView directly, so sorting, adding or removing here updates the list on screen.
     */
    ObservableList<VisualSignatureProfile> vsProfiles;
    private BorderPane leftPane;
    private StackPane rightPane;
    /**
     * Holds one editor pane per profile; entries are found by profile name, never by index, so
     * their order need not follow vsProfiles.
     */
    List<VisualSignatureSettingsPane> vsPanes;
    private Label titleLabel;
    ListView<VisualSignatureProfile> profileList;
    private Button createProfileButton;
    private Map<String, Profile> inUseList;
    private final SettingsTabPane parent;
    /**
     * The profile marked with the default icon. It is changed through the context menu, or set to
     * the simple mode profile when the marked one is deleted.
     */
    VisualSignatureProfile selectedProfile;
    /**
     * Found by name in init and left null if no loaded profile has that name; it and the simple
     * mode profile get no delete menu item.
     */
    VisualSignatureProfile noVisualSignatureProfile;
    VisualSignatureProfile simpleModeVisualSignatureProfile;
    

    /**
     * All controls are built during construction, so the pane is complete as soon as it exists.
     */
    public VisualSignatureProfileSettingsPane(SettingsTabPane parent) {
    	this.parent = parent;
        init();
    }    
    
    private void init() {
    	vsProfiles = FXCollections.observableArrayList();
    	// The profiles are added into a new observable list, so sorting vsProfiles reorders this
    	// list only, not the configuration's own list.
    	vsProfiles.addAll(VeltavoPropertyProvider.getInstance().getConfiguration().getVisualSignatureSettingsProfiles());
    	selectedProfile = VeltavoPropertyProvider.getInstance().getSelectedVisualSignatureProfile();
    	// Sorting first means the initial vsPanes are created in the same alphabetical order as
    	// the list.
    	sortList();       
        vsPanes = new ArrayList<>();
        for(VisualSignatureProfile vs : vsProfiles) {
        	vsPanes.add(new VisualSignatureSettingsPane(vs));
        	// Exact, case-sensitive name match against the two built-in profile names.
        	if (vs.getName().equals(DefaultConfiguration.VISUAL_SIGNATURE_NO_SIGNATURE_PROFILE)) {
        		this.noVisualSignatureProfile = vs;
        	} else if (vs.getName().equals(DefaultConfiguration.VISUAL_SIGNATURE_SIMPLE_MODE_PROFILE)) {
        		this.simpleModeVisualSignatureProfile = vs;
        	}
        }
               
        leftPane = new BorderPane();

        titleLabel = new Label(Messages.getValue("settings.visual.title"));
        HBox titleHBox = new HBox();
        titleHBox.setAlignment(Pos.CENTER_LEFT);
        titleHBox.getChildren().addAll(titleLabel);
        
        profileList = new ListView<>();
        profileList.setMinWidth(200);
        profileList.setMaxWidth(200);
        profileList.setMaxHeight(205);
        // Cells are recycled by the ListView, so each updateItem call rebuilds text, icon, tooltip
        // and context menu for the current item.
        profileList.setCellFactory(new Callback<ListView<VisualSignatureProfile>, ListCell<VisualSignatureProfile>>() {
            @Override
            public ListCell<VisualSignatureProfile> call(ListView<VisualSignatureProfile> p) {
                
                ListCell<VisualSignatureProfile> cell = new ListCell<VisualSignatureProfile>(){
                    @Override
                    protected void updateItem(final VisualSignatureProfile item, boolean empty) {
                        super.updateItem(item, empty);
                        
                        if (!empty) {
                            setText(item.getName());
                            
                            ImageView defaultImageView = new ImageView();
                            Image defaultImage =
                                new Image(getClass().getResourceAsStream("/images/default.png"));
                            defaultImageView.setFitHeight(16);
                            defaultImageView.setFitWidth(16);
                            defaultImageView.setImage(defaultImage);

                            ImageView emptyImageView = new ImageView();
                            emptyImageView.setFitHeight(16);
                            emptyImageView.setFitWidth(16);
                            Image emptyImage =
                                new Image(getClass().getResourceAsStream("/images/empty.png"));
                            emptyImageView.setImage(emptyImage);

                            // Chosen by name, not by reference: the cell whose name equals
                            // selectedProfile's name shows default.png, every other cell shows
                            // empty.png.
                            if(item.getName().equals(selectedProfile.getName())) {
                            	setGraphic(defaultImageView);
                            } else {
                            	setGraphic(emptyImageView);	
                            }
                            
                            ContextMenu contextMenu = new ContextMenu();
                            MenuItem setDefaultItem = new MenuItem();
                            setDefaultItem.setText(Messages.getValue("settings.context.visual.select"));
                            setDefaultItem.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                    	// Clears the flag on the old choice before setting it on
                                    	// the new one, so only one profile is flagged. Re-sorting
                                    	// fires a list change, which makes the ListView redraw its
                                    	// cells so the icon and menus follow the new choice.
                                    	selectedProfile.setSelected(false);
                                    	item.setSelected(true);
                                    	selectedProfile = item;
                                    	sortList();
                                    }
                                });
                            Tooltip tooltip = new Tooltip();
                            
                            FXUtils.installTooltip(this, tooltip);
                            // The tooltip carries the name only when the name would not fit in the
                            // list width minus a 10 pixel margin; otherwise its text is empty.
                            if (FXUtils.isTextOverrun(item.getName(),
                                profileList.getWidth() - 10)) {
                                tooltip.setText(item.getName());
                            } else {
                                tooltip.setText("");
                            }
                            
                            
                            MenuItem deleteItem = new MenuItem();
                            deleteItem.setText(Messages.getValue("settings.context.deletevisualprofile"));
                            deleteItem.setOnAction(new EventHandler<ActionEvent>() {
                                    @Override
                                    public void handle(ActionEvent event) {
                                    	// Finds the editor pane for this profile by name and asks
                                    	// for YES/NO confirmation before anything is removed.
                                    	for (VisualSignatureSettingsPane vp : vsPanes) {
                                    		if(vp.getVisualSignatureProfileName().equals(item.getName())) {
                                    			String message = Messages.getValue("settings.alert.delete.visual.message");                                		
                                    			FXPopup popup =
                                    					new FXMessagePopup(FXPopup.AlertType.WARNING,
                                    					    Messages.getValue("settings.alert.delete.title"),
                                    					    message,
                                    					    getScene().getWindow(),
                                    					    FXPopup.AlertButtonSet.YES_NO);
                                    			popup.show();
                                    			popup.addEventHandler(WindowEvent.WINDOW_HIDDEN,
                                    					new EventHandler<WindowEvent> () {
                                    					@Override
                                    				    public void handle(WindowEvent window) {
                                    						// The deletion runs only once the popup is hidden
                                    						// and its result is YES.
                                    						if (popup.getResult().equals(FXPopup.AlertResult.YES)) {
                                    							vsPanes.remove(vp);
                                    							// If the deleted profile was the chosen one, the
                                    							// simple mode profile becomes the chosen one, so
                                    							// selectedProfile never points at a removed profile.
                                    							if(item.isSelected()) {
                                    								selectedProfile = simpleModeVisualSignatureProfile;
                                    								selectedProfile.setSelected(true);
                                    							}
                                    							FXPopupManager.showDeleteNotification(Messages.getValue("settings.alert.deleteok"),
                                    									getScene().getWindow());
                                                                // The profile is removed from the provider and from
                                                                // vsProfiles separately; re-sorting then refreshes
                                                                // the remaining cells.
                                                                VeltavoPropertyProvider.getInstance().removeVisualSignatureProfile(item);
                                    							vsProfiles.remove(item);
                                    							sortList();
                                    						}
                                    					}                                  					
                                    				});
                                    		}
                                    	}                                       
                                    }
                                });
                            // Reference comparison: the chosen profile's own menu has no "set as
                            // chosen" entry.
                            if (item != selectedProfile) {
                            	contextMenu.getItems().addAll(setDefaultItem); 
                            }
                            
                            // The two built-in profiles can never be deleted from the menu. A cell
                            // for either of them that is also the chosen one ends up with an empty
                            // context menu.
                            if(!item.equals(noVisualSignatureProfile) && !item.equals(simpleModeVisualSignatureProfile)) {
                            	contextMenu.getItems().add(deleteItem); 
                            }
                            setContextMenu(contextMenu);
                            
                        } else {
                            setText(null);
                            setGraphic(null);
                            setContextMenu(null);
                        }
                    }
                    
                };
                return cell;
            }
        });
        // Swaps the right side to the editor of the newly selected profile. A null selection, such
        // as when the selection is cleared, leaves the current editor in place.
        profileList.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<VisualSignatureProfile>() {
            @Override
            public void changed(ObservableValue<? extends VisualSignatureProfile> ov, VisualSignatureProfile old_val, 
                VisualSignatureProfile new_val) {
            	if(new_val != null) {
            		for (VisualSignatureSettingsPane vp : vsPanes) {
            			if(vp.getVisualSignatureProfileName().equals(new_val.getName())) {
            				// Clearing first keeps at most one editor in the StackPane.
            				// selectProfileByRightPane relies on that editor being child 0.
            				rightPane.getChildren().clear();
            				rightPane.getChildren().addAll(vp);
            			}
            		}
            	}
            }
        });
        profileList.setItems(vsProfiles);
        
        createProfileButton = new Button(Messages.getValue("settings.button.addprofile"));
        createProfileButton.setMinWidth(200);
        // A null name from the dialog skips creation; blank and duplicate names are rejected later
        // in createProfile.
        createProfileButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                String newProfileName =
                    FXPopupManager.showCreateProfileDialog(Messages.getValue("settings.visual.add.title"),
                        Messages.getValue("settings.add.label.profilename"));
                if (newProfileName != null) {
                    createProfile(newProfileName);
                }
            }
        });
        leftPane.setTop(titleHBox);
        leftPane.setCenter(profileList);
        leftPane.setBottom(createProfileButton);
        leftPane.getStyleClass().add("simple-panel");
        
        
        // Must be created before the select below, because that select fires the listener, which
        // writes into rightPane.
        rightPane = new StackPane();
        
        // Shows the chosen profile's editor when the pane opens.
        profileList.getSelectionModel().select(selectedProfile);
        
        setCenter(rightPane);
        setLeft(leftPane);
    }

    @Override
    public boolean save() {
    	for (VisualSignatureSettingsPane vp : vsPanes) {
    		if(!vp.save()) {
    			selectProfileByRightPane();
    			return false;
    		}
    	}
    	selectProfileByRightPane();
    	// Only after every editor saved successfully is the whole list, including additions and
    	// deletions, handed to the configuration.
    	VeltavoPropertyProvider.getInstance().getConfiguration().setVisualSignatureSettingsProfiles(vsProfiles);
    	return true;
    }

    /**
     * Keeps vsProfiles and vsPanes in step, then selects the new profile so the listener shows its
     * editor.
     */
    public void addProfile(VisualSignatureProfile profile) {
    	vsProfiles.add(profile);
    	vsPanes.add(new VisualSignatureSettingsPane(profile));
    	sortList();
        profileList.getSelectionModel().select(profile);
    }

    public void showProfile(VisualSignatureProfile profile) {
        profileList.getSelectionModel().select(profile);
    }

    public List<VisualSignatureProfile> getVisualSignatureSettingss() {
        return vsProfiles;
    }
    final void sortList() {
    	// Case-insensitive by lower-cased name: for example, "beta", "Alpha" and "Gamma" sort as
    	// Alpha, beta, Gamma.
    	FXCollections.sort(vsProfiles, (p1, p2) -> p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase()));
    }
    
    /**
     * Expects rightPane to hold an editor pane as its first child. It selects the first profile
     * whose name equals that editor's profile name.
     */
    private void selectProfileByRightPane() {
    	for (VisualSignatureProfile vp : vsProfiles) {
    		if (vp.getName().equals(((VisualSignatureSettingsPane)rightPane.getChildren().get(0)).getVisualSignatureProfileName())){
    			profileList.getSelectionModel().select(vp);
    			break;
    		}				
    	}
    }
    private VisualSignatureProfileSettingsPane getSelf() {
		return this;
	}

	@Override
	public boolean wereChangesMade() {
		// A size difference catches additions or deletions. For example, 3 configured profiles
		// against 4 in the list means true without asking any editor.
		if (VeltavoPropertyProvider.getInstance().getConfiguration().getVisualSignatureSettingsProfiles().size() != this.vsProfiles.size()) {
			return true;
		}
		// With equal counts, reports a change as soon as any one editor reports one.
		for (VisualSignatureSettingsPane vp : vsPanes) {
			if(vp.wereChangesMade()) {
				return true;
			}
		}
		return false;
	}
    
    private void createProfile(String newProfileName) {
        // Blank input, meaning empty or whitespace only, is rejected with a warning.
        if (StringUtils.isBlank(newProfileName)) {
            FXPopupManager.showWarning(Messages.getValue("settings.create.noprofilename"), getScene().getWindow());
            return;
        }
        if(vsProfiles != null) {
	        for (VisualSignatureProfile profile: vsProfiles) {
	        	// Duplicates are checked with case-sensitive equals, so "Stamp" is refused when
	        	// "Stamp" exists, but "stamp" is allowed.
	        	if (profile.getName().equals(newProfileName)) {
	        		FXPopupManager.showWarning(
	        				Messages.getValue("settings.profile.label.alert.two.profilename") + " [" + newProfileName + "]",
		                    getScene().getWindow());
	        		return;
	        	}            
	        }
        }
        // The new profile gets only a name here; its editor pane is built by addProfile.
        VisualSignatureProfile newProfile = new VisualSignatureProfile();
        newProfile.setName(newProfileName);
        addProfile(newProfile);
    }

   
}
