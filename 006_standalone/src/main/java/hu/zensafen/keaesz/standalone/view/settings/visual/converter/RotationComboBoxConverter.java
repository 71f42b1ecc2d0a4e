/*
 * Gives each rotation constant of the DSS PAdES signature image parameters a display label for a
 * JavaFX combo box through EnumHelper.getText. Parsing text back is not supported and returns null
 * for any input.
 */
package hu.zensafen.keaesz.standalone.view.settings.visual.converter;

import eu.europa.esig.dss.pades.SignatureImageParameters;

import hu.zensafen.keaesz.utils.enumeration.EnumHelper;

import javafx.util.StringConverter;

public class RotationComboBoxConverter extends StringConverter<SignatureImageParameters.VisualSignatureRotation> {

    @Override
    public String toString(SignatureImageParameters.VisualSignatureRotation object) {
        return EnumHelper.getText(object);
    }

    @Override
    public SignatureImageParameters.VisualSignatureRotation fromString(String string) {
        return null;
    }

}
