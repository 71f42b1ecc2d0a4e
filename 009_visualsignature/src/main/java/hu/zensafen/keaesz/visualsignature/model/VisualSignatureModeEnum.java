/*
 * Enumerates visual signature modes, each holding a Hungarian display label shown by toString plus
 * flags telling whether text and an image are needed.
 */
package hu.zensafen.keaesz.visualsignature.model;

public enum VisualSignatureModeEnum {
    NONE("Nem látszik", false, false),
    JUST_TEXT("Csak szöveg", true, false),
    JUST_IMAGE("Csak kép", false, true),
    IMAGE_AND_TEXT("Szöveg és kép", true, true);


    private final String text;
    private final boolean needText;
    private final boolean needImage;

    VisualSignatureModeEnum(String text, boolean needText,  boolean needImage) {
        this.text = text;
        this.needText = needText;
        this.needImage = needImage;
    }

    @Override
    public String toString() {
        return text;
    }

    public boolean isNeedImage() {
        return needImage;
    }

    public boolean isNeedText() {
        return needText;
    }

    /**
     * NONE is the only mode with both flags false, so it alone reports disabled.
     */
    public boolean isEnabled() {
        return needText || needImage;
    }
}
