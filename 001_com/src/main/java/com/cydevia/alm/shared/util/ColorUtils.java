package com.cydevia.alm.shared.util;

import org.jetbrains.annotations.NotNull;

/**
 * Colour conversions usable on client and server.
 */
public final class ColorUtils {

    /**
     * Colour with red, green and blue from 0 to 255 and opacity from 0 to 1.
     */
    public static final class RGBA {
        public final int r;
        public final int g;
        public final int b;
        public final float a;

        public RGBA(int r, int g, int b, float a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
        }

        /**
         * The CSS form, e.g. "rgba(255,0,0,0.5)".
         */
        @NotNull
        public String toCSS() {
            // The opacity is printed with Java's float formatting, so 0.5f gives "0.5" and 1f
            // gives "1.0".
            return "rgba(" + r + "," + g + "," + b + "," + a + ")";
        }
    }

    private ColorUtils() {
    }

    /**
     * Reads "#rrggbb" or "#rgb" (the '#' may be left out) with the given opacity.
     */
    @NotNull
    public static RGBA hex2RGBA(@NotNull String hex, float opacity) {
        String digits = hex.trim();
        if (digits.startsWith("#")) {
            digits = digits.substring(1);
        }
        if (digits.length() == 3) {
            // In the short form each digit is doubled, so "#abc" becomes "aabbcc".
            digits = "" + digits.charAt(0) + digits.charAt(0) + digits.charAt(1) + digits.charAt(1) + digits.charAt(2) + digits.charAt(2);
        }
        // This check runs after the expansion. Any length other than 3 or 6 is rejected, and
        // parseInt throws NumberFormatException for pairs it cannot read.
        if (digits.length() != 6) {
            throw new IllegalArgumentException("Not a hex colour: " + hex);
        }
        // The opacity is passed through without any range check.
        return new RGBA(Integer.parseInt(digits.substring(0, 2), 16), Integer.parseInt(digits.substring(2, 4), 16),
                Integer.parseInt(digits.substring(4, 6), 16), opacity);
    }
}
