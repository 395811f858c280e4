/*
 * Three time-axis scales. Each gives a localized label, a check of which baseDate values fit it,
 * and a default baseDate. day accepts only 1, week accepts 1 to 7, and month accepts 1 to 31. The
 * month default is 31 and the others use 1.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.utils.SharedLocalization;

import org.jetbrains.annotations.NotNull;

public enum ScaleType {
    day {
        @Override
        public @NotNull String getLabel(@NotNull SharedLocalization localization) {
            return localization.getString("calendar.day");
        }
        @Override
        public boolean isCompatible(@NotNull Integer baseDate) {
            // Unboxes baseDate, so a null Integer throws NullPointerException here and in the
            // other overrides.
            return baseDate == 1;
        }
    },
    week {
        @Override
        public @NotNull String getLabel(@NotNull SharedLocalization localization) {
            return localization.getString("calendar.week");
        }
        @Override
        public boolean isCompatible(@NotNull Integer baseDate) {
            return baseDate >= 1 && baseDate <= 7;
        }
    },
    month {
        @Override
        public @NotNull String getLabel(@NotNull SharedLocalization localization) {
            return localization.getString("calendar.month");
        }
        @Override
        public boolean isCompatible(@NotNull Integer baseDate) {
            // Example: 31 passes while 0 and 32 fail, so the month default of 31 is itself
            // compatible.
            return baseDate >= 1 && baseDate <= 31;
        }
        @Override
        public int getDefault() {
            return 31;
        }
    };

    public abstract @NotNull String getLabel(@NotNull SharedLocalization localization);

    public abstract boolean isCompatible(@NotNull Integer baseDate);

    /**
     * Only month overrides this; for day and week the value 1 passes their isCompatible check.
     */
    public int getDefault() {
        return 1;
    }
}
