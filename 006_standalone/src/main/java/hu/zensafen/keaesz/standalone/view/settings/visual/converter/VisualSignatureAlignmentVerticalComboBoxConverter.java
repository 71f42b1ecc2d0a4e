/*
 * Provides display labels for the vertical alignment constants of the DSS PAdES signature image
 * parameters in a combo box. The labels come from EnumHelper.getText, and fromString returns null
 * for every string.
 */
package hu.zensafen.keaesz.standalone.view.settings.visual.converter;

import eu.europa.esig.dss.pades.SignatureImageParameters;

import hu.zensafen.keaesz.utils.enumeration.EnumHelper;

import javafx.util.StringConverter;

public class VisualSignatureAlignmentVerticalComboBoxConverter extends StringConverter<SignatureImageParameters.VisualSignatureAlignmentVertical> {

    @Override
    public String toString(SignatureImageParameters.VisualSignatureAlignmentVertical object) {
        return EnumHelper.getText(object);
    }

    @Override
    public SignatureImageParameters.VisualSignatureAlignmentVertical fromString(String string) {
        return null;
    }
}
