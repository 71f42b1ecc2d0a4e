/*
 * An integer spinner that accepts typed input as well as arrow stepping, within a minimum and
 * maximum and with a fallback value. The value factory and a text formatter on the editor are tied
 * together by a bidirectional binding, so typed text and stepped values share one value. When the
 * spinner loses focus, an empty or out-of-range value is pulled back into range, and F1 in the
 * editor opens context help.
 */
package hu.zensafen.keaesz.standalone.view.utils;

import hu.zensafen.keaesz.standalone.utils.HelpUtils;

import javafx.scene.control.Spinner;
import javafx.scene.control.SpinnerValueFactory;
import javafx.scene.control.TextFormatter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EditableIntSpinner extends Spinner {

    private static final Logger LOGGER = LoggerFactory.getLogger(EditableIntSpinner.class);

    private int minValue;
    private int maxValue;
    private int defaultValue;

    /**
     * With this constructor the minimum is also the initial value, so it becomes the fallback that
     * is restored when the field is left empty.
     */
    public EditableIntSpinner(int minValue, int maxValue) {
        this(minValue, maxValue, minValue);
    }
    public EditableIntSpinner(int minValue, int maxValue, int initialValue) {
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = initialValue;

        SpinnerValueFactory<Integer> factory = new SpinnerValueFactory.IntegerSpinnerValueFactory(this.minValue, this.maxValue, initialValue);
        this.setValueFactory(factory);

        this.setEditable(true);

        // The formatter reuses the factory's converter, so committed editor text parses into the
        // same Integer type that the factory holds.
        TextFormatter formatter = new TextFormatter<Integer>(factory.getConverter(),factory.getValue());
        this.getEditor().setTextFormatter(formatter);

        factory.valueProperty().bindBidirectional(formatter.valueProperty());

        // on focus loss, restore the default or clamp the value into range
        this.focusedProperty().addListener((observable, oldValue, newValue) -> {
            // A newValue of false means focus was lost. setValue here resolves to the int overload
            // below, which writes editor text. Example: for a range of 0..10, a value of 15
            // becomes 10, and a cleared field gets defaultValue.
            if(!newValue) {
                if(getValue() == null) {
                    setValue(defaultValue);
                } else if((int) getValue() < minValue) {
                    setValue(minValue);
                } else if((int) getValue() > maxValue) {
                    setValue(maxValue);
                }
            }
        });

        // DOWN and UP step by one and are consumed so the editor does not handle them as well, and
        // F1 opens help for this spinner. The null check is needed because switching on a null
        // enum would throw.
        this.getEditor().setOnKeyPressed( keyEvent -> {
            if( null != keyEvent.getCode())
            switch (keyEvent.getCode()) {
                case DOWN:
                    this.decrement(1);
                    keyEvent.consume();
                    break;
                case UP:
                    this.increment(1);
                    keyEvent.consume();
                    break;
                case F1:
                    HelpUtils.showContextSensitiveHelp(getSelf());
                    keyEvent.consume();
                    break;
            }
        });
    }

    /**
     * An out-of-range value is logged and ignored, leaving the editor unchanged. A value in range
     * is written only as editor text, so the factory value follows once the formatter commits that
     * text.
     */
    public void setValue(int value) {
        if ((value < this.minValue) || (value > this.maxValue)) {
            LOGGER.warn("Value is not between min [" + this.minValue + "] and max [" + this.maxValue + "]");
            return;
        }

        this.getEditor().setText(Integer.toString(value));
    }

    /**
     * Unboxes the current value, so an empty value here throws NullPointerException.
     */
    public int getIntValue() {
        return (int) this.getValue();
    }

    public int getMinValue() {
        return minValue;
    }

    public int getMaxValue() {
        return maxValue;
    }

    private Spinner getSelf() {
        return this;
    }
}
