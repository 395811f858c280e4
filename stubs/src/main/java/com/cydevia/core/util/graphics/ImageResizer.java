// Stand-in for the host's image resizer, handing on to javax.imageio and java.awt.
package com.cydevia.core.util.graphics;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public class ImageResizer {

    /** A size x size image of the centre square of the source, scaled; with crop=false the whole image is scaled. */
    public InputStream createSquareThumbnail(byte[] image, int size, String formatName, boolean crop) throws IOException {
        BufferedImage src = ImageIO.read(new ByteArrayInputStream(image));
        if (src == null) {
            throw new IOException("Not an image");
        }
        int w = src.getWidth();
        int h = src.getHeight();
        int side = Math.min(w, h);
        BufferedImage out = new BufferedImage(size, size, "png".equals(formatName) || "gif".equals(formatName)
                ? BufferedImage.TYPE_INT_ARGB : BufferedImage.TYPE_INT_RGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        if (crop) {
            g.drawImage(src, 0, 0, size, size, (w - side) / 2, (h - side) / 2, (w + side) / 2, (h + side) / 2, null);
        } else {
            g.drawImage(src, 0, 0, size, size, null);
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(out, formatName, bytes);
        return new ByteArrayInputStream(bytes.toByteArray());
    }
}
