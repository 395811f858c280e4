// Stand-in for the host's RGB color value.
package com.cydevia.core.util.graphics;

public final class Color {

    private final int r;
    private final int g;
    private final int b;

    private Color(int r, int g, int b) {
        this.r = clamp(r);
        this.g = clamp(g);
        this.b = clamp(b);
    }

    public static Color getColor(int r, int g, int b) {
        return new Color(r, g, b);
    }

    private static int clamp(int v) {
        return Math.max(0, Math.min(255, v));
    }

    public int getR() {
        return r;
    }

    public int getG() {
        return g;
    }

    public int getB() {
        return b;
    }

    /** The lightness (0-255) of the color: the mean of its largest and smallest component. */
    public int getL() {
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return (max + min) / 2;
    }

    /** Every component times the factor (kept within 0-255). */
    public Color multiply(double factor) {
        return new Color((int) Math.round(r * factor), (int) Math.round(g * factor), (int) Math.round(b * factor));
    }

    /** "#rrggbb" in lower case. */
    public String toHexString() {
        return String.format("#%02x%02x%02x", r, g, b);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Color && ((Color) o).r == r && ((Color) o).g == g && ((Color) o).b == b;
    }

    @Override
    public int hashCode() {
        return (r << 16) | (g << 8) | b;
    }

    @Override
    public String toString() {
        return toHexString();
    }
}
