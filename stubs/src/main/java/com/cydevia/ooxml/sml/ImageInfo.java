// Stand-in for the host OOXML library's image drawn on a sheet: its data, content type and file name.
package com.cydevia.ooxml.sml;

import java.io.ByteArrayInputStream;
import java.io.InputStream;

public class ImageInfo {

    private final byte[] data;
    private final String contentType;
    private final String fileName;

    ImageInfo(byte[] data, String contentType, String fileName) {
        this.data = data;
        this.contentType = contentType;
        this.fileName = fileName;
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
