/*
 * Holds the look of a visual signature as a mutable bean: what is shown, where it goes, an
 * optional image scaled into a box, and a text template with its font, size, colours and position.
 * Setters store their value unchecked and getters return it as is. Because the field names are the
 * saved names, renaming a field changes how saved profiles map onto it. Defaults come from field
 * initialisers: NONE mode, a white background, black text on white, and a 230-point square image
 * box. The remaining fields start as null or 0.
 */
package hu.zensafen.keaesz.visualsignature.model;

import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;

import javafx.scene.paint.Color;

/**
 * Visual signature settings as the user sets them. Saved with XStream (as part of the profiles),
 * so the field names are the saved element names.
 */
public class VisualSignatureSettings {

    /**
     * This one constant sets both the width and the height of the image box, so a new instance has
     * a 230 x 230 point box. Each setter then changes only its own side.
     */
    private static final int DEFAULT_IMAGE_SIZE = 230;

    /*what the signature shows; NONE draws nothing*/
    private VisualSignatureModeEnum mode = VisualSignatureModeEnum.NONE;

    /**
     * This is a JavaFX Color, which is immutable, so sharing the WHITE constant between instances
     * is harmless.
     */
    private Color backgroundColor = Color.WHITE;

    /**
     * Rotation and both alignments start as null; no default is chosen for them here.
     */
    private SignatureImageParameters.VisualSignatureRotation rotation;

    private SignatureImageParameters.VisualSignatureAlignmentHorizontal alignmentHorizontal;

    private SignatureImageParameters.VisualSignatureAlignmentVertical alignmentVertical;

    /**
     * The coordinates default to 0, and no unit or range is checked here.
     */
    private int coordinateX;

    private int coordinateY;

    /*0 = first page, -1 = last page, n > 0 = page n*/
    private int page;

    /*may be relative to the working directory; null = no image*/
    private String imagePath;

    /*box the image is scaled into, in points*/
    private Integer imageWidth = DEFAULT_IMAGE_SIZE;

    /**
     * The image sides are Integer rather than int, so they can be null, and unboxing a null side
     * throws a NullPointerException.
     */
    private Integer imageHeight = DEFAULT_IMAGE_SIZE;

    /*template with ${name} placeholders (VisualSignatureTextParam)*/
    private String text;

    /*font family name; null = the default family*/
    private String font;

    /**
     * The text size starts at 0, unlike the image box, which gets a default.
     */
    private int textSize;

    private SignatureImageTextParameters.SignerTextHorizontalAlignment textAlignment;

    /**
     * The text colour and text background are separate from backgroundColor and default to black
     * on white.
     */
    private Color textColor = Color.BLACK;

    private Color textBackgroundColor = Color.WHITE;

    /**
     * The text position starts as null, like the text alignment above.
     */
    private SignatureImageTextParameters.SignerPosition textPosition;

    public VisualSignatureModeEnum getMode() {
        return mode;
    }

    /**
     * A null mode is stored as given; nothing here falls back to NONE.
     */
    public void setMode(VisualSignatureModeEnum mode) {
        this.mode = mode;
    }

    public Color getBackgroundColor() {
        return backgroundColor;
    }

    public void setBackgroundColor(Color backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public SignatureImageParameters.VisualSignatureRotation getRotation() {
        return rotation;
    }

    public void setRotation(SignatureImageParameters.VisualSignatureRotation rotation) {
        this.rotation = rotation;
    }

    public SignatureImageParameters.VisualSignatureAlignmentHorizontal getAlignmentHorizontal() {
        return alignmentHorizontal;
    }

    public void setAlignmentHorizontal(SignatureImageParameters.VisualSignatureAlignmentHorizontal alignmentHorizontal) {
        this.alignmentHorizontal = alignmentHorizontal;
    }

    public SignatureImageParameters.VisualSignatureAlignmentVertical getAlignmentVertical() {
        return alignmentVertical;
    }

    public void setAlignmentVertical(SignatureImageParameters.VisualSignatureAlignmentVertical alignmentVertical) {
        this.alignmentVertical = alignmentVertical;
    }

    public int getCoordinateX() {
        return coordinateX;
    }

    public void setCoordinateX(int coordinateX) {
        this.coordinateX = coordinateX;
    }

    public int getCoordinateY() {
        return coordinateY;
    }

    public void setCoordinateY(int coordinateY) {
        this.coordinateY = coordinateY;
    }

    public int getPage() {
        return page;
    }

    public void setPage(int page) {
        // The page convention is not enforced here, so a value such as -2, or a page past the end,
        // is stored unchanged.
        this.page = page;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }

    public Integer getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(Integer imageWidth) {
        // Null and non-positive widths are accepted; once replaced, the 230 default is not
        // restored.
        this.imageWidth = imageWidth;
    }

    public Integer getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(Integer imageHeight) {
        this.imageHeight = imageHeight;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        // Any int is stored, including 0 or a negative size.
        this.textSize = textSize;
    }

    public SignatureImageTextParameters.SignerTextHorizontalAlignment getTextAlignment() {
        return textAlignment;
    }

    public void setTextAlignment(SignatureImageTextParameters.SignerTextHorizontalAlignment textAlignment) {
        this.textAlignment = textAlignment;
    }

    public Color getTextColor() {
        return textColor;
    }

    public void setTextColor(Color textColor) {
        this.textColor = textColor;
    }

    public Color getTextBackgroundColor() {
        return textBackgroundColor;
    }

    public void setTextBackgroundColor(Color textBackgroundColor) {
        this.textBackgroundColor = textBackgroundColor;
    }

    public SignatureImageTextParameters.SignerPosition getTextPosition() {
        return textPosition;
    }

    public void setTextPosition(SignatureImageTextParameters.SignerPosition textPosition) {
        // The text position is stored as given, so passing null clears it again.
        this.textPosition = textPosition;
    }
}
