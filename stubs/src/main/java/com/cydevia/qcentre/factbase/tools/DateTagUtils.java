// Stand-in for the host's helpers for date tags of fact bases (a fact base computed on a day is tagged yyyyMMdd).
package com.cydevia.qcentre.factbase.tools;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public final class DateTagUtils {

    private DateTagUtils() {
    }

    /** The tags of the last days up to today, the oldest first. */
    public static String[] prevDaysTags(int days) {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");
        String[] tags = new String[Math.max(days, 0)];
        Calendar day = Calendar.getInstance();
        for (int i = tags.length - 1; i >= 0; i--) {
            tags[i] = format.format(day.getTime());
            day.add(Calendar.DAY_OF_MONTH, -1);
        }
        return tags;
    }
}
