/*
 * Builds the text of an SQL query for calculated work item fields in one shared buffer, from work
 * item columns, linked work items and custom field rows. Subclasses call the protected append
 * methods in SQL order, such as select, the columns, a from or join clause, union all between
 * branches, and closeAlias last. The two custom field sets decide which fields are read from
 * cf_workitem and which from a default c_ column on the work item table. This class only reads
 * those sets, so any field not added to them is handled as a default column. The database
 * configuration decides whether keys are written as quoted strings or bare numbers, and which link
 * table layout is joined.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.core.config.Configuration;
import com.cydevia.platform.persistence.calcfields.CalculatedFieldsConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;

import org.jetbrains.annotations.NotNull;

/**
 * Middleware for calculated fields queries.
 */
public class CalculatedFieldsQueryBuilder {

    
    /**
     * Supplies the link roles that rolesAndLinkUris puts into every link join.
     */
    @NotNull private final CalculatedFieldsProjectDetails details;
    /**
     * Keys are work item primary keys, used only by fromCydeviaWorkItem; values are work item
     * URIs, used by the link and custom field filters.
     */
    @NotNull private final Map<String, String> pks2uris;
    /**
     * Names of parent fields stored as custom fields; getCustomParents and
     * getParentsWithDefaultType split evaluator fields by this set.
     */
    @NotNull protected final Set<String> customParentFields = new HashSet<>();
    @NotNull protected final Set<String> customChildFields = new HashSet<>();
    
    /**
     * Every append method writes onto this single buffer, so the order of calls is exactly the
     * order of the generated SQL.
     */
    @NotNull
    protected final StringBuilder query = new StringBuilder();
    
    /**
     * Create a new builder instance.
     *
     * @param details information about calculation details
     * @param pks2uris map of workItem primary keys and uris
     */
    public CalculatedFieldsQueryBuilder(
            @NotNull final CalculatedFieldsProjectDetails details,
            @NotNull final Map<String, String> pks2uris) {
        this.details = details;
        this.pks2uris = pks2uris;
    }
    
    @NotNull
    protected String defaultColumn(@NotNull final String field) {
        // For example "Priority" becomes "c_priority".
        return new StringBuilder("c_").append(field.toLowerCase()).toString();
    }
    
    protected void unionAll() {
        query.append("union all\n");
    }
    
    /**
     * Used when the uri column ends the select list, so no trailing comma is written, unlike
     * uriLinkAs.
     */
    protected void uriLinkAsLastColumn() {
        query.append("links.fk_uri_workitem as uri\n");
    }
    
    protected void uriLinkAs() {
        query.append("links.fk_uri_workitem as uri,\n");
    }
    
    protected void select() {
        query.append("SELECT\n");
    }
    
    /**
     * Close subquery alias.
     */
    protected void closeAlias() {
        // Names the subquery "group" followed by the current time in milliseconds, then groups by
        // uri, so the inner select must produce a column named uri.
        query.append(new StringBuilder(") as group").append(System.currentTimeMillis()).toString())
                .append("\n")
                .append("group by uri");
    }
    
    /**
     * Find child's fields that are custom.
     *
     * @param config information about calculation details
     * @return custom children
     */
    @NotNull
    protected Set<String> getCustomChildren(
            @NotNull final CalculatedFieldsConfig.CalculatedFieldConfig config) {
        // Evaluator child fields that also appear in customChildFields.
        return getCustomFields(config.getEvaluator().getChildFields(), customChildFields);
    }
    
    /**
     * Find parent's fields that are custom.
     *
     * @param config information about calculation details
     * @return custom parents
     */
    @NotNull
    protected Set<String> getCustomParents(
            @NotNull final CalculatedFieldsConfig.CalculatedFieldConfig config) {
        return getCustomFields(config.getEvaluator().getFields(), customParentFields);
    }
    
    /**
     * Filters fields that are contained in allCustomFields.
     *
     * @param fields    fields to filter
     * @param allCustomFields   all known custom fields
     * @return          all fields that are in the both sets
     */
    @NotNull
    protected Set<String> getCustomFields(@NotNull final Set<String> fields,
            @NotNull final Set<String> allCustomFields) {
        // A new set is returned and neither input is changed; if either set is empty the result is
        // empty.
        final Set<String> result = new HashSet<>();
        for (final String field : fields) {
            if (allCustomFields.contains(field)) {
                result.add(field);
            }
        }
        return result;
    }
    
