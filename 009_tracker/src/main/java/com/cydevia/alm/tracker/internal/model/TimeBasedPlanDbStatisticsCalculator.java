/*
 * Computes time-based statistics for a plan: done time, remaining work, and counts of resolved and
 * unresolved work items. The result is computed once in a field initializer, which runs after the
 * superclass constructor; it uses a time-based query generator, a row-reading DB worker and the
 * planning fields, and result() returns that stored value. The static timeBasedFields map of field
 * ids to SQL column aliases is shared with the calculated-field query classes, and its order sets
 * their column order.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.tracker.model.IPlanStatistics;
import com.cydevia.core.config.Configuration;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.subterra.index.IDb;

import java.sql.ResultSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeBasedPlanDbStatisticsCalculator extends AbstractPlanDbStatisticsCalculator {

    private static final String remainingEstimateColumn = "remainingEstimateValue";
    private static final String initialEstimateColumn = "initialEstimateValue";
    private static final String timeSpentColumn = "timeSpentValue";

    static final String resolution = "resolutionValue";

    /**
     * Insertion order is relied on by the query builders; TimeBasedCalculatedFieldsQueryBuilder
     * copies it and drops "resolution".
     */
    public static final Map<String, String> timeBasedFields = new LinkedHashMap<>();

    @NotNull
    private final IPlanStatistics result = calculateResult(new TimeBasedCalculatedFieldsPlanQueryGenerator(this, new WithCalculatedFieldConfigurationQueryBuilder()),
            createFinalDbWorker(), getPlanningFields());

    static  {
        timeBasedFields.put("timeSpent", timeSpentColumn);
        timeBasedFields.put("remainingEstimate", remainingEstimateColumn);
        timeBasedFields.put("initialEstimate", initialEstimateColumn);
        timeBasedFields.put("resolution", resolution);
    }

    public TimeBasedPlanDbStatisticsCalculator(@NotNull IPlan plan, @Nullable Long revision) {
        super(plan, revision);
    }

    @Override
    @NotNull
    public IPlanStatistics result() {
        return result;
    }

    @NotNull
    private IDb.DbWorker<IPlanStatistics> createFinalDbWorker() {
        return new DbWorkerImpl() {

            @Override
            protected void collectData(@NotNull ResultSet resultSet) throws Exception {
                doneValue = 0f;
                boolean started = plan.wasStarted();
                // A default estimate that is not defined counts as zero.
                float defaultEstimate = isDefaultEstimateDefined()? getDefaultEstimate() : 0f;
                while (resultSet.next()) {
                    float timeSpent = resultSet.getFloat(timeSpentColumn);

                    // Time spent counts as done only once the plan has started.
                    if(started) {
                        doneValue += timeSpent;
                    }

                    float remainingEstimate = resultSet.getFloat(remainingEstimateColumn);

                    if (resultSet.getObject(resolution) == null) {
                        ++unresolved;
                        float initialEstimate = resultSet.getFloat(initialEstimateColumn);
                        if (timeSpent > 0 || remainingEstimate > 0) {
                            todoValue += remainingEstimate;
                        } else if (initialEstimate > 0) {
                            todoValue += initialEstimate;
                        } else {
                            todoValue += defaultEstimate;
                        }
                    } else {
                        ++resolved;
                        // Resolved items add their remaining estimate only when the plan
                        // configuration enables it and the value is positive.
                        if (Configuration.getInstance().plan().calculateResolvedRemainingEstimate() && remainingEstimate > 0) {
                            todoValue += remainingEstimate;
                        }
                    }
                }

                // For a started plan, the time spent recorded on the plan as previous is
                // subtracted from done, after conversion by Plan.transformEstimateValue.
                DurationTime initialTimespent = plan.getPreviousTimeSpent();
                if(plan.wasStarted() && initialTimespent != null) {
                    doneValue -= Plan.transformEstimateValue(initialTimespent);
                }
            }
        };
    }

    private class TBQueryBuilder extends PlanQueryBuilder {

        @NotNull
        protected TBQueryBuilder timeBased() {
            // These aliases must match the column names that collectData reads from the result
            // set.
            query.append("C_TIMESPENT as ").append(timeSpentColumn).append(", ");
            query.append("C_REMAININGESTIMATE as ").append(remainingEstimateColumn).append(", ");
            query.append("C_INITIALESTIMATE as ").append(initialEstimateColumn).append(", ");
            query.append("WORKITEM.C_RESOLUTION  as ").append(resolution).append("\n");
            return this;
        }

    }

    @Override
    @NotNull
    protected String buildQuery() {
        // Selects the four time-based columns for the work items of this plan and its project.
        TBQueryBuilder builder = new TBQueryBuilder();
        builder.select();
        builder.timeBased();
        builder.fromWorkitemByUri().inGivenPlanAndProject(this.plan);
        return builder.toString();
    }

    @NotNull
    @Override
    public Set<String> getPlanningFields() {
        return timeBasedFields.keySet();
    }
}
