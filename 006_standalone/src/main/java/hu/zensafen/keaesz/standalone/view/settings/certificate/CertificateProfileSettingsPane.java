/*
 * Shows the certificate profiles as a sorted list on the left and an editor for the selected one
 * on the right, working on a copy of the holders from the configuration singleton until save()
 * writes them back. Each holder gets its own CertificateSettingsPane, and list entries and panes
 * are paired only by equal names. Picking an item swaps that pane into the right side, and a
 * context-menu delete detaches the holder from the parent's profiles and extension assignments
 * before removing it. save() first checks every pane and only then stores the list, while
 * wereChangesMade() compares the working list and panes with what is stored.
 */
package hu.zensafen.keaesz.standalone.view.settings.certificate;

import hu.zensafen.common.javafx.popup.FXMessagePopup;
import hu.zensafen.common.javafx.popup.FXPopup;
import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.model.CertificateProfileHolder;
import hu.zensafen.keaesz.standalone.model.Profile;
import hu.zensafen.keaesz.standalone.model.ProfileExtensionAssignment;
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
import javafx.scene.layout.BorderPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CertificateProfileSettingsPane extends SettingsPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateProfileSettingsPane.class);

    /**
     * Working list and backing items of profileList, kept sorted by case-insensitive name;
     * additions and removals here reach the configuration only through save(), except deletion,
     * which also calls the provider directly.
     */
    ObservableList<CertificateProfileHolder> certprofileHolders;
    private BorderPane leftPane;
    private StackPane rightPane;
    /**
     * One editor pane per holder, kept in insertion order rather than sorted order, so code finds
     * a pane by scanning for a matching name.
     */
    List<CertificateSettingsPane> certPanes;
    private Label titleLabel;
    ListView<CertificateProfileHolder> profileList;
    private Button createProfileButton;
    /**
     * Rebuilt on every delete request; maps "<profile name>: <extension>" to the profile whose
     * signing entry for that extension uses the holder being deleted.
     */
    Map<String, Profile> inUseList;
    /**
     * Supplies the profiles and extension assignments that may reference a certificate profile and
     * must be cleared on delete.
     */
    final SettingsTabPane parent;

    public CertificateProfileSettingsPane(SettingsTabPane parent) {
        this.parent = parent;
        init();
    }

    private void init() {
        certprofileHolders = FXCollections.observableArrayList();
        // The holders are copied into a new observable list, so sorting and editing here leave the
        // configuration's own list untouched until save().
        certprofileHolders.addAll(VeltavoPropertyProvider.getInstance().getConfiguration().getCertificateProfileHolders());
        sortList();
        certPanes = new ArrayList<>();
        for (CertificateProfileHolder cph : certprofileHolders) {
            certPanes.add(new CertificateSettingsPane(cph));
        }
        leftPane = new BorderPane();
        titleLabel = new Label(Messages.getValue("settings.certificateprofile.title"));
        HBox titleHBox = new HBox();
        titleHBox.setAlignment(Pos.CENTER_LEFT);
        titleHBox.getChildren().addAll(titleLabel);
        profileList = new ListView<>();
        profileList.setMinWidth(200.0);
        profileList.setMaxWidth(200.0);
        profileList.setMaxHeight(205);
        profileList.setCellFactory(new Callback<ListView<CertificateProfileHolder>, ListCell<CertificateProfileHolder>>() {
            @Override
            public ListCell<CertificateProfileHolder> call(ListView<CertificateProfileHolder> p) {
                ListCell<CertificateProfileHolder> cell = new ListCell<CertificateProfileHolder>() {
                    @Override
                    protected void updateItem(CertificateProfileHolder item, boolean empty) {
                        super.updateItem(item, empty);
                        // Cells are reused as the list scrolls, so the else branch must clear
                        // text, graphic and menu or a blank cell would keep a stale delete action.
                        if (!empty) {
                            setText(item.getName());
                            Tooltip tooltip = new Tooltip();
                            FXUtils.installTooltip(this, tooltip);
                            // The tooltip gets the full name only when it would be cut off in the
                            // list width less a 10-pixel margin; otherwise its text is blank.
                            if (FXUtils.isTextOverrun(item.getName(), profileList.getWidth() - 10.0)) {
                                tooltip.setText(item.getName());
                            } else {
                                tooltip.setText("");
                            }
                            ContextMenu contextMenu = new ContextMenu();
                            MenuItem deleteItem = new MenuItem();
                            deleteItem.setText(Messages.getValue("settings.context.deletecertprofile"));
                            deleteItem.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {

                                    // Deletion needs the holder's editor pane, found by name, so
                                    // that it can be dropped from certPanes; the break stops after
                                    // the first match.
                                    for (CertificateSettingsPane cp : certPanes) {

                                        if (cp.getCertProfileName().equals(item.getName())) {
                                            inUseList = new HashMap<>();
                                            for (Profile p : parent.getProfiles()) {
                                                for (String ext : p.getFileSigningProperty().keySet()) {
                                                    // Every signing entry of every profile is checked;
                                                    // for example profile "A" signing "pdf" with this
                                                    // holder adds the key "A: pdf".
                                                    if (p.getFileSigningProperty().get(ext).getCertificateProfileHolder().getName()
                                                            .equals(item.getName())) {
                                                        inUseList.put(p.getName() + ": " + ext, p);
                                                    }
                                                }
                                            }
                                            // The warning text depends on whether any profile uses
                                            // the holder, and each in-use key is listed on its own
                                            // line below it.
                                            String message = Messages.getValue(inUseList.isEmpty()
                                                ? "settings.alert.certprofiledelete.message"
                                                : "settings.alert.certprofiledelete.inusemessage") + "\n\n";
                                            for (String ext : inUseList.keySet()) {
                                                message = message.concat(ext + "\n");
                                            }

                                            FXPopup popup = new FXMessagePopup(FXPopup.AlertType.WARNING, Messages.getValue("settings.alert.delete.title"),
                                                    message, getScene().getWindow(), FXPopup.AlertButtonSet.YES_NO);
                                            popup.show();
                                            // The answer is read on WINDOW_HIDDEN, so nothing is
                                            // removed until the popup closes, and only when YES
                                            // was chosen.
                                            popup.addEventHandler(WindowEvent.WINDOW_HIDDEN, new EventHandler<WindowEvent>() {
                                                @Override
                                                public void handle(WindowEvent window) {

                                                    if (popup.getResult().equals(FXPopup.AlertResult.YES)) {
                                                        certPanes.remove(cp);

                                                        // Assignments that used this holder get a new empty
                                                        // holder rather than null, so later getName() calls
                                                        // on them still have an object to call.
                                                        for (ProfileExtensionAssignment ass : parent.getExtensionAssignmentList()) {
                                                            if (ass.getCertificateProfileHolder().getName().equals(item.getName())) {
                                                                ass.setCertificateProfileHolder(new CertificateProfileHolder());
                                                            }
                                                        }

                                                        if (!inUseList.isEmpty()) {
                                                            for (String key : inUseList.keySet()) {
                                                                // keys look like "<profile name>: <extension>"
                                                                String ext = key.split(":")[key.split(":").length - 1].trim();
                                                                // The entry is checked again before it is replaced
                                                                // by an empty holder.
                                                                if (inUseList.get(key).getFileSigningProperty().get(ext)
                                                                        .getCertificateProfileHolder().getName().equals(item.getName())) {
                                                                    inUseList.get(key).getFileSigningProperty().get(ext)
                                                                            .setCertificateProfileHolder(new CertificateProfileHolder());
                                                                }
                                                            }
                                                        }

                                                        // The holder is removed from the provider at once,
                                                        // not deferred to save().
                                                        VeltavoPropertyProvider.getInstance().removeCertificateProfile(item);
                                                        certprofileHolders.remove(item);

                                                        FXPopupManager.showDeleteNotification(Messages.getValue("settings.alert.deleteok"),
                                                                getScene().getWindow());
                                                        // Selecting the first remaining item makes the
                                                        // selection listener put that item's pane on the
                                                        // right.
                                                        profileList.getSelectionModel().selectFirst();
                                                    }
                                                }
                                            });
                                            break;
                                        }
                                    }
                                }
                            });
                            // Delete is offered only when item.isEmpty() is true or the holder's
                            // profile is not a simple-mode profile; otherwise the menu stays
                            // empty.
                            if (item.isEmpty() || !item.getCertificateProfile().isSimpleModeCertificateProfile()) {
                                contextMenu.getItems().addAll(deleteItem);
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

        // A null selection, as when the list is cleared, leaves the right pane as it is; otherwise
        // the pane with the same name replaces its content.
        profileList.getSelectionModel().selectedItemProperty().addListener(new ChangeListener<CertificateProfileHolder>() {

            @Override
            public void changed(ObservableValue<? extends CertificateProfileHolder> ov, CertificateProfileHolder old_val,
                    CertificateProfileHolder new_val) {

                if (new_val != null) {
                    for (CertificateSettingsPane cp : certPanes) {

                        if (cp.getCertProfileName().equals(new_val.getName())) {
                            rightPane.getChildren().clear();
                            rightPane.getChildren().addAll(cp);
                        }
                    }
                }
            }
        });
        profileList.setItems(certprofileHolders);
        createProfileButton = new Button(Messages.getValue("settings.button.addprofile"));
        HelpUtils.setHelpId(createProfileButton, HelpKeys.getValue("CertificateProfileSettingsPane.createProfileButton"));
        createProfileButton.setMinWidth(200);
        createProfileButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                String newProfileName = FXPopupManager.showCreateProfileDialog(Messages.getValue("settings.certificateprofile.add.title"),
                        Messages.getValue("settings.add.label.profilename"));
                // A null name means the dialog was dismissed, so nothing is created.
                if (newProfileName != null) {
                    createProfile(newProfileName);
                }
            }
        });
        leftPane.setTop(titleHBox);
        leftPane.setCenter(profileList);
        leftPane.setBottom(createProfileButton);
        leftPane.getStyleClass().add("simple-panel");
        // rightPane must exist before the selectFirst() below, because that selection fires the
        // listener, which writes into rightPane.
        rightPane = new StackPane();
        profileList.getSelectionModel().selectFirst();
        setCenter(rightPane);
        setLeft(leftPane);
    }

    @Override
    public boolean save() {

        // Panes are saved in order, and the first that fails is shown with a warning; panes before
        // it have already had save() run, and the list is not stored.
        for (CertificateSettingsPane cp : certPanes) {

            if (!cp.save()) {
                rightPane.getChildren().clear();
                rightPane.getChildren().addAll(cp);
                FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.wrong"), Messages.getValue("settings.profile.label.alert.no.cmd"),
                        getScene().getWindow());
                // Points the list selection back at whichever pane is now on the right, keeping
                // the two in step.
                selectProfileByRightPane();
                return false;
            }
        }

        selectProfileByRightPane();

        // The working list goes to the configuration only after every pane has saved.
        VeltavoPropertyProvider.getInstance().getConfiguration().setCertificateProfileHolders(certprofileHolders);

        // Each pane is refreshed after the whole list has been stored.
        certPanes.stream().forEach((cp) -> {
            cp.refresh();
        });
        return true;
    }

    @Override
    public boolean wereChangesMade() {

        // Checking the sizes first ensures the index-based loop below never reads past the end of
        // the saved list.
        if (VeltavoPropertyProvider.getInstance().getConfiguration().getCertificateProfileHolders().size() != certprofileHolders.size()) {
            return true;
        }

        int i = 0;

        List<CertificateProfileHolder> savedList = VeltavoPropertyProvider.getInstance().getConfiguration().getCertificateProfileHolders();

        // The saved list is sorted in place with the same case-insensitive comparator as
        // sortList(), so equal lists line up position by position; for example "beta","Alpha"
        // becomes "Alpha","beta", matching the working order.
        Collections.sort(savedList, (p1, p2) -> p1.getName().toLowerCase().compareTo(p2.getName().toLowerCase()));

        for (CertificateProfileHolder holder : certprofileHolders) {
            if (!holder.isSame(savedList.get(i++))) {
                return true;
            }
        }

        // Even when the holders match, edits still pending in any pane count as a change.
        for (CertificateSettingsPane pane : certPanes) {
            if (pane.wereChangesMade()) {
                return true;
            }
        }

        return false;
    }

    /**
     * Adding, then sorting, then selecting makes the listener show the new pane in its sorted
     * place.
     */
    public void addProfile(CertificateProfileHolder profile) {
        certprofileHolders.add(profile);
        certPanes.add(new CertificateSettingsPane(profile));
        sortList();
        profileList.getSelectionModel().select(profile);
    }

    public void showProfile(CertificateProfileHolder profile) {
        profileList.getSelectionModel().select(profile);
    }

    public List<CertificateProfileHolder> getCertProfileHolders() {
        return certprofileHolders;
    }

    private void sortList() {
        FXCollections.sort(certprofileHolders, (p1, p2) -> p1.getName().toLowerCase()
                .compareTo(p2.getName().toLowerCase()));
    }

    /**
     * The pane on the right is always a CertificateSettingsPane, so its name is used to find and
     * select the holder with that name; nothing happens when the right pane is empty.
     */
    private void selectProfileByRightPane() {
        if (rightPane.getChildren().isEmpty()) {
            return;
        }
        for (CertificateProfileHolder cp : certprofileHolders) {
            if (cp.getName().equals(((CertificateSettingsPane) rightPane.getChildren().get(0)).getCertProfileName())) {
                profileList.getSelectionModel().select(cp);
                break;
            }
        }
    }

    private CertificateProfileSettingsPane getSelf() {
        return this;
    }

    /**
     * Blank names are rejected, and so are exact, case-sensitive duplicates, so "abc" and "ABC"
     * may both exist even though sorting treats them as equal.
     */
    private void createProfile(String newProfileName) {
        if (StringUtils.isBlank(newProfileName)) {
            FXPopupManager.showWarning(Messages.getValue("settings.create.noprofilename"), getScene().getWindow());
            return;
        }

        if (certprofileHolders != null) {
            for (CertificateProfileHolder profileHolder : certprofileHolders) {
                if (profileHolder.getName().equals(newProfileName)) {
                    FXPopupManager.showWarning(Messages.getValue("settings.profile.label.alert.two.profilename")
                            + " [" + newProfileName + "]", getScene().getWindow());
                    return;
                }
            }
        }

        // The new holder has only its name set; its settings are edited in the pane that
        // addProfile creates for it.
        CertificateProfileHolder certificateProfileHolder = new CertificateProfileHolder();
        certificateProfileHolder.setName(newProfileName);
        addProfile(certificateProfileHolder);
    }

}
