/*
 * Labels the signer position constants of the DSS PAdES text parameters for a JavaFX combo box,
 * delegating each one to EnumHelper.getText. The reverse conversion always yields null, whatever
 * text it receives.
 */
package hu.zensafen.keaesz.standalone.view.settings.visual.converter;

import eu.europa.esig.dss.pades.SignatureImageTextParameters;

import hu.zensafen.keaesz.utils.enumeration.EnumHelper;

import javafx.util.StringConverter;

public class TextPositionComboConverter extends StringConverter<SignatureImageTextParameters.SignerPosition> {

    @Override
    public String toString(SignatureImageTextParameters.SignerPosition object) {
        return EnumHelper.getText(object);
    }

    @Override
    public SignatureImageTextParameters.SignerPosition fromString(String string) {
        return null;
    }

}
