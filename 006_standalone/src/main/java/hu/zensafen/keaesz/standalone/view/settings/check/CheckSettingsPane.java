/*
 * Builds a settings tab that lists the file extensions used for directory checks, with a button to
 * add one and a per-row context menu to delete one. The list is loaded from the configuration and
 * kept in case-insensitive order. save() writes it back, and wereChangesMade() compares it index
 * by index with the configured list. Deleting updates the configuration at once, while additions
 * reach it only through save.
 */
package hu.zensafen.keaesz.standalone.view.settings.check;

import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.help.HelpKeys;
import hu.zensafen.keaesz.standalone.msg.Messages;
import hu.zensafen.keaesz.standalone.utils.HelpUtils;
import hu.zensafen.keaesz.standalone.view.popup.FXPopupManager;
import hu.zensafen.keaesz.standalone.view.settings.SettingsPane;

import java.util.Collections;
import java.util.List;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.geometry.Pos;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.layout.HBox;
import javafx.util.Callback;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CheckSettingsPane extends SettingsPane {

    private static final Logger LOGGER = LoggerFactory.getLogger(CheckSettingsPane.class);

    private ListView extensionListView;
    private Label titleLabel;
    /**
     * Backing list shown by the ListView; getExtensionList returns this same object, so callers
     * see later edits.
     */
    ObservableList<String> extensionList;
    private Button addExtensionButton;

    public CheckSettingsPane() {
        init();
    }

    private void init() {
        HelpUtils.setHelpId(this, HelpKeys.getValue("SettingsTabPane.checksettings"));
        titleLabel = new Label(Messages.getValue("settings.check.title"));
        extensionList = FXCollections.observableArrayList();
        extensionList.addAll(VeltavoPropertyProvider.getInstance().getConfiguration().getDirectoryCheckExtensions());
        // Sorted before display so the initial order matches the one kept after each addition.
        sortList();
        extensionListView = new ListView();
        extensionListView.setMinWidth(200.0);
        extensionListView.setMaxWidth(200.0);
        extensionListView.setMaxHeight(205.0);

        // Each cell builds a fresh context menu on every update, bound to the item that cell
        // currently shows.
        extensionListView.setCellFactory(new Callback<ListView<String>, ListCell<String>>() {

            @Override
            public ListCell<String> call(ListView<String> listView) {
                ListCell<String> cell = new ListCell<String>() {
                    @Override
                    protected void updateItem(String item, boolean empty) {
                        super.updateItem(item, empty);

                        // Cells are reused for other rows, so an empty cell must clear its text,
                        // graphic and menu, or a stale delete action would remain.
                        if (!empty) {
                            // Shown lowercase whatever case is stored.
                            setText(item.toLowerCase());
                            ContextMenu contextMenu = new ContextMenu();
                            MenuItem deleteItem = new MenuItem();
                            deleteItem.setText(Messages.getValue("settings.context.deleteextension"));
                            deleteItem.setOnAction(new EventHandler<ActionEvent>() {
                                @Override
                                public void handle(ActionEvent event) {
                                    // Deleting the last remaining extension is refused, so this
                                    // menu can never empty the list.
                                    if (extensionList.size() > 1) {
                                        // The removal reaches the configuration immediately,
                                        // without waiting for save.
                                        VeltavoPropertyProvider.getInstance().removeDirectoryCheckExtension(item);
                                        extensionList.remove(item);
                                        FXPopupManager.showDeleteNotification(Messages.getValue("settings.alert.deleteok"), getScene().getWindow());
                                    } else {
                                        FXPopupManager.showWarning(Messages.getValue("settings.check.lastextension"),getScene().getWindow());
                                    }
                                }
                            });
                            contextMenu.getItems().addAll(deleteItem);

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

        extensionListView.setItems(extensionList);
        HelpUtils.setHelpId(extensionListView, HelpKeys.getValue("CheckSettingsPane.extensionListView"));

        addExtensionButton = new Button(Messages.getValue("settings.check.addbutton"));
        HelpUtils.setHelpId(addExtensionButton, HelpKeys.getValue("CheckSettingsPane.addExtensionButton"));
        addExtensionButton.setMinWidth(200.0);
        addExtensionButton.setOnAction(new EventHandler<ActionEvent>() {
            @Override
            public void handle(ActionEvent e) {
                String newExtension = FXPopupManager.showCreateProfileDialog(Messages.getValue("settings.check.title.addextension"), Messages.getValue("settings.check.add.label"));
                // A null result from the dialog means nothing was entered, and nothing is added.
                if (newExtension != null) {
                    createExtension(newExtension);
                }
            }
        });

        HBox buttonPane = new HBox();
        buttonPane.setAlignment(Pos.CENTER);
        buttonPane.getChildren().add(addExtensionButton);
        setTop(titleLabel);
        setCenter(extensionListView);
        setBottom(buttonPane);
        getStyleClass().add("settings-tab");
    }

    @Override
    public boolean save() {
        VeltavoPropertyProvider.getInstance().getConfiguration().setDirectoryCheckExtensions(extensionList);
        return true;
    }

    /**
     * Appends without any duplicate or empty check; createExtension performs those before calling
     * it.
     */
    public void addExtension(String ext) {
        extensionList.add(ext);
        sortList();
    }

    public List<String> getExtensionList() {
        return extensionList;
    }

    private void sortList() {
        // Orders by lowercase form, so for example "TXT", "pdf" and "Doc" become "Doc", "pdf",
        // "TXT".
        FXCollections.sort(extensionList, (e1, e2) -> e1.toLowerCase().compareTo(e2.toLowerCase()));
    }

    private CheckSettingsPane getSelf() {
        return this;
    }

    @Override
    public boolean wereChangesMade() {
        // A size difference is reported as a change without comparing elements.
        if (VeltavoPropertyProvider.getInstance().getConfiguration().getDirectoryCheckExtensions().size() != extensionList.size()) {
            return true;
        }
        int i = 0;
        List<String> savedList = VeltavoPropertyProvider.getInstance().getConfiguration().getDirectoryCheckExtensions();
        // Sorted with the same comparator as sortList so equal sets line up index by index,
        // although the element comparison below uses case-sensitive equals.
        Collections.sort(savedList, (e1, e2) -> e1.toLowerCase().compareTo(e2.toLowerCase()));
        for (String ext : extensionList) {
            if (!ext.equals(savedList.get(i++))) {
                return true;
            }
        }
        return false;
    }

    private void createExtension(String newExtension) {
        // Input made only of dots, such as "..", or empty input is rejected, because nothing
        // remains once every dot is stripped.
        if (newExtension.replaceAll("\\.", "").isEmpty()) {
            FXPopupManager.showWarning(Messages.getValue("settings.check.create.noextension"),getScene().getWindow());
            return;
        }
        if (extensionList != null) {
            for (String extension : extensionList) {
                // Duplicates are matched ignoring case, so "PDF" is refused when "pdf" is already
                // listed.
                if (extension.toLowerCase().equals(newExtension.toLowerCase())) {
                    FXPopupManager.showWarning(Messages.getValue("settings.check.create.sameextension") + " ["+newExtension.toLowerCase()+"]",getScene().getWindow());
                    return;
                }
            }
        }
        // Stored lowercase; addExtension then re-sorts the list.
        addExtension(newExtension.toLowerCase());
    }

}
