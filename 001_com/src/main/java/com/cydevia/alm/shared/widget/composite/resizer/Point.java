package com.cydevia.alm.shared.widget.composite.resizer;

/**
 * Point in pixels, e.g. an offset between an element and the resizer grid.
 */
public class Point {
    /**
     * Public and mutable. The no-argument constructor leaves the point at (0, 0).
     */
    public int x;
    public int y;

    public Point() {
    }

    public Point(int x, int y) {
        this.x = x;
        this.y = y;
    }

    @Override
    public String toString() {
        // For x = 3 and y = -2 this gives "Point(3, -2)".
        return "Point(" + x + ", " + y + ")";
    }
}
