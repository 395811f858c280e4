// Stand-in for the host's parser of HTML color values.
package com.cydevia.core.util.xml;

import com.cydevia.core.util.graphics.Color;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLColorParser {

    private static final Pattern RGB = Pattern.compile("rgba?\\(\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*,\\s*(\\d{1,3})\\s*(,\\s*[0-9.]+\\s*)?\\)");

    /** Reads "#rgb", "#rrggbb" or "rgb(r, g, b)"; anything else (and null) gives null. */
    public static Color parse(String value) {
        if (value == null) {
            return null;
        }
        String s = value.trim().toLowerCase();
        if (s.startsWith("#")) {
            String hex = s.substring(1);
            if (hex.length() == 3) {
                hex = "" + hex.charAt(0) + hex.charAt(0) + hex.charAt(1) + hex.charAt(1) + hex.charAt(2) + hex.charAt(2);
            }
            if (hex.length() != 6 || !hex.matches("[0-9a-f]{6}")) {
                return null;
            }
            int rgb = Integer.parseInt(hex, 16);
            return Color.getColor((rgb >> 16) & 0xff, (rgb >> 8) & 0xff, rgb & 0xff);
        }
        Matcher m = RGB.matcher(s);
        if (m.matches()) {
            int r = Integer.parseInt(m.group(1));
            int g = Integer.parseInt(m.group(2));
            int b = Integer.parseInt(m.group(3));
            if (r > 255 || g > 255 || b > 255) {
                return null;
            }
            return Color.getColor(r, g, b);
        }
        return null;
    }
}
