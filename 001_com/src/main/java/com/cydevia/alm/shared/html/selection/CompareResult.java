/*
 * Turns a comparison int into an enum value; only -1 gives BEFORE, and any other nonzero value
 * gives AFTER.
 */
package com.cydevia.alm.shared.html.selection;

public enum CompareResult {
    BEFORE,
    SAME,
    AFTER;

    public static CompareResult get(int value) {
        switch (value) {
            case -1:
                return BEFORE;

            case 0:
                return SAME;

            default:
                return AFTER;
        }
    }
}
