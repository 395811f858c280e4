package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;

import org.jetbrains.annotations.NotNull;

/**
 * Day a weekly time axis starts on; its base date is the ISO day number (Monday 1 to Sunday 7).
 */
public enum DayOfWeek {
    MONDAY(1, "calendar.day.monday"),
    TUESDAY(2, "calendar.day.tuesday"),
    WEDNESDAY(3, "calendar.day.wednesday"),
    THURSDAY(4, "calendar.day.thursday"),
    FRIDAY(5, "calendar.day.friday"),
    SATURDAY(6, "calendar.day.saturday"),
    SUNDAY(7, "calendar.day.sunday");

    /**
     * Uses the same 1 to 7 numbering that PointsProviderImpl.isoDayOfWeek returns for comparison.
     */
    private final int baseDate;
    @NotNull
    private final String labelKey;

    DayOfWeek(int baseDate, @NotNull String labelKey) {
        this.baseDate = baseDate;
        this.labelKey = labelKey;
    }

    public int getBaseDate() {
        return baseDate;
    }

    /**
     * The day for a base date; values outside 1 to 7 give Monday.
     */
    @NotNull
    public static DayOfWeek getDayOfWeek(int baseDate) {
        for (DayOfWeek day : values()) {
            if (day.baseDate == baseDate) {
                return day;
            }
        }
        // Unknown numbers never fail; they fall back to Monday.
        return MONDAY;
    }

    /**
     * Combo item whose id is the constant's name.
     */
    @NotNull
    public SharedItemImplWithId<?> createItem(@NotNull UiContext context) {
        // The label is localized on every call, using the context's localization.
        return new SharedItemImplWithId<>(name(), context.localization().getString(labelKey));
    }
}
