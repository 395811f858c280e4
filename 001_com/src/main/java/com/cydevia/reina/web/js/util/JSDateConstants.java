package com.cydevia.reina.web.js.util;

/**
 * Calendar constants for client date handling.
 */
public final class JSDateConstants {

    /**
     * Days of each month, January first, in a common year.
     */
    public static final int[] MONTH_LENGTH = {31, 28, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Days of each month, January first, in a leap year.
     */
    public static final int[] LEAP_MONTH_LENGTH = {31, 29, 31, 30, 31, 30, 31, 31, 30, 31, 30, 31};

    /**
     * Holds constants only. In both arrays index 1 is February, the only entry that differs.
     */
    private JSDateConstants() {
    }
}
