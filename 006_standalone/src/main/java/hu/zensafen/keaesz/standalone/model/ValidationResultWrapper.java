/*
 * Observable holder for one validation outcome: a file name, a result text and an optional error
 * message. Each is a JavaFX StringProperty so a view can bind to it. The constructors only differ
 * in which of the three values they fill in.
 */
package hu.zensafen.keaesz.standalone.model;

import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;

public class ValidationResultWrapper {
    private final StringProperty filename;
    private final StringProperty result;
    private final StringProperty errorMessage;

    /**
     * All three values start null.
     */
    public ValidationResultWrapper() {
        this.filename = new SimpleStringProperty();
        this.result = new SimpleStringProperty();
        this.errorMessage = new SimpleStringProperty();
    }
    
    /**
     * Sets all three values through the final setters, so bound views see them right away.
     */
    public ValidationResultWrapper(String filename, String result, String errorMessage) {
        this.filename = new SimpleStringProperty();
        this.result = new SimpleStringProperty();
        this.errorMessage = new SimpleStringProperty();
        this.setFilename(filename);
        this.setResult(result);
        this.setErrorMessage(errorMessage);
    }
    
    /**
     * Sets only file name and result; errorMessage stays null.
     */
    public ValidationResultWrapper(String filename, String result) {
        this.filename = new SimpleStringProperty();
        this.result = new SimpleStringProperty();
        this.errorMessage = new SimpleStringProperty();
        this.setFilename(filename);
        this.setResult(result);
    }

    /**
     * Returns the same property object on every call, so bindings to it follow every later
     * setFilename.
     */
    public StringProperty filenameProperty() {
        return filename;
    }

    public String getFilename() {
        return this.filename.get();
    }

    public final void setFilename(String filename) {
        this.filename.set(filename);
    }

    public StringProperty resultProperty() {
        return result;
    }


    public String getResult() {
        return result.get();
    }

    public final void setResult(String result) {
        this.result.set(result);
    }

    /**
     * Null unless an error message was passed in or set later.
     */
    public StringProperty errorMessageProperty() {
        return errorMessage;
    }


    public String getErrorMessage() {
        return this.errorMessage.get();
    }

    public final void setErrorMessage(String errorMessage) {
        this.errorMessage.set(errorMessage);
    }
}
