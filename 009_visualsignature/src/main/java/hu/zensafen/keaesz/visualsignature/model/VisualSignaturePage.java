/*
 * Three page choices whose toString delegates to EnumHelper.getText for their display text.
 */
package hu.zensafen.keaesz.visualsignature.model;

import hu.zensafen.keaesz.utils.enumeration.EnumHelper;

public enum VisualSignaturePage {
    FIRST,
    LAST,
    DECLARED;

    @Override
    public String toString() {
        return EnumHelper.getText(this);
    }
}
