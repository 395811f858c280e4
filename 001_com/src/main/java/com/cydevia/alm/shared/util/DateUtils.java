package com.cydevia.alm.shared.util;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

/**
 * Date helpers usable on client and server.
 */
public final class DateUtils {

    private DateUtils() {
    }

    /**
     * The current time in milliseconds since 1970, as text; each call gives a new value as time
     * passes.
     */
    @NotNull
    public static String currentTimestamp() {
        // Two calls within the same millisecond return the same text.
        return String.valueOf(new Date().getTime());
    }
}
