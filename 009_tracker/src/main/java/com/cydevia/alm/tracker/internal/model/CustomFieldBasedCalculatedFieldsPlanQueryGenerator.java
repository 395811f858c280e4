/*
 * Generates the SQL behind plan statistics when a plan estimates with a custom field. Rows with
 * customFieldFlag 1 carry a work item's number, read from CF_WORKITEM or computed from a
 * calculated-field configuration. Rows with flag 0 carry each work item's URI and resolution with
 * a value of 0. buildCFQuery produces the whole plain query for the plan. The overridden build
 * methods append pieces to the superclass's shared intermediateQuery and put union all between
 * pieces, while CFQueryBuilder emits the shared column lists and CF_WORKITEM FROM clauses.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class CustomFieldBasedCalculatedFieldsPlanQueryGenerator extends CalculatedFieldsPlanQueryGenerator {

    @NotNull
    private final IPlan plan;
    @NotNull
    private final String customFieldId;

    public CustomFieldBasedCalculatedFieldsPlanQueryGenerator(
            @NotNull PlanStatisticsCalculator statisticsCalculator, @NotNull IPlan plan,
            @NotNull WithCalculatedFieldConfigurationQueryBuilder intermediateQuery) {
        super(statisticsCalculator, intermediateQuery);
        this.plan = plan;
        // The plan's estimation field must be set, and every CF_WORKITEM filter built here
        // compares C_NAME with this id.
        this.customFieldId = ObjectUtils.notNull(plan.getEstimationField());
    }

    @Override
    protected void buildWithConfiguration(@NotNull String project, @NotNull String typeId,
            @NotNull Map<String, String> specificTypeMapping) {
        Map<String, CalculatedFieldsConfig.CalculatedFieldConfig> configurations =
                statisticsCalculator.getCalculatedFieldsConfigurations(project,
                typeId);
        // Only the configuration registered under the estimation field id for this project and
        // type is used, so other calculated fields of the type do not affect the statistics.
        CalculatedFieldsConfig.CalculatedFieldConfig configuration = configurations.get(customFieldId);
        buildWithConfiguration(configuration, project, specificTypeMapping);
    }

    private void buildWithConfiguration(@NotNull CalculatedFieldsConfig.CalculatedFieldConfig configuration,
            @NotNull String projectId, @NotNull Map<String, String> specificTypeMapping) {
        // Pieces for several projects or types build up in one intermediateQuery, so each piece
        // after the first is joined with union all.
        if (!intermediateQuery.isEmpty()) {
            intermediateQuery.unionAll();
        }
        // The project's parent roles and custom field ids let the builder tell which evaluator
        // fields come from CF_WORKITEM and how linked work items are reached.
        CalculatedFieldsProjectDetails details = new CalculatedFieldsProjectDetails(
                statisticsCalculator.getParentRoles(projectId),
                statisticsCalculator.getCustomFieldIds(projectId));
        String cfQuery = new CustomFieldBasedWithCalculatedFieldsQueryBuilder(
                configuration, details, specificTypeMapping).build();
        intermediateQuery.append(cfQuery);
    }

    @Override
    protected void buildAllWithoutConfiguration(@NotNull Set<String> pks) {
        // With no keys nothing is appended, so no condition over an empty set is emitted.
        if (!pks.isEmpty()) {
            if (!intermediateQuery.isEmpty()) {
                intermediateQuery.unionAll();
            }
            // Reads stored values for the given work item keys; the FROM clause ends at
            // FK_WORKITEM so that inSetOfUris completes the condition.
            intermediateQuery.appendBuilder(buildFromCustomFieldTableWithPk());
            intermediateQuery.inSetOfUris(pks);
        }
    }

    @Override
    protected void buildAll(@NotNull Set<String> pks) {
        // The resolution part begins with union all, so it is appended only after some value rows
        // exist; with an empty intermediate query nothing is added for these keys.
        if (!intermediateQuery.isEmpty()) {
            intermediateQuery.appendBuilder(buildResolutionPartQueryCalculatedFields());
            intermediateQuery.inSetOfUris(pks);
        }
    }

    @NotNull
    public String buildCFQuery() {
        // Value rows come first and resolution rows second, because the result collector uses a
        // work item's value only if its flag 1 row was read before its flag 0 row.
        CFQueryBuilder builder = new CFQueryBuilder();
        builder.appendBuilder(buildFromCustomFieldTable());
        builder.inGivenPlanAndProject(plan);
        builder.appendBuilder(buildResolutionPartQuery());
        return builder.toString();
    }

    @NotNull
    public CFQueryBuilder buildFromCustomFieldTable() {
        CFQueryBuilder builder = new CFQueryBuilder();
        builder.select();
        builder.customFields(true);
        builder.fromGivenCustomField();
        return builder;
    }

    @NotNull
    public CFQueryBuilder buildFromCustomFieldTableWithPk() {
        CFQueryBuilder builder = new CFQueryBuilder();
        builder.select();
        builder.customFields(true);
        builder.fromGivenCustomFieldWhereWorkItem();
        return builder;
    }

    @NotNull
    private CFQueryBuilder resolutionRelatedColumns() {
        CFQueryBuilder builder = new CFQueryBuilder();
        builder.union();
        builder.select();
        builder.customFields(false);
        return builder;
    }

    @NotNull
    public CFQueryBuilder buildResolutionPartQuery() {
        CFQueryBuilder builder = resolutionRelatedColumns();
        builder.fromWorkitemByUri().inGivenPlanAndProject(plan);
        return builder;
    }

    @NotNull
    public CFQueryBuilder buildResolutionPartQueryCalculatedFields() {
        CFQueryBuilder builder = resolutionRelatedColumns();
        builder.fromCydeviaWorkitemByPk();
        return builder;
    }


    /**
     * Adds to PlanQueryBuilder the column lists and FROM clauses used above; each method appends
     * to query and returns the builder so calls can be chained.
     */
    protected class CFQueryBuilder extends PlanQueryBuilder {

        @NotNull
        private PlanQueryBuilder union() {
            query.append("\n union all \n");
            return this;
        }

        @NotNull
        private CFQueryBuilder customFields(boolean flag) {
            // The flag literal lets the result collector tell value rows (1) from resolution rows
            // (0).
            char cfflag = flag ? '1' : '0';
            query.append(cfflag).append(" as ")
                    .append(CustomFieldPlanDbStatisticsCalculator.customFieldFlag).append(", ");
            if (flag) {
                query.append("FK_URI_WORKITEM as C_URI, '' as C_RESOLUTION, ");
                // With four value columns, last counts down from 4 and a comma follows only the
                // first three, giving
                // coalesce(C_LONG_VALUE,C_FLOAT_VALUE,C_CURRENCY_VALUE,C_DURATIONTIME_VALUE), so
                // the first non-null typed column becomes groupedValue.
                int last = CustomFieldPlanDbStatisticsCalculator.customFields.size();
                query.append("coalesce(");
                for (String column : CustomFieldPlanDbStatisticsCalculator.customFields) {
                    query.append(column);
                    if ((--last) > 0) {
                        query.append(",");
                    }
                }
                query.append(") as ").append(CustomFieldPlanDbStatisticsCalculator.valueColumn);
                query.append("\n");
                return this;
            }

            // Resolution rows take the work item's own URI and resolution columns and a value of
            // 0, so they add counts and no value.
            query.append(CustomFieldPlanDbStatisticsCalculator.wiUriColumn).append(", ");
            query.append(CustomFieldPlanDbStatisticsCalculator.wiResolutionColumn).append(", ");
            query.append("0 as ").append(CustomFieldPlanDbStatisticsCalculator.valueColumn);
            return this;
        }

        @NotNull
        private CFQueryBuilder fromGivenCustomField() {
            // The field id goes into a quoted literal, and the clause stops at FK_URI_WORKITEM so
            // that the caller's next builder call supplies the condition on the work item URI.
            query.append("from CF_WORKITEM\nwhere ")
                    .append(CustomFieldPlanDbStatisticsCalculator.fieldNameColumn).append(" = '")
                    .append(customFieldId).append("' and FK_URI_WORKITEM");
            return this;
        }

        @NotNull
        private CFQueryBuilder fromGivenCustomFieldWhereWorkItem() {
            // Same as above, but it stops at FK_WORKITEM so that a condition on work item keys can
            // follow.
            query.append("from CF_WORKITEM\nwhere ")
                    .append(CustomFieldPlanDbStatisticsCalculator.fieldNameColumn).append(" = '")
                    .append(customFieldId).append("' and FK_WORKITEM");
            return this;
        }
    }
}
