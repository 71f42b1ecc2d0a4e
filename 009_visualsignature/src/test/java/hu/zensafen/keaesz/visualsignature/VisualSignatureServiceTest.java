/*
 * Checks how VisualSignatureService.getSignatureImageParameters turns VisualSignatureSettings into
 * DSS signature image parameters. It covers which page of a three-page PDF is chosen, which text
 * placeholders are filled, and how an image is scaled into its box. The settings helper gives
 * every case a mode, a text with two placeholders and size 11. scaled writes a blank PNG to a temp
 * file, passes it through the service and reads back the size of the image that comes out.
 */
package hu.zensafen.keaesz.visualsignature;

import static org.junit.Assert.*;

import eu.europa.esig.dss.InMemoryDocument;
import eu.europa.esig.dss.pades.SignatureImageParameters;
import eu.europa.esig.dss.pades.SignatureImageTextParameters.SignerPosition;

import hu.zensafen.keaesz.visualsignature.model.VisualSignatureModeEnum;
import hu.zensafen.keaesz.visualsignature.model.VisualSignatureSettings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;

import javax.imageio.ImageIO;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;

public class VisualSignatureServiceTest {

    private static VisualSignatureSettings settings(VisualSignatureModeEnum mode) {
        VisualSignatureSettings settings = new VisualSignatureSettings();
        settings.setMode(mode);
        settings.setText("${logged_in_user} ${certificate_cn}");
        settings.setTextSize(11);
        return settings;
    }

    @Test
    public void pageIsFirstLastOrGivenClampedToTheLast() throws Exception {
        try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (int i = 0; i < 3; i++) {
                document.addPage(new PDPage());
            }
            document.save(out);
            VisualSignatureSettings settings = settings(VisualSignatureModeEnum.JUST_TEXT);
            // Each pair is the requested page and the expected 1-based page: 0 gives the first
            // page, -1 the last, 2 stays 2, and 7 is clamped to the last page, 3.
            for (int[] pageAndExpected : new int[][] { { 0, 1 }, { -1, 3 }, { 2, 2 }, { 7, 3 } }) {
                settings.setPage(pageAndExpected[0]);
                assertEquals(pageAndExpected[1], VisualSignatureService.getSignatureImageParameters(settings, new InMemoryDocument(out.toByteArray())).getPage());
            }
            // A fresh settings object, without the mode the helper sets, yields null instead of
            // parameters.
            assertNull(VisualSignatureService.getSignatureImageParameters(new VisualSignatureSettings(), new InMemoryDocument(out.toByteArray())));
        }
    }

    @Test
    public void textFillsTheEnvironmentPlaceholdersOnly() throws Exception {
        VisualSignatureSettings settings = settings(VisualSignatureModeEnum.IMAGE_AND_TEXT);
        settings.setTextPosition(SignerPosition.RIGHT);
        SignatureImageParameters parameters = VisualSignatureService.getSignatureImageParameters(settings, null);
        // Only ${logged_in_user} is filled, from the user.name system property, while
        // ${certificate_cn} stays literal.
        assertEquals(System.getProperty("user.name") + " ${certificate_cn}", parameters.getTextParameters().getText());
        // RIGHT was requested but LEFT comes back, so in IMAGE_AND_TEXT mode the service sets the
        // text position itself.
        assertEquals(SignerPosition.LEFT, parameters.getTextParameters().getSignerNamePosition());
        assertNull(parameters.getImage());
    }

    @Test
    public void imageIsShrunkIntoItsBoxKeepingItsRatioButNeverEnlarged() throws Exception {
        // A 400x200 image in a 100x100 box is scaled by min(100/400, 100/200) = 0.25, giving
        // 100x50; a 50x20 image already fits and keeps its size.
        assertArrayEquals(new int[] { 100, 50 }, scaled(400, 200));
        assertArrayEquals(new int[] { 50, 20 }, scaled(50, 20));
    }

    private static int[] scaled(int width, int height) throws Exception {
        File image = File.createTempFile("visual", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", image);
        VisualSignatureSettings settings = settings(VisualSignatureModeEnum.JUST_IMAGE);
        settings.setImagePath(image.getPath());
        settings.setImageWidth(100);
        settings.setImageHeight(100);
        BufferedImage scaled = ImageIO.read(VisualSignatureService.getSignatureImageParameters(settings, null).getImage().openStream());
        // The temp file is removed only after the scaled image has been read, since the parameters
        // are built from its path.
        image.delete();
        return new int[] { scaled.getWidth(), scaled.getHeight() };
    }
}
