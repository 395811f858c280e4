// Stand-in for the host's HTML length ("120px", "25%", "10em", "1.5in", a bare number = pixels).
package com.cydevia.core.util.xml;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HTMLSize {

    private static final Pattern SIZE = Pattern.compile("\\s*([0-9]*\\.?[0-9]+)\\s*(px|%|em|pt|in|cm|mm)?\\s*", Pattern.CASE_INSENSITIVE);

    private final double value;
    private final String unit;

    private HTMLSize(double value, String unit) {
        this.value = value;
        this.unit = unit;
    }

    /** Null when the text is no length. */
    public static HTMLSize fromString(String text) {
        if (text == null) {
            return null;
        }
        Matcher matcher = SIZE.matcher(text);
        if (!matcher.matches()) {
            return null;
        }
        return new HTMLSize(Double.parseDouble(matcher.group(1)), matcher.group(2) != null ? matcher.group(2).toLowerCase() : "px");
    }

    public static HTMLSize fromPixels(int pixels) {
        return new HTMLSize(pixels, "px");
    }

    /** In pixels (96 per inch, 16 per em); a percentage is taken of the parent. */
    public int getPixels(HTMLSize parent) {
        double pixels;
        if ("%".equals(unit)) {
            pixels = parent != null ? parent.getPixels(null) * value / 100d : 0;
        } else if ("em".equals(unit)) {
            pixels = value * 16;
        } else if ("pt".equals(unit)) {
            pixels = value * 96 / 72;
        } else if ("in".equals(unit)) {
            pixels = value * 96;
        } else if ("cm".equals(unit)) {
            pixels = value * 96 / 2.54;
        } else if ("mm".equals(unit)) {
            pixels = value * 96 / 25.4;
        } else {
            pixels = value;
        }
        return (int) Math.round(pixels);
    }
}
