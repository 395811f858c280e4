// Stand-in for the host's colour helper for value ranges (bars, charts): positions in a range go from green to red.
package com.cydevia.core.util;

import java.awt.Color;

public final class RangeColorer {

    private static final RangeColorer INSTANCE = new RangeColorer();

    private RangeColorer() {
    }

    public static RangeColorer getInstance() {
        return INSTANCE;
    }

    /** "#rrggbb" of position i in 0..max: 0 is green, max is red, the others lie between. */
    public String getRangeColor(int i, int max) {
        float share = max <= 0 ? 0f : Math.max(0, Math.min(i, max)) / (float) max;
        return toHex(Color.getHSBColor((1f - share) / 3f, 0.6f, 0.85f));
    }

    /** The colour of the good part of a bar. */
    public String getPositiveColor() {
        return getRangeColor(0, 1);
    }

    /** The colour of the bad part of a bar. */
    public String getNegativeColor() {
        return getRangeColor(1, 1);
    }

    private static String toHex(Color c) {
        return String.format("#%02x%02x%02x", c.getRed(), c.getGreen(), c.getBlue());
    }
}
