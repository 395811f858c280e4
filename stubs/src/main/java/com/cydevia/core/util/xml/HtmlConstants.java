// Stand-in for the host's HTML constants: image content types by file extension.
package com.cydevia.core.util.xml;

public final class HtmlConstants {

    private HtmlConstants() {
    }

    public enum ImgContentType {
        JPEG("jpeg", "jpg", "jpeg"), GIF("gif", "gif"), PNG("png", "png"), BMP("bmp", "bmp");

        private final String formatName;
        private final String[] extensions;

        ImgContentType(String formatName, String... extensions) {
            this.formatName = formatName;
            this.extensions = extensions;
        }

        public String getFormatName() {
            return formatName;
        }

        /** Null where the MIME type (e.g. "image/png") is not one of these image types. */
        public static ImgContentType fromContentType(String contentType) {
            String sub = contentType.toLowerCase();
            sub = sub.startsWith("image/") ? sub.substring(6) : sub;
            for (ImgContentType t : values()) {
                if (t.formatName.equals(sub) || java.util.Arrays.asList(t.extensions).contains(sub)) {
                    return t;
                }
            }
            return null;
        }

        /** The file name with an extension of this type: kept where it has one, else the type's first extension replaces or is added. */
        public String fixFileExtension(String fileName) {
            if (this == fromFileName(fileName)) {
                return fileName;
            }
            int dot = fileName.lastIndexOf('.');
            return (dot < 0 ? fileName : fileName.substring(0, dot)) + "." + extensions[0];
        }

        /** Null where the extension is not an image type. */
        public static ImgContentType fromFileName(String fileName) {
            int dot = fileName.lastIndexOf('.');
            String ext = dot < 0 ? "" : fileName.substring(dot + 1).toLowerCase();
            for (ImgContentType t : values()) {
                for (String e : t.extensions) {
                    if (e.equals(ext)) {
                        return t;
                    }
                }
            }
            return null;
        }
    }

    /** Whether the element is a heading, h1 to h6. */
    public static boolean isHeading(org.w3c.dom.Element element) {
        return element.getTagName().toLowerCase().matches("h[1-6]");
    }
}
