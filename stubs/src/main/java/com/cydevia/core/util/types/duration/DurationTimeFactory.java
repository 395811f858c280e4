// Stand-in for the host's duration parsers: work durations and the time accuracy of planning.
package com.cydevia.core.util.types.duration;

public final class DurationTimeFactory {

    /** Parses duration texts into durations. */
    public interface IDurationParser {
        DurationTime parseDuration(String text);
    }

    private static final IDurationParser PARSER = DurationTime::fromString;

    private DurationTimeFactory() {
    }

    public static IDurationParser durationTime() {
        return PARSER;
    }

    public static IDurationParser timeAccuracy() {
        return PARSER;
    }

    public static DurationTime durationTime(int days, int hours) {
        return new DurationTime(days, hours, 0);
    }

    /** The units of estimates, the largest first: days and hours. */
    public static final String[] ESTIMATE_UNITS = { "d", "h" };
}
