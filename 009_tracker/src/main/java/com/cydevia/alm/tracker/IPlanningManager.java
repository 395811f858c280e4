package com.cydevia.alm.tracker;

import com.cydevia.alm.tracker.calendar.IWorkingCalendar;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.platform.jobs.IJob;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Service for plans, working calendars and users' percentual project assignments.
 */
public interface IPlanningManager {

    /**
     * Id of the default working calendar.
     */
    public static final String DEFAULT_CALENDAR_ID = "1";

    @Deprecated
    public static final String UPDATEPLAN_CALC_ID = "updateplan";

    /**
     * @return Default working calendar (can be {@code null}).
     */
    public IWorkingCalendar getDefaultWorkingCalendar();

    /**
     * Return a user's calendar.
     *
     * @param id the user's ID
     * @param createCalendarIfRequired controls whether a new calendar should be created if none exists
     */
    IWorkingCalendar getWorkingCalendarForUser(String id, boolean createCalendarIfRequired);

    /**
     * Stores the calendar for the given user; any failure is passed on as a checked Exception.
     */
    public void saveWorkingCalendar(String userId, IWorkingCalendar calendar) throws Exception;

    /**
     * Length of a working day in milliseconds, used to convert between time spans and days.
     */
    public long getOneDayLength();

    /**
     * 60 * 60 * 1000 = 3,600,000 ms. The long suffix keeps arithmetic on this constant in long
     * rather than int.
     */
    public static final long ONE_HOUR_MILLIS = 60 * 60 * 1000l;

    /**
     * Starts recalculation of all work item of all Plans.
     */
    public void startUpdate();

    /**
     * Returns {@code true} if work items update of all Plans is running in current thread or {@code false} otherwise.
     */
    public boolean isUpdateRunning();

    /**
     * Returns job representing running task of work items update of all Plans running in current thread.
     */
    public IJob getCurrentUpdateJob();

    /**
     * Returns project assignment in percents, {@code null} if assignment isn't specified. When project assignment isn't provided default 100%
     * value is assumed.
     *
     * @param userId
     * @param projectId
     */
    public Integer getPercentualProjectAssignment(String userId, String projectId);

    /**
     * Set project assignment in percents. Use {@code null} for default 100% value assignment.
     * 
     * @param userId
     * @param projectId
     * @param percentualAssignment
     */
    public void setPercentualProjectAssignment(String userId, String projectId, Integer percentualAssignment);

    /**
     * Returns user assignments to projects in percents.
     *
     * @param userId
     * @return Map mapping IDs of projects to assignments in percents.
     */
    public Map getPercentualProjectAssignments(String userId);

    /**
     * Saves user assignments to projects in percents.
     *
     * @param userId
     * @param assignments of type Map&lt;String, Integer&gt; mapping IDs of projects to assignments in percents. If assignment isn't specified
     *            for certain project value should be {@code null}.
     */
    public void savePercentualProjectAssignments(String userId, Map assignments);

    /**
     * Returns details of Plan with given {@code id} in specified {@code project} for the {@code historyId}.
     * 
     * @param id Plan ID.
     * @param project {@code projectId} where the Plan should be found.
     * @param historyId historyId in which queried object was saved, can be passed a revision.
     * @return Plan with given {@code id} in specified {@code project}
     */
    @NotNull
    public IPlan getPlan(@NotNull String id, @NotNull String project, @Nullable String historyId);

    /**
     * Searches Plans.
     * 
     * @param query The Planning query (example: "Feature1").
     * @param sort The Planning sort expression (example: "planStart DESC").
     * @param limit The limit on the number of results returned (or zero in case no limit should be applied).
     * @return the list of results
     */
    public @NotNull List<IPlan> searchPlans(@Nullable String query, @Nullable String sort, int limit);

    /**
     * Creates new Plan with given {@code name} in specified {@code project}
     * 
     * @param project ID of the project
     * @param name
     * @return New Plan.
     */
    @NotNull
    public IPlan createPlan(@NotNull String project, @NotNull String name);

    /**
     * Enables easy planning in the given project.
     * 
     * @param scope ID of project
     */
    @NotNull
    public List<String> enableEasyPlanningInProject(@NotNull String scope);

    /**
     * Same as {@link #searchPlans(String, String, int)} but searches for template items.
     * 
     * @see #searchPlans(String, String, int)
     */
    @NotNull
    public List<IPlan> searchPlanTemplates(@Nullable String query, @Nullable String sort, int limit);

}