    @NotNull
    private String rolesAndLinkUris() {
        // Produces two "and" conditions, so it must follow a clause that already opened a where.
        final StringBuilder builder = new StringBuilder();
        builder.append("and c_role in ");
        // Roles are always quoted literals, while link URIs follow setOfUris.
        builder.append(setOfStrings(details.getRoles())).append("\n")
                .append("and links.fk_uri_workitem in ").append(setOfUris(uris())).append("\n");
        return builder.toString();
    }
    
    @NotNull
    private Set<String> pks() {
        return pks2uris.keySet();
    }
    
    @NotNull
    private Set<String> uris() {
        // Copies the values into a new set so duplicate URIs shared by several keys appear once in
        // an IN list.
        return new HashSet<>(pks2uris.values());
    }
    
    /**
     * Database ID converter.
     * Converts a set of workItems uris to a set of ids or uris depending on DB configuration.
     *
     * @param uris  uris to cast
     * @return casted ids or uris
     */
    @NotNull
    public static String setOfUris(@NotNull final Set<String> uris) {
        // With string keys {a, b} becomes ('a','b'); otherwise the items are written bare, as in
        // (12,15). Item order follows the set's iteration order.
        if (Configuration.getInstance().database().useStringPKs()) {
            return setOfStrings(uris);
        }
        return setOfNumbers(uris);
    }
    
    @NotNull
    private static String setOfStrings(@NotNull final Set<String> items) {
        return setOf(items, true);
    }
    
    @NotNull
    private static String setOfNumbers(@NotNull final Set<String> items) {
        return setOf(items, false);
    }
    
    @NotNull
    private static String setOf(@NotNull final Set<String> items, final boolean wrap) {
        // An empty set yields "()".
        final StringJoiner sj = new StringJoiner(",","(",")");
        for (final String item : items) {
            sj.add(wrap ? wrapInSingleQuotes(item) : item);
        }
        return sj.toString();
    }
    
    @NotNull
    private static String wrapInSingleQuotes(@NotNull final String value) {
        // embedded quotes are doubled so the value stays a single SQL literal
        return new StringBuilder("'").append(String.valueOf(value).replace("'", "''")).append("'").toString();
    }
    
    /**
     * Writes "value as name" with no comma or newline, so the caller adds separators.
     */
    protected void resolution(@NotNull final String value, @NotNull final String name) {
        query.append(value).append(" as ").append(name);
    }
    
    protected void fromCydeviaWorkItem() {
        query.append("from cydevia.workitem\n");
        // Filters on primary keys, but the list is formatted by setOfUris, so quoting follows the
        // same string key setting.
        query.append("where c_pk in ").append(setOfUris(pks())).append("\n");
    }
    
    protected void fromCustomFields() {
        fromCustomFields(customParentFields);
    }
    
    protected void fromCustomFields(@NotNull final Set<String> customFields) {
        // Field names are always quoted; the URI list is quoted only with string keys.
        query
                .append("from cf_workitem\n")
                .append("where cf_workitem.c_name in ").append(setOfStrings(customFields)).append("\n")
                .append("and cf_workitem.fk_uri_workitem in ").append(setOfUris(uris())).append("\n");
    }
    
    protected void joinCydeviaWorkItemsAndLinks() {
        query
                .append("from cydevia.workitem\n")
                .append(",struct_workitem_linkedworkitems links\n")
                .append("where links.fk_p_workitem=cydevia.workitem.c_pk\n");
    }
    
    /**
     * Newer struct tables join on the parent URI; the older layout in
     * joinCydeviaWorkItemsAndLinks joins on the parent primary key.
     */
    protected void joinWorkItemsAndLinks() {
        query
                .append("from workitem\n")
                .append(",struct_workitem_linkedworkitems links\n")
                .append("where links.fk_uri_p_workitem=workitem.c_uri\n");
    }
    
    protected void joinForLinkedWorkItems() {
        // The new layout joins on the parent URI through joinWorkItemsAndLinks; otherwise the
        // older primary key join is used.
        if (Configuration.getInstance().database().useNewStructTables()) {
            joinWorkItemsAndLinks();
        } else {
            joinCydeviaWorkItemsAndLinks();
        }
        // Role and link URI filters are appended after whichever join wrote the where clause.
        query.append(rolesAndLinkUris());
    }
    
    protected void joinLinksAndCustomFields() {
        joinLinksAndCustomFields(customChildFields);
    }
    
    protected void joinLinksAndCustomFields(@NotNull final Set<String> customFields) {
        query
                .append("from struct_workitem_linkedworkitems links\n")
                .append(",cf_workitem\n")
                .append("where cf_workitem.fk_uri_workitem=links.fk_uri_p_workitem\n")
                .append("and cf_workitem.c_name in\n").append(setOfStrings(customFields)).append("\n");
        query.append(rolesAndLinkUris());
    }
    
