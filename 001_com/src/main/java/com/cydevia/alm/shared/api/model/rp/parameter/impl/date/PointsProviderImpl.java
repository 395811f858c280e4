package com.cydevia.alm.shared.api.model.rp.parameter.impl.date;

import com.cydevia.alm.shared.api.model.revision.Revision;
import com.cydevia.alm.shared.api.model.rp.parameter.ScaleType;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisInterval;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisPoint;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.reina.web.js.util.JSDate;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * The points of a time axis: the days from the axis' start to its end picked by the scale (every
 * day; every week on the base day of the week, 1 = Monday; every month on the base day of the
 * month, or its last day when the month is shorter), each paired with the revision current at the
 * end of that day. Days before the first revision have no point.
 */
class PointsProviderImpl {

    @NotNull
    private final TimeAxisParameterImpl parameter;

    PointsProviderImpl(@NotNull TimeAxisParameterImpl parameter) {
        this.parameter = parameter;
    }

    @NotNull
    ImmutableStrictList<TimeAxisPoint> getPoints(@NotNull InternalReadOnlyTransaction transaction) {
        // Points are computed afresh from the transaction on every call.
        return new ImmutableStrictList<TimeAxisPoint>(points(transaction));
    }

    /**
     * The spans between neighbouring points.
     */
    @NotNull
    ImmutableStrictList<TimeAxisInterval> getIntervals(@NotNull InternalReadOnlyTransaction transaction) {
        List<TimeAxisPoint> points = points(transaction);
        List<TimeAxisInterval> intervals = new ArrayList<TimeAxisInterval>();
        // n points give n-1 intervals; fewer than two points give none.
        for (int i = 1; i < points.size(); i++) {
            intervals.add(new TimeAxisIntervalImpl(points.get(i - 1), points.get(i)));
        }
        return new ImmutableStrictList<TimeAxisInterval>(intervals);
    }

    @NotNull
    private List<TimeAxisPoint> points(@NotNull InternalReadOnlyTransaction transaction) {
        List<TimeAxisPoint> result = new ArrayList<TimeAxisPoint>();
        ScaleType scale = parameter.scale.scaleType;
        int baseDate = parameter.scale.baseDate;
        // Both ends are cut to midnight, so the loop includes the end day itself.
        Calendar day = startOfDay(parameter.from.value());
        Date end = startOfDay(parameter.to.value()).getTime();
        moveToFirst(day, scale, baseDate);
        // Inclusive: a point that falls on the end day is kept.
        while (!day.getTime().after(end)) {
            Calendar endOfDay = (Calendar) day.clone();
            endOfDay.add(Calendar.DATE, 1);
            // Midnight of the next day minus 1 ms, that is 23:59:59.999, so the revision reflects
            // the whole day.
            endOfDay.add(Calendar.MILLISECOND, -1);
            Revision revision = transaction.revisions().getRevision(new JSDate(endOfDay.getTime()));
            // Unresolvable revisions, such as days before the first revision, give no point.
            if (!revision.isUnresolvable()) {
                result.add(new Point(day.getTime(), revision.fields().id().get()));
            }
            moveToNext(day, scale, baseDate);
        }
        return result;
    }

    @NotNull
    private static Calendar startOfDay(@NotNull Date date) {
        // Uses the default time zone, so day boundaries follow it.
        Calendar result = Calendar.getInstance();
        result.setTime(date);
        result.set(Calendar.HOUR_OF_DAY, 0);
        result.set(Calendar.MINUTE, 0);
        result.set(Calendar.SECOND, 0);
        result.set(Calendar.MILLISECOND, 0);
        return result;
    }

    private static void moveToFirst(@NotNull Calendar day, @NotNull ScaleType scale, int baseDate) {
        switch (scale) {
        case week:
            // Advances at most six days to reach the base weekday.
            while (isoDayOfWeek(day) != baseDate) {
                day.add(Calendar.DATE, 1);
            }
            break;
        case month:
            // The base day is clamped to the month's length, so base 31 in February gives the 28th
            // or 29th.
            int wanted = Math.min(baseDate, day.getActualMaximum(Calendar.DAY_OF_MONTH));
            // Already past it this month, so the next month is taken: from the 20th with base 15
            // this gives the 15th of the next month.
            if (day.get(Calendar.DAY_OF_MONTH) > wanted) {
                setMonthDay(day, 1, baseDate);
            } else {
                day.set(Calendar.DAY_OF_MONTH, wanted);
            }
            break;
        default:
            break;
        }
    }

    private static void moveToNext(@NotNull Calendar day, @NotNull ScaleType scale, int baseDate) {
        switch (scale) {
        case week:
            day.add(Calendar.DATE, 7);
            break;
        case month:
            // Computed from baseDate, not from the current day, so a clamp does not carry over:
            // base 31 goes Jan 31, Feb 28, Mar 31.
            setMonthDay(day, 1, baseDate);
            break;
        default:
            day.add(Calendar.DATE, 1);
            break;
        }
    }

    /**
     * Moves by the given number of months to the base day, or the month's last day when shorter.
     */
    private static void setMonthDay(@NotNull Calendar day, int months, int baseDate) {
        // Day 1 first, so the add lands in the target month whatever the current day is.
        day.set(Calendar.DAY_OF_MONTH, 1);
        day.add(Calendar.MONTH, months);
        day.set(Calendar.DAY_OF_MONTH, Math.min(baseDate, day.getActualMaximum(Calendar.DAY_OF_MONTH)));
    }

    /**
     * 1 = Monday … 7 = Sunday.
     */
    private static int isoDayOfWeek(@NotNull Calendar day) {
        // Calendar counts Sunday 1 to Saturday 7: Sunday gives (1+5)%7+1 = 7 and Monday gives
        // (2+5)%7+1 = 1.
        return (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1;
    }

    /**
     * The day of a point, paired with the id of the revision current at the end of that day.
     */
    private static final class Point implements TimeAxisPoint {

        @NotNull
        private final Date date;

        @NotNull
        private final String revision;

        Point(@NotNull Date date, @NotNull String revision) {
            this.date = date;
            this.revision = revision;
        }

        @Override
        @NotNull
        public Date date() {
            return date;
        }

        @Override
        @NotNull
        public String revision() {
            return revision;
        }
    }
}
