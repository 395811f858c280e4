package com.cydevia.alm.ui.server.wiki.plan.burn;

import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.plan.PlanStatistics;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.rp.parameter.ScaleType;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.RunnableWithResult;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.service.repository.IRepositoryService;

import java.util.Calendar;
import java.util.Date;
import java.util.SortedMap;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The statistics of a plan at the dates of a burn chart: from the day work started (the start
 * date where the plan was not started yet) to the due date, one date per scale step, plus the
 * first and the last day. Dates up to today get the statistics the plan had at the end of that
 * day (today's are the current ones); later dates get the current statistics, from which only
 * the ideal progress is drawn.
 */
public final class PlanStatisticsCollector {

    /**
     * Dates up to and including today, each keyed by its day at midnight; the TreeMap keeps them
     * in date order.
     */
    @NotNull
    private final SortedMap<Date, PlanStatistics> past = new TreeMap<Date, PlanStatistics>();
    /**
     * Dates after today; stays empty once the due date has passed.
     */
    @NotNull
    private final SortedMap<Date, PlanStatistics> future = new TreeMap<Date, PlanStatistics>();

    /**
     * @param baseDate the day of the week (1 = Monday) or of the month the steps fall on; the day
     *            scale steps every day
     */
    public PlanStatisticsCollector(@NotNull ReadOnlyTransaction transaction, @NotNull InternalPlan plan, @NotNull ScaleType scale, int baseDate) {
        IPlan oldPlan = plan.getOldApi();
        DateOnly startDate = oldPlan.getStartDate();
        DateOnly dueDate = oldPlan.getDueDate();
        // Without both dates there is no range, so both maps stay empty.
        if (startDate == null || dueDate == null) {
            return;
        }
        // The actual start day takes the place of the planned start date once the plan has
        // started.
        Date startedOn = oldPlan.getStartedOn();
        Calendar start = dateOnly(startedOn != null ? startedOn : startDate.getDate());
        Calendar due = dateOnly(dueDate.getDate());
        // Today at midnight, so the comparisons below ignore the time of day.
        Calendar today = dateOnly(new Date());

        // A clone, so start keeps its value for the equality test in the loop.
        Calendar day = (Calendar) start.clone();
        // Includes the due day. When start lies after due the loop never runs and both maps stay
        // empty.
        while (!day.after(due)) {
            // The first and last days are always included, even off a step: a weekly scale
            // stepping on Monday still gets a Wednesday start.
            if (day.equals(start) || day.equals(due) || isStep(day, scale, baseDate)) {
                Date date = day.getTime();
                if (day.before(today)) {
                    past.put(date, statisticsAtEndOf(transaction, plan, day));
                } else if (day.equals(today)) {
                    // The day is not over yet, so today uses the current statistics rather than a
                    // repository state.
                    past.put(date, plan.statistics());
                } else {
                    future.put(date, plan.statistics());
                }
            }
            // Adding a calendar day rather than 24 hours keeps every date at midnight across
            // daylight saving changes.
            day.add(Calendar.DAY_OF_MONTH, 1);
        }
    }

    /**
     * The day the date falls on (time of day cleared).
     */
    @NotNull
    public static Calendar dateOnly(@NotNull Date date) {
        // Uses the default time zone, so the day boundaries are those of that zone.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    /**
     * Statistics of the dates up to today, in date order.
     */
    @NotNull
    public SortedMap<Date, PlanStatistics> statisticsFromPast() {
        // The map itself, not a copy.
        return past;
    }

    /**
     * Statistics of the dates after today, in date order.
     */
    @NotNull
    public SortedMap<Date, PlanStatistics> statisticsFromFuture() {
        return future;
    }

    private static boolean isStep(@NotNull Calendar day, @NotNull ScaleType scale, int baseDate) {
        switch (scale) {
        case week:
            // Calendar counts Sunday as 1; the base date counts Monday as 1.
            return (day.get(Calendar.DAY_OF_WEEK) + 5) % 7 + 1 == baseDate;
        case month:
            // A base date past the end of a shorter month falls on its last day.
            return day.get(Calendar.DAY_OF_MONTH) == Math.min(baseDate, day.getActualMaximum(Calendar.DAY_OF_MONTH));
        default:
            // The day scale, and any other scale, steps every day.
            return true;
        }
    }

    /**
     * The statistics of the plan in the repository state at the end of the day; the current ones
     * where the plan did not exist then.
     */
    @NotNull
    private static PlanStatistics statisticsAtEndOf(@NotNull final ReadOnlyTransaction transaction, @NotNull final InternalPlan plan, @NotNull Calendar day) {
        // The last millisecond of the day (23:59:59.999 for a day at midnight), so the state
        // includes all of that day's changes.
        Calendar end = (Calendar) day.clone();
        end.add(Calendar.DAY_OF_MONTH, 1);
        end.add(Calendar.MILLISECOND, -1);
        IRepositoryService repositoryService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
        String revision = repositoryService.getReadOnlyConnection("default").getRepositoryState(end.getTime());
        // Reads the plan as it was in that revision.
        PlanStatistics statistics = transaction.utils().executeInBaseline(revision, new RunnableWithResult<PlanStatistics>() {
            @Override
            @Nullable
            public PlanStatistics run() {
                Plan planInBaseline = plan.getReference().get(transaction);
                // Unresolvable means the plan did not exist in that revision.
                return planInBaseline.isUnresolvable() ? null : planInBaseline.statistics();
            }
        });
        return statistics != null ? statistics : plan.statistics();
    }
}
