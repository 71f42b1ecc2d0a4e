/*
 * Turns the horizontal alignment constants of the DSS PAdES signature image parameters into
 * display text for a JavaFX combo box by passing each constant to EnumHelper.getText. Converting
 * text back to a constant yields null for every input string.
 */
package hu.zensafen.keaesz.standalone.view.settings.visual.converter;

import eu.europa.esig.dss.pades.SignatureImageParameters;

import hu.zensafen.keaesz.utils.enumeration.EnumHelper;

import javafx.util.StringConverter;

public class AlignmentComboConverter extends StringConverter<SignatureImageParameters.VisualSignatureAlignmentHorizontal> {

    @Override
    public String toString(SignatureImageParameters.VisualSignatureAlignmentHorizontal object) {
        return EnumHelper.getText(object);
    }

    @Override
    public SignatureImageParameters.VisualSignatureAlignmentHorizontal fromString(String string) {
        return null;
    }

}
