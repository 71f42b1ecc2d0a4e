/*
 * Builds the DSS SignatureImageParameters for a PDF visual signature from user settings.
 * getSignatureImageParameters is the entry point: it copies colours, rotation, alignment and
 * coordinates. Depending on the mode, it then adds a scaled-down PNG copy of the chosen image and
 * a text block whose ${name} placeholders are filled from generateDefaultTextParam. Finally it
 * picks the page from the PDF's page count. Image scaling goes through determineImageScale and
 * resizeImage, and colours through convertToAwtColor. Failures while preparing the image or
 * reading the PDF are logged and leave that part unset rather than aborting.
 */
package hu.zensafen.keaesz.visualsignature;

import eu.europa.esig.dss.DSSDocument;
import eu.europa.esig.dss.FileDocument;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters;

import hu.zensafen.keaesz.utils.FileUtils;
import hu.zensafen.keaesz.visualsignature.model.ImageInfo;
import hu.zensafen.keaesz.visualsignature.model.VisualSignatureSettings;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;

import org.apache.commons.lang.StringUtils;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.encryption.InvalidPasswordException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VisualSignatureService {

    private static final Logger LOGGER = LoggerFactory.getLogger(VisualSignatureService.class);

    /**
     * A4 page size in PDF points of 1/72 inch: 595 wide, 842 high.
     */
    public static final int A4_PAGE_HEIGHT = 842;
    public static final int A4_PAGE_WIDTH = 595;

    /**
     * Returns null when the mode is disabled. If pdfFile is null the page is left at its default.
     */
    public static SignatureImageParameters getSignatureImageParameters(VisualSignatureSettings visualSignatureSettings, DSSDocument pdfFile) throws IOException {
        LOGGER.info("getSignatureImageParameters");

        SignatureImageParameters signatureImageParameters = null;
        // With a disabled mode nothing is built and null is returned; the settings and their mode
        // must be non-null for this check.
        if (visualSignatureSettings.getMode().isEnabled()) {
            signatureImageParameters = new SignatureImageParameters();
            // Without a configured colour the signature box is white.
            if (visualSignatureSettings.getBackgroundColor() == null) {
                signatureImageParameters.setBackgroundColor(Color.WHITE);
            } else {
                javafx.scene.paint.Color backgroundColor = visualSignatureSettings.getBackgroundColor();
                signatureImageParameters.setBackgroundColor(convertToAwtColor(backgroundColor));
            }
            LOGGER.debug("Signature background color [" + signatureImageParameters.getBackgroundColor().toString() + "]");
            signatureImageParameters.setRotation(visualSignatureSettings.getRotation());
            signatureImageParameters.setAlignmentHorizontal(visualSignatureSettings.getAlignmentHorizontal());
            signatureImageParameters.setAlignmentVertical(visualSignatureSettings.getAlignmentVertical());
            signatureImageParameters.setxAxis(visualSignatureSettings.getCoordinateX());
            signatureImageParameters.setyAxis(visualSignatureSettings.getCoordinateY());


            // An image is added only when the mode asks for one and a non-empty path is set; a
            // failure there leaves the image unset.
            if (visualSignatureSettings.getMode().isNeedImage() && visualSignatureSettings.getImagePath() != null && !visualSignatureSettings.getImagePath().isEmpty()) {
                setSignatureImage(visualSignatureSettings, signatureImageParameters);
            }

            // Text that is null, empty or whitespace only adds no text block, even when the mode
            // wants text.
            if (visualSignatureSettings.getMode().isNeedText() && StringUtils.isNotBlank(visualSignatureSettings.getText())) {
                setSignatureTextParameters(visualSignatureSettings, signatureImageParameters);
            }

            // No size is passed on: DSS works out the optimal size from image and text when it draws.
            Dimension dimension = null;
            if (pdfFile != null) {
                setSignatureImageParametersFromPDF(visualSignatureSettings, pdfFile, signatureImageParameters, dimension);
            }
        }
        return signatureImageParameters;
    }

    /**
     * Loads the PDF with PDFBox only to count its pages and set the signature page. A
     * password-protected or unreadable PDF is logged and leaves the page unset instead of being
     * thrown; the stream and document are closed by try-with-resources.
     */
    private static void setSignatureImageParametersFromPDF(VisualSignatureSettings visualSignatureSettings, DSSDocument pdfFile, SignatureImageParameters signatureImageParameters, Dimension dimension) throws IOException {
        int page = visualSignatureSettings.getPage();
        try (InputStream pdfStream = pdfFile.openStream(); PDDocument pdDocument = PDDocument.load(pdfStream)) {
            int lastPage = pdDocument.getNumberOfPages();
            // 0 selects the first page, a negative value the last; larger values are clamped to the last page
            if (page < 1) {
                // With 5 pages: 0 gives 1, -3 gives 5, 9 gives 5, and 3 stays 3.
                page = page == 0 ? 1 : lastPage;
            } else {
                page = page > lastPage ? lastPage : page;
            }

            signatureImageParameters.setPage(page);
            LOGGER.info("Visual signature required. Position: [" + signatureImageParameters.getxAxis() + "]x[" + signatureImageParameters.getyAxis() + "]");
        } catch (InvalidPasswordException e) {
            LOGGER.error("Az aláírandó PDF fájl jelszóval védett. " + e);
        } catch (IOException e) {
            LOGGER.error("Az aláírandó fájl feldolgozása közben hiba történt. " + e);
        }
    }

    /**
     * Copies the configured image into the temp directory and shrinks it to fit the configured
     * box, keeping its aspect ratio. It writes the result as a PNG under a random name and hands
     * that file to DSS. Any exception is logged and no image is set.
     */
    private static void setSignatureImage(VisualSignatureSettings visualSignatureSettings, SignatureImageParameters signatureImageParameters) {
        String id = UUID.randomUUID().toString().replace("-", "");
        File visualSignatureFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "VisualSignature_" + id + ".png");
        try {
            String uuid = UUID.randomUUID().toString().replace("-", "");
            // Because the name is freshly random, the file is normally absent and the
            // copy-and-resize branch runs.
            if (!visualSignatureFile.exists()) {
                File originalFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "VisualSignatureOriginal__" + uuid + ".png");
                FileUtils.save(new File(visualSignatureSettings.getImagePath()), originalFile.getAbsolutePath());
                ImageInfo imageInfo = new ImageInfo(originalFile);
                int imgWidth = imageInfo.getWidth();
                int imgHeight = imageInfo.getHeight();
                LOGGER.debug("Original file info [" + originalFile.getAbsolutePath() + "] [" + imgWidth + "]x[" + imgHeight + "]");
                // Example: a 400x200 image into a 100x100 box gives min(0.25, 0.5) = 0.25, so the
                // result is 100x50.
                double scale = determineImageScale(imgWidth, imgHeight, visualSignatureSettings.getImageWidth(), visualSignatureSettings.getImageHeight());
                // Capping at 1 means small images are never enlarged: a 50x20 image in a 100x100
                // box stays 50x20.
                if (scale > 1) {
                    scale = 1.0;
                }
                try {
                    // The int casts truncate; a result of 0 makes the BufferedImage constructor
                    // throw, which the outer catch logs.
                    VisualSignatureService.resizeImage(originalFile, visualSignatureFile, (int) (imgWidth * scale), (int) (imgHeight * scale));
                } finally {
                    // The temporary copy is removed even when resizing throws.
                    originalFile.delete();
                }
            }
            signatureImageParameters.setImage(new FileDocument(visualSignatureFile));
            LOGGER.debug("Resized image file info [" + visualSignatureFile.getAbsolutePath() + "]");
        } catch (Exception e) {
            LOGGER.error("Nem lehet létrehozni a visual signature file-t. [" + visualSignatureFile.getAbsolutePath() + "] ezért nem lesz kép beállítva.", e);
        }
    }

    /**
     * Fills the text block: substitutes the default placeholders, then sets the font, alignment,
     * colours and where the text sits relative to the image.
     */
    private static void setSignatureTextParameters(VisualSignatureSettings visualSignatureSettings, SignatureImageParameters signatureImageParameters) {
        String displayText = visualSignatureSettings.getText();
        // clearUnused is false, so placeholders that have no value here stay in the text as
        // written.
        displayText = updateParamsInText(displayText, generateDefaultTextParam(), false);

        SignatureImageTextParameters signatureImageTextParameters = new SignatureImageTextParameters();
        // A blank or missing font name falls back to the JavaFX default font family; the style is
        // always plain and the size comes from the settings.
        Font textFont = new Font(StringUtils.isNotBlank(visualSignatureSettings.getFont()) ? visualSignatureSettings.getFont() : javafx.scene.text.Font.getDefault().getFamily(), Font.PLAIN, visualSignatureSettings.getTextSize());
        signatureImageTextParameters.setFont(textFont);

        SignatureImageTextParameters.SignerTextHorizontalAlignment signerTextHorizontalAlignment = SignatureImageTextParameters.SignerTextHorizontalAlignment.RIGHT;
        if (visualSignatureSettings.getTextAlignment() != null) {
            // Maps by constant name, so Enum.valueOf throws IllegalArgumentException if the
            // setting's name has no DSS counterpart; RIGHT is used when no alignment is set.
            signerTextHorizontalAlignment = SignatureImageTextParameters.SignerTextHorizontalAlignment.valueOf(visualSignatureSettings.getTextAlignment().name());
        }
        signatureImageTextParameters.setSignerTextHorizontalAlignment(signerTextHorizontalAlignment);

        javafx.scene.paint.Color fxBackgroundColor = visualSignatureSettings.getTextBackgroundColor();
        if (fxBackgroundColor != null) {
            signatureImageTextParameters.setBackgroundColor(convertToAwtColor(fxBackgroundColor));
        } else {
            signatureImageTextParameters.setBackgroundColor(Color.WHITE);
        }
        javafx.scene.paint.Color fxColor = visualSignatureSettings.getTextColor();
        // Unlike the background, the text colour has no fallback and goes straight to
        // convertToAwtColor.
        signatureImageTextParameters.setTextColor(convertToAwtColor(fxColor));

        signatureImageTextParameters.setText(displayText);
        signatureImageTextParameters.setSignerNamePosition(SignatureImageTextParameters.SignerPosition.RIGHT);
        if (visualSignatureSettings.getTextPosition() != null) {
            // A RIGHT text position becomes DSS LEFT, while BOTTOM and TOP map directly; any other
            // value, or no value, gives DSS RIGHT.
            switch (visualSignatureSettings.getTextPosition()) {
                case RIGHT:
                    signatureImageTextParameters.setSignerNamePosition(SignatureImageTextParameters.SignerPosition.LEFT);
                    break;
                case BOTTOM:
                    signatureImageTextParameters.setSignerNamePosition(SignatureImageTextParameters.SignerPosition.BOTTOM);
                    break;
                case TOP:
                    signatureImageTextParameters.setSignerNamePosition(SignatureImageTextParameters.SignerPosition.TOP);
                    break;
                default:
                    signatureImageTextParameters.setSignerNamePosition(SignatureImageTextParameters.SignerPosition.RIGHT);
                    break;
            }

        } else {
            signatureImageTextParameters.setSignerNamePosition(SignatureImageTextParameters.SignerPosition.RIGHT);
        }
        signatureImageParameters.setTextParameters(signatureImageTextParameters);
        LOGGER.debug("Signature text [" + signatureImageTextParameters.getText() + "][" + signatureImageTextParameters.getBackgroundColor() + "][" + signatureImageTextParameters.getFont() + "][" + signatureImageTextParameters.getTextColor() + "]");
    }

    /**
     * Removes the .jpg file named after the given number in the temp directory, if it is there;
     * the result of delete is not checked.
     */
    public static void deleteVisualSignatureFile(Long connectedSystem) {
        File connectedSystemFile = new File(System.getProperty("java.io.tmpdir") + File.separator + "VisualSignature_" + connectedSystem + ".jpg");
        if (connectedSystemFile.exists()) {
            connectedSystemFile.delete();
        }
    }

    /**
     * Draws the whole source image scaled into a width x height ARGB canvas using bicubic,
     * quality-oriented hints, then saves it as PNG, which keeps the alpha channel.
     */
    public static void resizeImage(File imageFile, File resizedImageFile, int width, int height) throws Exception {
        BufferedImage originalImage = ImageIO.read(imageFile);
        BufferedImage resizedImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = resizedImage.createGraphics();
        // The Src composite writes source pixels including their alpha, instead of blending them
        // with the empty canvas.
        g.setComposite(AlphaComposite.Src);
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_COLOR_RENDERING, RenderingHints.VALUE_COLOR_RENDER_QUALITY);
        g.setRenderingHint(RenderingHints.KEY_ALPHA_INTERPOLATION, RenderingHints.VALUE_ALPHA_INTERPOLATION_QUALITY);
        g.drawImage(originalImage, 0, 0, width, height, null);
        g.dispose();
        ImageIO.write(resizedImage, "png", resizedImageFile);
    }

    /**
     * Returns the smaller of the two axis ratios, so the whole image fits in the target box with
     * its aspect ratio kept.
     */
    private static double determineImageScale(int sourceWidth, int sourceHeight, int targetWidth, int targetHeight) {
        double scalex = (double) targetWidth / sourceWidth;
        double scaley = (double) targetHeight / sourceHeight;
        return Math.min(scalex, scaley);
    }

    /**
     * Stores the value of the first RDN whose type matches case-insensitively, for example CN,
     * under the parameter's attribute name. Later matches are ignored, and the map is untouched
     * when none match.
     */
    public static void findAndAddToMapByType(LdapName ldapName, Map<String, String> textParam, String type, VisualSignatureTextParam visualSignatureTextParam) {
        for (Rdn rdn : ldapName.getRdns()) {
            if (rdn.getType().equalsIgnoreCase(type)) {
                textParam.put(visualSignatureTextParam.getAttributeName(), rdn.getValue().toString());
                break;
            }
        }

    }

    /**
     * Collects placeholder values known without a certificate or file: date, date and time, local
     * IP address, OS user name and host name. Each value is read in its own try, so one failure,
     * such as an unresolvable local host, only leaves that key out.
     */
    public static Map<String, String> generateDefaultTextParam() {
        Map<String, String> textParams = new HashMap<>();
        try {
            // The pattern yyyy.MM.dd. ends with a dot; the next pattern adds HH:mm:ss in 24-hour
            // time.
            String currentDate = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd."));
            textParams.put(VisualSignatureTextParam.CURRENT_DATE.getAttributeName(), currentDate);
        } catch (Exception e) {
            LOGGER.debug("A(z) " + VisualSignatureTextParam.CURRENT_DATE.getAttributeName() +" attributum nem került beállításra.");
        }

        try {
            String currentDateTime = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy.MM.dd. HH:mm:ss"));
            textParams.put(VisualSignatureTextParam.CURRENT_DATETIME.getAttributeName(), currentDateTime);
        } catch (Exception e) {
            LOGGER.debug("A(z) " + VisualSignatureTextParam.CURRENT_DATETIME.getAttributeName() +" attributum nem került beállításra.");
        }
        try {
            textParams.put(VisualSignatureTextParam.IP.getAttributeName(), InetAddress.getLocalHost().getHostAddress());
        } catch (Exception e) {
            LOGGER.debug("A(z) " + VisualSignatureTextParam.IP.getAttributeName() +" attributum nem került beállításra.");
        }
        try {
            String logedInUser = System.getProperty("user.name");
            textParams.put(VisualSignatureTextParam.LOGGED_IN_USER.getAttributeName(), logedInUser);
        } catch (Exception e) {
            LOGGER.debug("A(z) " + VisualSignatureTextParam.LOGGED_IN_USER.getAttributeName() +" attributum nem került beállításra.");
        }
        try {
            textParams.put(VisualSignatureTextParam.HOST_NAME.getAttributeName(), InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            LOGGER.debug("A(z) " + VisualSignatureTextParam.HOST_NAME.getAttributeName() +" attributum nem került beállításra.");
        }

        return textParams;
    }

    /**
     * JavaFX components are doubles from 0 to 1, matching the range of AWT's float constructor;
     * opacity becomes the alpha.
     */
    private static Color convertToAwtColor(javafx.scene.paint.Color color) {
        return new Color((float) color.getRed(), (float) color.getGreen(), (float) color.getBlue(), (float) color.getOpacity());
    }

    /**
     * Replaces every ${key} with its map value; for example "IP: ${ip}" becomes "IP: " followed by
     * the local address. A null text or map skips the substitution.
     */
    public static String updateParamsInText(String displayText, Map<String, String> textParams, boolean clearUnused) {
        if (displayText != null && textParams != null) {
            for (Map.Entry<String, String> entry : textParams.entrySet()) {
                displayText = displayText.replace("${" + entry.getKey() + "}", entry.getValue());
            }
        }

        // Removes any remaining ${...} that names a VisualSignatureTextParam; other ${...} text is
        // left alone.
        if (clearUnused) {
            for (VisualSignatureTextParam param : VisualSignatureTextParam.values()) {
                displayText = displayText.replace("${" + param.getAttributeName() + "}", "");
            }
        }
        return displayText;
    }
}
