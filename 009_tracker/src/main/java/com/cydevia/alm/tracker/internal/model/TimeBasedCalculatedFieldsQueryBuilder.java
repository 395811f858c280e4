/*
 * Assembles one SQL select that aggregates the duration fields (every time-based field except
 * resolution) and joins the resolution values into one string, for a given list of
 * calculated-field configurations. The constructor collects the project custom fields that each
 * configuration's evaluator reads for parents and for children. build then picks a shape. If any
 * configuration has children, an outer aggregating select is built over UNION ALL arms for default
 * children, custom children per configuration, default parents and custom parents per
 * configuration. Otherwise only parents are queried. Every arm emits the duration columns in
 * durationFields order, then a uri column and the resolution last, so the column lists line up
 * across the union.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig.CalculatedFieldConfig;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimeBasedCalculatedFieldsQueryBuilder extends CalculatedFieldsQueryBuilder {

    /**
     * Copy of timeBasedFields in the same order, without resolution; resolution is always written
     * separately as the last column.
     */
    private static final Map<String, String> durationFields = new LinkedHashMap<>();

    @NotNull
    private final List<CalculatedFieldConfig> cfConfigurations;

    static {
        durationFields.putAll(TimeBasedPlanDbStatisticsCalculator.timeBasedFields);
        durationFields.remove("resolution");
    }

    public TimeBasedCalculatedFieldsQueryBuilder(@NotNull final List<CalculatedFieldConfig> configurations,
            @NotNull final CalculatedFieldsProjectDetails details, @NotNull Map<String, String> pks2uris) {
        super(details, pks2uris);
        this.cfConfigurations = configurations;
        // Must run before build, because the custom-children and custom-parents checks read the
        // field sets it fills.
        setupCustomFields(details.getCustomFieldIds());
    }

    private void setupCustomFields(@NotNull final Set<String> projectCustomFields) {
        for (CalculatedFieldConfig config : cfConfigurations) {
            if (config != null) {
                customParentFields.addAll(getCustomFields(config.getEvaluator().getFields(), projectCustomFields));
                customChildFields.addAll(getCustomFields(config.getEvaluator().getChildFields(), projectCustomFields));
            }
        }
    }

    @NotNull
    public String build() {
        // Any configuration with children forces the union shape; otherwise only the parent rows
        // are needed.
        if (hasChildren()) {
            unionQuery();
        } else {
            parentsQuery();
        }
        return query.toString();
    }

    /**
     * More child fields across all configurations than distinct custom child fields means that at
     * least one child field is a default one. Example: configurations with 3 and 2 child fields
     * and 1 custom child field give 5 > 1, which is true.
     */
    private boolean hasDefaultChildren() {
        int totalChildFields = 0;
        for (CalculatedFieldConfig config : cfConfigurations) {
            totalChildFields += config.getEvaluator().getChildFields().size();
        }
        if (totalChildFields > customChildFields.size()) {
            return true;
        }
        return false;
    }

    private boolean hasChildren() {
        for (CalculatedFieldConfig config : cfConfigurations) {
            if (hasChildren(config)) {
                return true;
            }
        }
        return false;
    }

    private void unionQuery() {
        selectColumns();
        childrenSubQuery();
        unionAll();
        parentsSubQuery();
        closeAlias();
    }

    /**
     * Outer select: one aggregate per duration field under its column alias, then the aggregated
     * resolution, then "FROM (" opening the derived table that closeAlias ends.
     */
    private void selectColumns() {
        select();
        for (String field : durationFields.keySet()) {
            selectColumn(field);
            asDurationField(field);
        }
        aggregateResolution();
        from();
    }

    private void asDurationField(@NotNull String field) {
        query.append(" as ").append(durationFields.get(field)).append(",\n");
    }

    /**
     * A configured field uses its evaluator's aggregate; any other field falls back to SUM over
     * its column.
     */
    private void selectColumn(@NotNull String field) {
        final CalculatedFieldConfig config = getConfiguration(field);
        if (config != null) {
            fieldWithAggregate(config, field);
        } else {
            query.append("SUM(").append(durationFields.get(field)).append(")");
        }
    }

    /**
     * Writes the wrapper's aggregate name, the column, and the wrapper's cast suffix inside the
     * parentheses.
     */
    private void fieldWithAggregate(@NotNull final CalculatedFieldConfig config, @NotNull String field) {
        CalculatedFieldEvaluatorDbWrapper evaluatorWrapped = new CalculatedFieldEvaluatorDbWrapper(config);
        query.append(evaluatorWrapped.getAggregateParameter())
                    .append("(")
                    .append(durationFields.get(field))
                    .append(evaluatorWrapped.explicitCastForProduct())
                    .append(")");
    }

    /**
     * When both default and custom children are present, their arms are joined with UNION ALL.
     */
    private void childrenSubQuery() {
        if (hasDefaultChildren()) {
            defaultChildrenSubQuery();
        }
        if (hasCustomChildren()) {
            if (hasDefaultChildren()) {
                unionAll();
            }
            customChildrenSubQuery();
        }
    }

    /////////// default children ///////////////

    private void defaultChildrenSubQuery() {
        select();
        defaultChildrenColumns();
        uriLinkAs();
        // Child arms carry a blank literal as resolution so that only parent rows contribute real
        // resolutions to the aggregate.
        resolutionLastColumn("' '");
        joinForLinkedWorkItems();
    }

    /**
     * Unconfigured fields become null items, so this arm keeps the same column count as the other
     * arms.
     */
    private void defaultChildrenColumns() {
        for (String field : durationFields.keySet()) {
            final CalculatedFieldConfig config = getConfiguration(field);
            if (config != null) {
                childColumnWithConfiguration(config, false);
            } else {
                nullItem();
            }
            query.append(" as ").append(durationFields.get(field)).append(",\n");
        }
    }

    private void childColumnWithConfiguration(@NotNull final CalculatedFieldConfig config, final boolean forCustomFields) {
        if (forCustomFields) {
            customChildren(config);
        } else {
            defaultFieldsWrapped(new CalculatedFieldEvaluatorDbWrapper(config),
                    getChildrenWithDefaultType(config));
        }
    }

    ///////// custom children /////////////

    private void customChildren(@NotNull CalculatedFieldConfig config) {
        if (hasCustomChildren(config)) {
            customFieldSelectColumn(config);
        } else {
            nullItem();
        }
    }

    /**
     * The counter puts UNION ALL only before the second and later arms: three configurations with
     * custom children give two unions.
     */
    private void customChildrenSubQuery() {
        int withCustomFields = 0;
        for (String field : durationFields.keySet()) {
            final CalculatedFieldConfig config = getConfiguration(field);
            if ((config == null) || !hasCustomChildren(config)) {
                continue;
            }
            if (++withCustomFields > 1) {
                unionAll();
            }
            customChildrenSubQuery(config);
        }
    }

    /**
     * Only the column of the given configuration is filled; the others are null, so each custom
     * arm contributes to exactly one field.
     */
    private void customChildrenColumns(@NotNull final CalculatedFieldConfig onConfiguration) {
        for (String field : durationFields.keySet()) {
            final CalculatedFieldConfig config = getConfiguration(field);
            if ((config != null) && config.equals(onConfiguration)) {
                childColumnWithConfiguration(config, true);
            } else {
                nullItem();
            }
            query.append(" as ").append(durationFields.get(field)).append(",\n");
        }
    }

    private void customChildrenSubQuery(@NotNull final CalculatedFieldConfig config) {
        select();
        customChildrenColumns(config);
        uriLinkAs();
        resolutionLastColumn("' '");
        joinLinksAndCustomFields(getCustomChildren(config));
    }

    private boolean hasCustomChildren(@NotNull final CalculatedFieldConfig config) {
        return !getCustomFields(config.getEvaluator().getChildFields(), customChildFields).isEmpty();
    }

    private boolean hasCustomParents(@NotNull CalculatedFieldConfig config) {
        return !getCustomFields(config.getEvaluator().getFields(), customParentFields).isEmpty();
    }

    private void customParentsSelectColumns(@NotNull final CalculatedFieldConfig onConfiguration) {
        for (String field : durationFields.keySet()) {
            final CalculatedFieldConfig config = getConfiguration(field);
            if ((config != null) && config.equals(onConfiguration)) {
                customFieldSelectColumn(config);
            } else {
                nullItem();
            }
            query.append(" as ").append(durationFields.get(field)).append(",\n");
        }
    }

    /**
     * Unlike the custom variants, this method starts its own select; unconfigured fields take the
     * default column of the work item.
     */
    private void defaultParentsSelectColumns() {
        select();
        for (String field : durationFields.keySet()) {
            final CalculatedFieldConfig config = getConfiguration(field);
            if (config != null) {
                defaultParentSelectColumn(config);
            } else {
                query.append(defaultColumn(field));
            }
            query.append(" as ").append(durationFields.get(field)).append(",\n");
        }
    }

    private void parentsSubQuery() {
        defaultParentsSubQuery();
        // Custom parent arms are added only when some configuration reads custom parent fields.
        if (hasCustomParents()) {
            unionAll();
            customParentsSubQuery();
        }
    }

    /**
     * Without custom parents there is nothing to union, so a single default select without a uri
     * column is emitted and no outer aggregation is built.
     */
    private void parentsQuery() {
        if (hasCustomParents()) {
            selectColumns();
            parentsSubQuery();
            closeAlias();
        } else {
            defaultParentsSubQueryWithoutUriColumn();
        }
    }

    private void customParentsSubQuery() {
        int withCustomFields = 0;
        for (String field : durationFields.keySet()) {
            final CalculatedFieldConfig config = getConfiguration(field);
            if ((config == null) || !hasCustomParents(config)) {
                continue;
            }
            if (++withCustomFields > 1) {
                unionAll();
            }
            customParentsSubQuery(config);
        }
    }


    private void defaultParentsCommonPart() {
        // Parent rows take their resolution from the work item's default column, then select from
        // the work item table.
        resolutionLastColumn(defaultColumn("resolution"));
        fromCydeviaWorkItem();
    }


    private void defaultParentsSubQuery() {
        defaultParentsSelectColumns();
        // The uri column is needed only when this select is a union arm, to match the other arms'
        // columns.
        query.append("workitem.c_uri as uri,\n");
        defaultParentsCommonPart();
    }

    private void defaultParentsSubQueryWithoutUriColumn() {
        defaultParentsSelectColumns();
        defaultParentsCommonPart();
    }

    private void customParentsSubQuery(@NotNull CalculatedFieldConfig config) {
        select();
        customParentsSelectColumns(config);
        // Custom parent rows take their uri from the custom-field row's work item reference.
        query.append("cf_workitem.fk_uri_workitem as uri,\n");
        resolutionLastColumn("' '");
        fromCustomFields(getCustomParents(config));
    }

    ////////////// common utils

    @Nullable
    private CalculatedFieldConfig getConfiguration(@NotNull List<CalculatedFieldConfig> cfConfigurations,
            @NotNull String field) {
        // Returns the first configuration whose id equals the field id, such as "timeSpent", or
        // null if none matches.
        for (CalculatedFieldConfig config : cfConfigurations) {
            if (config.getId().equals(field)) {
                return config;
            }
        }
        return null;
    }

    @Nullable
    private CalculatedFieldConfig getConfiguration(@NotNull String field) {
        return getConfiguration(cfConfigurations, field);
    }

    private void aggregateResolution() {
        // Joins all resolution values of the group into one string separated by spaces, using
        // PostgreSQL's array_agg and array_to_string.
        query.append("array_to_string(array_agg(")
                .append(TimeBasedPlanDbStatisticsCalculator.resolution)
                .append("),' ')")
                .append(" as ")
                .append(TimeBasedPlanDbStatisticsCalculator.resolution)
                .append("\n");
    }

    private void from() {
        query.append("FROM (\n");
    }

    private void resolutionLastColumn(@NotNull String value) {
        resolution(value, TimeBasedPlanDbStatisticsCalculator.resolution);
        query.append("\n");
    }
}
