// Stand-in for the host's document helpers: durations written as days and hours ("1d 4h").
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.types.duration.DurationTime;

import java.util.Locale;

public final class DocumentsImplUtils {

    private DocumentsImplUtils() {
    }

    /** The duration as whole days and hours of a day of dayHours hours, e.g. 12h with 8-hour days: "1d 4h"; null gives the default text (or null). */
    public static String convertDuration(DurationTime duration, int dayHours, String defaultText) {
        if (duration == null) {
            return defaultText;
        }
        double hours = duration.getLength(dayHours * 3600000L) / 3600000.0;
        long days = (long) (hours / dayHours);
        double rest = hours - days * dayHours;
        StringBuilder sb = new StringBuilder();
        if (days > 0) {
            sb.append(days).append('d');
        }
        if (rest > 0 || days == 0) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(rest == Math.rint(rest) ? String.valueOf((long) rest) : String.format(Locale.ENGLISH, "%.2f", rest)).append('h');
        }
        return sb.toString();
    }
}
