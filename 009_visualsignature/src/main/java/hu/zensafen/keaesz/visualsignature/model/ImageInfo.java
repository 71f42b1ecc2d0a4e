/*
 * Reads an image file once with ImageIO and keeps only its pixel width and height. The decoded
 * image is dropped after the constructor returns.
 */
package hu.zensafen.keaesz.visualsignature.model;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Pixel size of an image file.
 */
public class ImageInfo {

    private final int width;

    private final int height;

    public ImageInfo(File imageFile) throws IOException {
        BufferedImage image = ImageIO.read(imageFile);
        // ImageIO.read returns null when no installed reader accepts the file, so that case
        // becomes an IOException instead of a NullPointerException on getWidth.
        if (image == null) {
            throw new IOException("Not a readable image: " + imageFile);
        }
        this.width = image.getWidth();
        this.height = image.getHeight();
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }
}