    protected boolean hasChildren(@NotNull final CalculatedFieldsConfig.CalculatedFieldConfig config) {
        // True when the evaluator has any child fields, custom or not.
        return !config.getEvaluator().getChildFields().isEmpty();
    }
    
    protected boolean hasParents(@NotNull final CalculatedFieldsConfig.CalculatedFieldConfig config) {
        // True when the evaluator has any parent fields, custom or not.
        return !config.getEvaluator().getFields().isEmpty();
    }
    
    protected boolean hasCustomChildren() {
        return !customChildFields.isEmpty();
    }
    
    protected boolean hasCustomParents() {
        return !customParentFields.isEmpty();
    }
    
    protected void manyDefaultFields(@NotNull final CalculatedFieldEvaluatorDbWrapper cfConfigurationWrapper,
                                     @NotNull final Set<String> defaultFields) {
        // Counts down so the separator goes only between items; three fields give coalesce(a),
        // separator, coalesce(b), separator, coalesce(c), which is two separators.
        int last = defaultFields.size();
        for (final String parent : defaultFields) {
            query.append(cfConfigurationWrapper.coalesce(defaultColumn(parent)));
            if (--last > 0) {
                query.append(cfConfigurationWrapper.connection());
            }
        }
    }

    @NotNull
    protected Set<String> getChildrenWithDefaultType(
            @NotNull final CalculatedFieldsConfig.CalculatedFieldConfig config) {
        return getWithDefaultType(config.getEvaluator().getChildFields(), customChildFields);
    }

    @NotNull
    protected Set<String> getParentsWithDefaultType(
            @NotNull final CalculatedFieldsConfig.CalculatedFieldConfig config) {
        return getWithDefaultType(config.getEvaluator().getFields(), customParentFields);
    }
    
    /**
     * Complement of getCustomFields: fields of all that are not in custom, returned as a new set.
     */
    @NotNull
    private Set<String> getWithDefaultType(@NotNull final Set<String> all,
                                           @NotNull final Set<String> custom) {
        final Set<String> defaultFields = new HashSet<>();
        for (final String field : all) {
            if (!custom.contains(field)) {
                defaultFields.add(field);
            }
        }
        return defaultFields;
    }

    private void selectColumnDefaultFields(
            @NotNull final CalculatedFieldEvaluatorDbWrapper cfConfigurationWrapper,
            @NotNull final Set<String> defaultFields) {
        // A single default field is written as a bare column without coalesce; two or more go
        // through manyDefaultFields.
        if (defaultFields.size() > 0) {
            if (defaultFields.size() > 1) {
                manyDefaultFields(cfConfigurationWrapper, defaultFields);
            } else {
                query.append(defaultColumn(defaultFields.iterator().next()));
            }
        }
    }
    
    protected void customFieldSelectColumn(
            @NotNull final CalculatedFieldsConfig.CalculatedFieldConfig config) {
        final CalculatedFieldEvaluatorDbWrapper cfConfigurationWrapper =
                new CalculatedFieldEvaluatorDbWrapper(config);
        // The whole column expression is produced by the wrapper built from this config.
        query.append(cfConfigurationWrapper.coalesceAllCfValues());
    }
    
    protected void defaultParentSelectColumn(
            @NotNull final CalculatedFieldsConfig.CalculatedFieldConfig config) {
        // Parent fields that are not custom are read from default c_ columns.
        final Set<String> defaultFields = getParentsWithDefaultType(config);
        defaultFieldsWrapped(new CalculatedFieldEvaluatorDbWrapper(config), defaultFields);
    }

    protected void defaultFieldsWrapped(
            @NotNull final CalculatedFieldEvaluatorDbWrapper cfConfigurationWrapper,
            @NotNull final Set<String> defaultFields) {
        // With no default fields a typed null is written, so the select list still has a column in
        // this position.
        if (defaultFields.isEmpty()) {
            nullItem();
        } else {
            if (defaultFields.size() > 1) {
                // The begin and end texts wrap only lists of two or more fields, matching
                // selectColumnDefaultFields.
                query.append(cfConfigurationWrapper.begin());
            }
            selectColumnDefaultFields(cfConfigurationWrapper, defaultFields);
            if (defaultFields.size() > 1) {
                query.append(cfConfigurationWrapper.end());
            }
        }
    }
    
    protected void nullItem() {
        query.append("null::numeric");
    }
    
}
