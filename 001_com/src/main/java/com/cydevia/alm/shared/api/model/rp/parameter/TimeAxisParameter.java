/*
 * A time axis exposed as a list of points and a list of intervals. Setter and Builder set each end
 * either relative, as an offset in days, or absolute, as a Date. They also pick a scale and a
 * baseDate offset.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public interface TimeAxisParameter extends RichPageParameter {

    @NotNull ImmutableStrictList<TimeAxisPoint> points();

    @NotNull ImmutableStrictList<TimeAxisInterval> intervals();

    @NotNull Setter set();

    interface Setter {
        @NotNull Setter fromRelative(int offsetDays);

        @NotNull Setter fromAbsolute(@NotNull Date absolute);

        @NotNull Setter toRelative(int offsetDays);

        @NotNull Setter toAbsolute(@NotNull Date absolute);

        /**
         * These three methods match the three ScaleType constants, and scale(ScaleType) accepts
         * any of them.
         */
        @NotNull Setter scaleDay();

        @NotNull Setter scaleWeek();

        @NotNull Setter scaleMonth();

        @NotNull Setter scale(@NotNull ScaleType scale);

        /**
         * ScaleType.isCompatible gives the fitting range per scale: only 1 for day, 1 to 7 for
         * week, and 1 to 31 for month.
         */
        @NotNull Setter baseDate(int baseDateOffset);
    }

    /**
     * Each override only narrows the return type to Builder so chained calls keep access to
     * build().
     */
    interface Builder extends Setter, RichPageParameter.Builder<TimeAxisParameter, Builder> {

        @Override
        @NotNull Builder fromRelative(int offsetDays);

        @Override
        @NotNull Builder fromAbsolute(@NotNull Date absolute);

        @Override
        @NotNull Builder toRelative(int offsetDays);

        @Override
        @NotNull Builder toAbsolute(@NotNull Date absolute);

        @Override
        @NotNull Builder scaleDay();

        @Override
        @NotNull Builder scaleWeek();

        @Override
        @NotNull Builder scaleMonth();

        @Override
        @NotNull Builder scale(@NotNull ScaleType scale);

        @Override
        @NotNull Builder baseDate(int baseDateOffset);

        
    }
}
