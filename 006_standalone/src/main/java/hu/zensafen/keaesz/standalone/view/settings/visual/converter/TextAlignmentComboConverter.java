/*
 * Renders the signer text horizontal alignment constants of the DSS PAdES text parameters as combo
 * box labels. Each constant is handed to EnumHelper.getText, and fromString returns null
 * regardless of the text it is given.
 */
package hu.zensafen.keaesz.standalone.view.settings.visual.converter;

import eu.europa.esig.dss.pades.SignatureImageTextParameters;

import hu.zensafen.keaesz.utils.enumeration.EnumHelper;

import javafx.util.StringConverter;

public class TextAlignmentComboConverter extends StringConverter<SignatureImageTextParameters.SignerTextHorizontalAlignment> {

    @Override
    public String toString(SignatureImageTextParameters.SignerTextHorizontalAlignment object) {
        return EnumHelper.getText(object);
    }

    @Override
    public SignatureImageTextParameters.SignerTextHorizontalAlignment fromString(String string) {
        return null;
    }

}
