/*
 * A table cell that shows a signable file's timestamp profile by name and edits it through a combo
 * box. When editing starts, the combo is filled either with the configured timestamp profiles or
 * with a single placeholder profile, depending on whether the row's signature level is
 * time-stamped, and the current item is preselected. The edit is committed when the combo loses
 * focus. Cancelling the edit, or refreshing a cell that is not being edited, switches back to
 * plain text.
 */
package hu.zensafen.keaesz.standalone.view.utils;

import hu.zensafen.keaesz.standalone.config.VeltavoPropertyProvider;
import hu.zensafen.keaesz.standalone.model.EmptyTimestampProfile;
import hu.zensafen.keaesz.standalone.model.KeaeszSignatureLevel;
import hu.zensafen.keaesz.standalone.model.SignableFile;
import hu.zensafen.keaesz.standalone.model.TimestampProfile;

import java.util.ArrayList;
import java.util.List;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TimestampComboBoxCell extends TableCell<SignableFile, TimestampProfile> {

    private static final Logger LOGGER = LoggerFactory.getLogger(TimestampComboBoxCell.class);

    private final  ComboBox<TimestampProfile> comboBox = new ComboBox<>();
    private List<TimestampProfile> timestampProfileList;
    private final List<TimestampProfile> emptyTimestampProfileList;

    public TimestampComboBoxCell() {
        // Any value change clears the graphic, which hides the combo. A non-null choice also shows
        // its name as the cell text.
        comboBox.valueProperty().addListener(new ChangeListener<TimestampProfile>() {
            @Override
            public void changed(ObservableValue<? extends TimestampProfile> observable, TimestampProfile oldValue,
                                TimestampProfile newValue) {
                if (newValue != null) {
                    setText(newValue.getName());
                }

                setGraphic(null);
            }
        });

        // One placeholder list per cell, built once and reused for every row that is not
        // time-stamped.
        this.emptyTimestampProfileList = new ArrayList<>();
        this.emptyTimestampProfileList.add(new EmptyTimestampProfile());
    }

    @Override
    public void startEdit() {
        // Empty rows have no SignableFile behind them, so editing is not started for them.
        if (!this.isEmpty()) {
            super.startEdit();

            // The profiles are read again from the configuration on every edit, so later changes
            // to the settings appear without rebuilding the cell. A null list is replaced by an
            // empty one.
            this.timestampProfileList = VeltavoPropertyProvider.getInstance().getConfiguration().getTimestampProfiles();

            if (this.timestampProfileList == null) {
                this.timestampProfileList = new ArrayList<>();
            }

            // The row's file is looked up by getIndex, so the choices depend on that file's own
            // signature level.
            if (KeaeszSignatureLevel.isTimeStamped(getTableView().getItems().get(getIndex()).getSignatureLevel())) {
                comboBox.setItems(FXCollections.observableArrayList(this.timestampProfileList));
            } else {
                comboBox.setItems(FXCollections.observableArrayList(this.emptyTimestampProfileList));
            }

            comboBox.getSelectionModel().select(this.getItem());

            // Each call to startEdit adds a listener that removes itself once focus is lost; losing
            // focus commits the selected item, which may be null.
            comboBox.focusedProperty().addListener(new ChangeListener<Boolean>() {
                @Override
                public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                    if (!newValue) {
                        commitEdit(comboBox.getSelectionModel().getSelectedItem());
                        observable.removeListener(this);
                    }
                }
            });

            setText(null);
            setGraphic(comboBox);
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();

        setText(this.getItem().getName());
        setGraphic(null);
    }

    @Override
    public void updateItem(TimestampProfile item, boolean empty) {
        super.updateItem(item, empty);

        // Empty cells show nothing. A cell that is still editing keeps the combo box as its
        // graphic, for example while the table refreshes. Any other cell shows the profile name as
        // text.
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            setText(null);
            setGraphic(comboBox);
        } else {
            setText(item.getName());
            setGraphic(null);
        }
    }

}
