// Stand-in for the host OOXML library's image drawn on a sheet: its data, content type and file name.
package com.cydevia.ooxml.sml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ImageInfo {

    /** A length of the drawing, kept in EMU (914400 per inch). */
    public static class Size {

        private final long emu;

        Size(long emu) {
            this.emu = emu;
        }

        /** At 96 pixels per inch. */
        public long getPixels() {
            return emu / 9525;
        }
    }

    /** The size the picture is drawn at. */
    public static class Shape {

        private final Size width;
        private final Size height;

        Shape(long widthEmu, long heightEmu) {
            this.width = new Size(widthEmu);
            this.height = new Size(heightEmu);
        }

        public Size getWidth() {
            return width;
        }

        public Size getHeight() {
            return height;
        }
    }

    private final byte[] data;
    private final String contentType;
    private final String fileName;
    private final Shape shape;

    ImageInfo(byte[] data, String contentType, String fileName, Shape shape) {
        this.data = data;
        this.contentType = contentType;
        this.fileName = fileName;
        this.shape = shape;
    }

    /** Null when the drawing gives no size. */
    public Shape getShape() {
        return shape;
    }

    public InputStream getContent() {
        return new ByteArrayInputStream(data);
    }

    public String getContentType() {
        return contentType;
    }

    /** The image part's file name, e.g. "image1.png". */
    public String getPrettyFileName() {
        return fileName;
    }
}
