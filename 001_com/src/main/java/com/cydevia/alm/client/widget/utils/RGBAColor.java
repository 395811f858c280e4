package com.cydevia.alm.client.widget.utils;

/**
 * Colour with red, green and blue from 0 to 255 and opacity from 0 to 1; also used for
 * differences between colours in animations, so components may be negative.
 */
public class RGBAColor {

    private final int r;
    private final int g;
    private final int b;
    private final float a;

    public RGBAColor(int r, int g, int b, float a) {
        this.r = r;
        this.g = g;
        this.b = b;
        this.a = a;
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

    public float getA() {
        return a;
    }

    /**
     * The CSS form "rgba(r, g, b, a)" with components clamped to their ranges.
     */
    public String toRgb() {
        // Clamping happens only here, so differences with negative or oversized components stay
        // exact in the fields. For example, r -20 is written as 0 and a 1.5 as 1.0.
        return "rgba(" + clamp(r) + ", " + clamp(g) + ", " + clamp(b) + ", " + Math.max(0f, Math.min(1f, a)) + ")";
    }

    private static int clamp(int component) {
        return Math.max(0, Math.min(255, component));
    }

    @Override
    public String toString() {
        return toRgb();
    }
}
