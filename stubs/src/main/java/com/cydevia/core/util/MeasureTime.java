// Stand-in for the host's stopwatch: started when made, prints the time passed.
package com.cydevia.core.util;

public class MeasureTime {

    private final long start = System.currentTimeMillis();

    @Override
    public String toString() {
        return (System.currentTimeMillis() - start) + " ms";
    }

    /** Milliseconds since the stopwatch was made. */
    public long getElapsedTime() {
        return System.currentTimeMillis() - start;
    }

    /** The seconds in the milliseconds, e.g. "1.25". */
    public static String getNumSeconds(long millis) {
        return String.format(java.util.Locale.ENGLISH, "%.2f", millis / 1000.0);
    }

    /** The seconds since the stopwatch was made, e.g. "1.25 s". */
    public String getSecondsString() {
        return getNumSeconds(getElapsedTime()) + " s";
    }
}
