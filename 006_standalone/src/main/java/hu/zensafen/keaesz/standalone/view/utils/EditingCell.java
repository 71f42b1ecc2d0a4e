/*
 * Displays a String item as plain text and, while the cell is being edited, as a TextField. The
 * field is built lazily and reused for the cell's later edits. startEdit swaps the field in, and
 * updateItem keeps it shown while an edit is under way, even when the table reuses the cell. The
 * field's key and focus handlers end the edit through commitEdit or cancelEdit.
 */
package hu.zensafen.keaesz.standalone.view.utils;

import javafx.beans.value.ChangeListener;
import javafx.beans.value.ObservableValue;
import javafx.scene.control.TableCell;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;

/**
 * Table cell that edits a text value in a text field. Enter or leaving the field commits the text,
 * so the column's edit-commit handler sees old and new value; Escape cancels.
 */
public class EditingCell<S> extends TableCell<S, String> {

    /**
     * Null until the first edit of a non-empty cell, then kept for the life of the cell.
     */
    private TextField textField;

    @Override
    public void startEdit() {
        if (!isEmpty()) {
            super.startEdit();
            if (textField == null) {
                createTextField();
            }
            // A null item opens as an empty field, so committing it unchanged stores an empty
            // string instead of null.
            textField.setText(getItem() == null ? "" : getItem());
            setText(null);
            setGraphic(textField);
            textField.selectAll();
            textField.requestFocus();
        }
    }

    @Override
    public void cancelEdit() {
        super.cancelEdit();
        setText(getItem());
        setGraphic(null);
    }

    @Override
    public void updateItem(String item, boolean empty) {
        super.updateItem(item, empty);
        if (empty) {
            setText(null);
            setGraphic(null);
        } else if (isEditing()) {
            setText(null);
            setGraphic(textField);
        } else {
            setText(item);
            setGraphic(null);
        }
    }

    private void createTextField() {
        textField = new TextField();
        textField.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                commitEdit(textField.getText());
            } else if (event.getCode() == KeyCode.ESCAPE) {
                cancelEdit();
            }
        });
        textField.focusedProperty().addListener(new ChangeListener<Boolean>() {
            @Override
            public void changed(ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) {
                // Commits only when focus is lost during an edit. After commitEdit or cancelEdit
                // the cell is no longer editing, so a later focus change commits nothing.
                if (!newValue && isEditing()) {
                    commitEdit(textField.getText());
                }
            }
        });
    }
}
