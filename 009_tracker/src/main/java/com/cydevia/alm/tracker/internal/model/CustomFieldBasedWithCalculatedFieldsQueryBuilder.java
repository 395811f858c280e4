/*
 * Builds the SQL that computes one calculated field's value per work item as value rows flagged 1,
 * with columns customFieldFlag, C_URI, C_RESOLUTION and groupedValue. The evaluator's fields split
 * into parent fields taken from the work item itself and child fields aggregated over linked work
 * items. Each group splits again into custom fields stored in CF_WORKITEM and default fields held
 * as work item columns. build picks the query shape from which of these groups are present. When
 * several apply, subqueries are joined with union all inside a derived table whose outer select
 * applies the configuration's aggregate.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;

import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class CustomFieldBasedWithCalculatedFieldsQueryBuilder extends CalculatedFieldsQueryBuilder {

    @NotNull
    private final CalculatedFieldsConfig.CalculatedFieldConfig cfConfiguration;
    @NotNull
    private final CalculatedFieldEvaluatorDbWrapper cfConfigurationWrapper;

    public CustomFieldBasedWithCalculatedFieldsQueryBuilder(
            @NotNull CalculatedFieldsConfig.CalculatedFieldConfig cfConfiguration,
            @NotNull CalculatedFieldsProjectDetails details,
            @NotNull Map<String, String> pks2uris) {
        super(details, pks2uris);
        this.cfConfiguration = cfConfiguration;
        this.cfConfigurationWrapper = new CalculatedFieldEvaluatorDbWrapper(cfConfiguration);
        // Runs after the fields are assigned because it reads cfConfiguration; it fills the
        // inherited customParentFields and customChildFields that the has... checks below compare
        // against.
        setupCustomFields(details.getCustomFieldIds());
    }

    private void setupCustomFields(@NotNull Set<String> projectCustomFields) {
        // getCustomFields matches the evaluator's fields against the project's custom field ids,
        // so these sets hold the custom part of each field list.
        customParentFields.addAll(getCustomFields(cfConfiguration.getEvaluator().getFields(),
                projectCustomFields));
        customChildFields.addAll(getCustomFields(cfConfiguration.getEvaluator().getChildFields(),
                projectCustomFields));
    }

    //query builder methods

    @NotNull
    public String build() {
        // If there are neither parent nor child fields, nothing is appended. Each call appends to
        // the same query, so one instance should build only one query.
        if (hasChildren() && hasParents()) {
            unionQuery();
        } else if (hasParents()) {
            parentsQuery();
        } else if (hasChildren()) {
            childrenQuery();
        }
        return query.toString();
    }

    private boolean hasChildren() {
        return hasChildren(cfConfiguration);
    }

    private boolean hasDefaultParents() {
        // Any evaluator field not collected as custom counts as a default field. For example,
        // fields a, b and cf1 with only cf1 custom give 3 > 1, so a default parent part is
        // emitted.
        if (cfConfiguration.getEvaluator().getFields().size() > customParentFields.size()) {
            return true;
        }
        return false;
    }

    private boolean hasParents() {
        return hasParents(cfConfiguration);
    }

    private boolean hasDefaultChildren() {
        if (cfConfiguration.getEvaluator().getChildFields().size() > customChildFields.size()) {
            return true;
        }
        return false;
    }

    /**
     * The outer select aggregates groupedValue across all child and parent subqueries for each
     * uri, so each work item yields one value row; aliasSelectColumns opens the derived table that
     * closeAlias ends.
     */
    private void unionQuery() {
        select();
        customFieldFlag();
        aliasSelectColumns();
        childrenSubQuery();
        unionAll();
        parentsSubQuery();
        closeAlias();
    }

    private void childrenQuery() {
        // Mixed custom and default children need the union wrapper, while a single kind is queried
        // directly with its own aggregate and group by.
        if (hasCustomChildren() && hasDefaultChildren()) {
            select();
            customFieldFlag();
            aliasSelectColumns();
            defaultChildrenSubQuery();
            unionAll();
            customChildrenSubQuery();
            closeAlias();
        } else if (hasCustomChildren()) {
            customChildrenQuery();
        } else if (hasDefaultChildren()) {
            defaultChildrenQuery();
        }
    }

    /**
     * Inner subqueries must name their columns uri and groupedValue, because this outer list reads
     * them by those names; the resolution is a blank literal since the collector never checks
     * resolution on value rows.
     */
    private void aliasSelectColumns() {
        query.append("uri as ").append(CustomFieldPlanDbStatisticsCalculator.wiUriColumn).append(",\n");
        query.append("' ' AS ").append(CustomFieldPlanDbStatisticsCalculator.wiResolutionColumn).append(",\n");
        query.append(cfConfigurationWrapper.getAggregateParameter())
                .append("(").append(CustomFieldPlanDbStatisticsCalculator.valueColumn)
                .append(cfConfigurationWrapper.explicitCastForProduct()).append(")")
                .append(" as ").append(CustomFieldPlanDbStatisticsCalculator.valueColumn).append("\n");
        query.append("FROM (\n");
    }

    private void childrenSubQuery() {
        // union all is written only between two parts, so a missing default or custom group leaves
        // no dangling union.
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

    private void defaultChildrenSubQuery() {
        select();
        // The value comes first, then the linked URI, which the outer select reads as uri.
        defaultChildrenWrapped(getChildrenWithDefaultType());
        asGroupedValue();
        query.append(",\n");
        uriLinkAsLastColumn();
        joinForLinkedWorkItems();
    }

    private void customChildrenSubQuery() {
        select();
        customFieldSelectColumn(cfConfiguration);
        asGroupedValue();
        query.append(",\n");
        uriLinkAsLastColumn();
        joinLinksAndCustomFields();
    }

    private void defaultChildrenQuery() {
        commonSelectColumns();
        Set<String> defaultFields = getChildrenWithDefaultType();
        // The aggregate call and cast wrap the default field expression only when there are
        // default fields to aggregate.
        if (defaultFields.size() > 0) {
            query.append(cfConfigurationWrapper.getAggregateParameter()).append("(");
        }
        defaultChildrenWrapped(defaultFields);
        if (defaultFields.size() > 0) {
            query.append(cfConfigurationWrapper.explicitCastForProduct()).append(")");
        }
        asGroupedValue();
        query.append("\n");
        joinForLinkedWorkItems();
        // Grouping by links.fk_uri_workitem, the URI reported as C_URI, turns the linked items'
        // values into one value for each work item.
        groupByUri();
    }

    private void customChildrenQuery() {
        commonSelectColumns();
        customChildFieldSelectColumnWrapped(cfConfiguration);
        asGroupedValue();
        query.append("\n");
        joinLinksAndCustomFields();
        groupByUri();
    }

    private void commonSelectColumns() {
        select();
        customFieldFlag();
        uriLinkAsCuri();
        resolution("' '");
    }

    private void defaultChildrenWrapped(@NotNull Set<String> defaultFields) {
        defaultFieldsWrapped(cfConfigurationWrapper, defaultFields);
    }

    @NotNull
    private Set<String> getChildrenWithDefaultType() {
        return getChildrenWithDefaultType(cfConfiguration);
    }

    private void parentsSubQuery() {
        if (hasDefaultParents()) {
            defaultParentsSubQuery();
        }
        if (hasCustomParents()) {
            if (hasDefaultParents()) {
                unionAll();
            }
            customParentsSubQuery();
        }
    }

    private void defaultParentsSubQuery() {
        select();
        defaultParentSelectColumn(cfConfiguration);
        asGroupedValue();
        query.append(",\n")
                .append("workitem.c_uri as uri\n");
        fromCydeviaWorkItem();
    }

    private void customParentsSubQuery() {
        select();
        customFieldSelectColumn(cfConfiguration);
        asGroupedValue();
        query.append(",\n")
                .append("cf_workitem.fk_uri_workitem as uri\n");
        // Custom parent values come from CF_WORKITEM rows, keyed by the URI of the work item they
        // belong to.
        fromCustomFields();
    }

    private void parentsQuery() {
        // In the union shape the inner selects also carry flag and resolution columns, but the
        // outer select reads only uri and groupedValue; a single kind is the whole query and names
        // its URI C_URI directly.
        if (hasDefaultParents() && hasCustomParents()) {
            select();
            customFieldFlag();
            aliasSelectColumns();
            defaultParentsSubQueryWithMoreColumns(true);
            unionAll();
            customParentsSubQueryWithMoreColumns();
            closeAlias();
        } else if (hasCustomParents()) {
            customParentsQuery();
        } else if (hasDefaultParents()) {
            // Only this shape reports the work item's real resolution column instead of a blank.
            defaultParentsSubQueryWithMoreColumns(false);
        }
    }

    private void customParentsQueryCommonSelectPart() {
        select();
        customFieldFlag();
        query.append("cf_workitem.fk_uri_workitem");
    }

    private void customParentsQueryCommonFilterPart() {
        asGroupedValue();
        query.append("\n");
        fromCustomFields();
    }

    private void customParentsSubQueryWithMoreColumns() {
        customParentsQueryCommonSelectPart();
        uriAliasInUnion();
        resolution("' '");
        customFieldSelectColumn(cfConfiguration);
        customParentsQueryCommonFilterPart();
    }

    private void customParentsQuery() {
        customParentsQueryCommonSelectPart();
        uriAlias();
        resolution("' '");
        // This local set shadows the inherited customParentFields.
        Set<String> customParentFields = getCustomParents(cfConfiguration);
        customParentFieldSelectColumnWrapped(cfConfiguration, customParentFields);
        customParentsQueryCommonFilterPart();
        // group by is needed only when the select is wrapped in an aggregate, which
        // customParentFieldSelectColumnWrapped does for more than one custom parent field; a
        // single field gives one unaggregated value per CF_WORKITEM row.
        if (customParentFields.size() > 1) {
            groupByFromCf();
        }
    }

    private void asGroupedValue() {
        query.append(" as ").append(CustomFieldPlanDbStatisticsCalculator.valueColumn);
    }

    private void uriAlias() {
        query.append(" as ").append(CustomFieldPlanDbStatisticsCalculator.wiUriColumn);
        query.append(",\n");
    }

    /**
     * Inside a union the URI is named uri for the outer select, while uriAlias names it C_URI for
     * standalone queries.
     */
    private void uriAliasInUnion() {
        query.append(" as uri");
        query.append(",\n");
    }

    private void defaultParentsSubQueryWithMoreColumns(boolean isPartOfUnion) {
        select();
        customFieldFlag();
        query.append("workitem.c_uri");
        if (isPartOfUnion) {
            uriAliasInUnion();
        } else {
            uriAlias();
        }
        resolution(defaultColumn("resolution"));
        defaultParentSelectColumn(cfConfiguration);
        asGroupedValue();
        query.append("\n");
        fromCydeviaWorkItem();
    }

    private void customFieldFlag() {
        // Every query shape here marks its rows as value rows for the result collector.
        query.append("1 as ").append(CustomFieldPlanDbStatisticsCalculator.customFieldFlag).append(",\n");
    }

    private void uriLinkAsCuri() {
        query.append("links.fk_uri_workitem").append(" as ").append(CustomFieldPlanDbStatisticsCalculator.wiUriColumn).append(",\n");
    }

    private void groupByUri() {
        groupBy("links.fk_uri_workitem");
    }

    private void groupByFromCf() {
        groupBy("cf_workitem.fk_uri_workitem");
    }

    private void groupBy(@NotNull String value) {
        query.append("group by ").append(value).append("\n");
    }

    private void resolution(@NotNull String value) {
        resolution(value, CustomFieldPlanDbStatisticsCalculator.wiResolutionColumn);
        query.append(",\n");
    }

    private void customChildFieldSelectColumnWrapped(@NotNull CalculatedFieldsConfig.CalculatedFieldConfig config) {
        // Builds a wrapper from the passed configuration to get its aggregate name and the cast
        // used inside it.
        CalculatedFieldEvaluatorDbWrapper cfConfigurationWrapper = new CalculatedFieldEvaluatorDbWrapper(config);
        query.append(cfConfigurationWrapper.getAggregateParameter())
                .append("(");
        customFieldSelectColumn(config);
        query.append(cfConfigurationWrapper.explicitCastForProduct()).append(")");
    }

    private void customParentFieldSelectColumnWrapped(
            @NotNull CalculatedFieldsConfig.CalculatedFieldConfig config,
            @NotNull Set<String> customFields) {
        // A single custom parent needs no aggregate, since each work item has one value for it.
        if (customFields.size() > 1) {
            customChildFieldSelectColumnWrapped(config);
        } else {
            customFieldSelectColumn(config);
        }
    }
}
