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
