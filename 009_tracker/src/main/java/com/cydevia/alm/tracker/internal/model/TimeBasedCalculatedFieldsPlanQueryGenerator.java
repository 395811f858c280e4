/*
 * Builds the SQL fragments for time-based plan statistics by appending to the shared intermediate
 * query builder it inherits. For a project and type, it keeps the calculated-field configurations
 * whose ids are time-based fields and has a TimeBasedCalculatedFieldsQueryBuilder produce their
 * select. Work items without a configuration get a plain select of the time-based columns,
 * filtered to a set of URIs. Each fragment after the first is joined to the earlier ones with
 * UNION ALL.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig.CalculatedFieldConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class TimeBasedCalculatedFieldsPlanQueryGenerator extends CalculatedFieldsPlanQueryGenerator {

    public TimeBasedCalculatedFieldsPlanQueryGenerator(
            @NotNull PlanStatisticsCalculator statisticsCalculator,
            @NotNull WithCalculatedFieldConfigurationQueryBuilder intermediateQuery) {
        super(statisticsCalculator, intermediateQuery);
    }

    @Override
    protected void buildWithConfiguration(@NotNull String project, @NotNull String typeId, @NotNull Map<String, String> specificTypeMapping) {
        final Map<String, CalculatedFieldConfig> configurations = statisticsCalculator.getCalculatedFieldsConfigurations(project, typeId);
        List<CalculatedFieldConfig> tbConfigurations = new ArrayList<>();
        // Walks timeBasedFields in insertion order (timeSpent, remainingEstimate, initialEstimate,
        // resolution); fields without a configuration are skipped, so the list can be empty.
        for (String field : TimeBasedPlanDbStatisticsCalculator.timeBasedFields.keySet()) {
            if (configurations.get(field) != null) {
                tbConfigurations.add(configurations.get(field));
            }
        }
        buildWithConfigurations(tbConfigurations, project, specificTypeMapping);
    }

    private void buildWithConfigurations(@NotNull List<CalculatedFieldConfig> configurations, @NotNull String projectId,
            @NotNull Map<String, String> specificTypeMapping) {
        // Only the first fragment stands alone; each later one is joined by UNION ALL so that all
        // fragments form one result set.
        if (!intermediateQuery.isEmpty()) {
            intermediateQuery.unionAll();
        }
        CalculatedFieldsProjectDetails details = new CalculatedFieldsProjectDetails(
                statisticsCalculator.getParentRoles(projectId),
                statisticsCalculator.getCustomFieldIds(projectId)
        );
        // The specific type mapping is passed on as the builder's pks-to-URIs map.
        String cfQuery = new TimeBasedCalculatedFieldsQueryBuilder(configurations, details, specificTypeMapping).build();
        intermediateQuery.append(cfQuery);
    }

    @Override
    protected void buildAllWithoutConfiguration(@NotNull Set<String> pks) {
        // An empty key set appends nothing at all, so no union and no select with an empty URI
        // filter are emitted.
        if (!pks.isEmpty()) {
            if (!intermediateQuery.isEmpty()) {
                intermediateQuery.unionAll();
            }
            intermediateQuery.select();

            // The countdown puts separators between fields but not after the last: with four
            // fields, the separator follows the first three.
            int size = TimeBasedPlanDbStatisticsCalculator.timeBasedFields.size();
            for (String field : TimeBasedPlanDbStatisticsCalculator.timeBasedFields.keySet()) {
                intermediateQuery.field(field, TimeBasedPlanDbStatisticsCalculator.timeBasedFields.get(field));
                if (--size > 0) {
                    intermediateQuery.fieldSeparator();
                }
            }

            intermediateQuery.fromCydeviaWorkitem();
            intermediateQuery.inSetOfUris(pks);
        }
    }

    /**
     * Left empty, so this generator adds nothing when asked to build for all keys.
     */
    @Override
    protected void buildAll(@NotNull Set<String> pks) {
    }
}
