/*
 * Factory methods for text input controls that support F1 help. Each method builds a new control
 * and installs an F1KeyEventHandler bound to that control. The handler is installed through
 * setOnKeyPressed, so a later setOnKeyPressed call on the returned control would replace it.
 */
package hu.zensafen.keaesz.standalone.view.utils;

import javafx.scene.control.PasswordField;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

public class FXUtils extends hu.zensafen.common.javafx.FXUtils {

    public static TextField getHelpCompatibleTextField() {
        TextField textField = new TextField();
        textField.setOnKeyPressed(new F1KeyEventHandler(textField));

        return textField;
    }

    public static PasswordField getHelpCompatiblePasswordField() {
        PasswordField passwordField = new PasswordField();
        passwordField.setOnKeyPressed(new F1KeyEventHandler(passwordField));

        return passwordField;
    }

    public static TextArea getHelpCompatibleTextArea() {
        TextArea textArea = new TextArea();
        textArea.setOnKeyPressed(new F1KeyEventHandler(textArea));

        return textArea;
    }

}
