/*
 * Builds the data behind user-interface tables of persistent objects and the column metadata those
 * tables offer. queryInstances narrows the caller's filter to the scope (a module, folder,
 * document, project group or project), searches one prototype with a row cap, and can swap each
 * hit for its version at a given revision. transformInstances then fully converts only the first
 * rows and keeps the URIs of the rest, which the client can later fetch through loadInstances.
 * getAvailableColumns and handleTooltips supply column labels and tooltips, including summed
 * estimates. All state is the set of static service handles, looked up once when the class loads.
 */
package com.cydevia.portal.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.reports.server.ReportsPolicy;
import com.cydevia.alm.shared.api.model.StructureEnum;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.input.picker.ObjectPickerRequest;
import com.cydevia.alm.tracker.IDocumentsManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.server.ModulesDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.JSPlan;
import com.cydevia.alm.tracker.web.server.transformer.WorkitemTransformer;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.core.util.types.duration.DurationTimeFactory;
import com.cydevia.core.util.types.duration.Fraction;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalService;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PObjectTableDataProvider {

    /**
     * Read once at class load from the system property, with 10000 passed to ObjectHelper.getInt
     * as the default; it caps every search made by queryInstances and is reported back to the
     * client.
     */
    private static final int HARD_LIMIT = ObjectHelper.getInt(
            System.getProperty("com.cydevia.ui.table.hardLimit"), 10000);

    private final static Logger logger = Logger.getLogger(PObjectTableDataProvider.class);

    /**
     * These service handles are resolved in static initializers, so the platform must already be
     * running when this class is first loaded.
     */
    private static final IProjectService projectService = (IProjectService) PlatformContext
            .getPlatform().lookupService(IProjectService.class);

    private static final IDataService dataService = (IDataService) PlatformContext.getPlatform()
            .lookupService(IDataService.class);
    private static final IPrototypeService prototypeService = (IPrototypeService) PlatformContext
            .getPlatform().lookupService(IPrototypeService.class);

    /**
     * Documents manager taken from the tracker service; handleScopeToQuery uses it to turn a
     * folder or document location into a work item query.
     */
    private static final IDocumentsManager manager = ((ITrackerService) PlatformContext
            .getPlatform().lookupService(ITrackerService.class)).getDocumentsManager();

    /**
     * Same as the overload below with a null revision, so the current version of each object is
     * returned.
     */
    public static JSUIOTableData queryInstances(String prototype, String query,
            String sortstring, List fieldIds, List noValueFieldIds, int fullLoadCount,
            boolean readOnly, IScope scope, Collection<String> doNotReplaceWithRenderedValues) {
        return queryInstances(prototype, query, sortstring, fieldIds, noValueFieldIds,
                fullLoadCount, readOnly, scope, doNotReplaceWithRenderedValues, null);
    }

    public static JSUIOTableData queryInstances(String prototype, String filter,
            String sortstring, List fieldIds, List noValueFieldIds, int fullLoadCount,
            boolean readOnly, IScope scope, Collection<String> doNotReplaceWithRenderedValues,
            String revision) {
        // The result id keeps the caller's own filter, not the query after scope clauses are
        // added, so the client sees the filter it sent.
        String resultId = filter;

        // An empty sort string becomes null before it reaches the search.
        if ("".equals(sortstring)) {
            sortstring = null;
        }
        String query = handleScopeToQuery(scope, filter);

        // At most HARD_LIMIT objects come back, whatever the number of matches.
        IPObjectList instances = dataService.searchInstances(prototype, query, sortstring,
                HARD_LIMIT);
        // For a revision, each hit is swapped for its version at that revision in a new list of
        // the same order and size; the loop casts every hit to IWorkItem, so this path expects
        // work item results.
        if (revision != null) {
            IPObjectList temp = new PObjectList(dataService, new LinkedList<IPObject>());
            Iterator<IWorkItem> iterator = instances.iterator();
            while (iterator.hasNext()) {
                IWorkItem instance = null;
                instance = iterator.next();
                IWorkItem versionedInstance = (IWorkItem) dataService.getVersionedInstance(
                        instance.getUri(), revision);
                temp.add(versionedInstance);
            }
            instances = temp;
            temp = null;
        }

        logger.debug("For prototype: " + prototype + " and query: " + filter + " found: "
                + instances.size() + " items (scope: " + scope + ")");

        @SuppressWarnings("rawtypes")
        JSUIOTableData result = transformInstances(instances, prototype, fieldIds,
                noValueFieldIds, fullLoadCount, readOnly, scope, doNotReplaceWithRenderedValues);

        result.resultId = resultId;

        // The flag is set when the returned count reaches the cap; with the default of 10000, a
        // result of 9999 rows is not flagged and one of 10000 is.
        result.hardLimitApplied = instances.size() == HARD_LIMIT;
        result.hardLimit = HARD_LIMIT;

        return result;
    }

    /**
     * Converts a list of persistent objects into table data: column tooltips first, then fully
     * converted rows for the head of the list, then bare URIs for the tail. Rows in the tail must
     * be fetched later through loadInstances.
     */
    public static JSUIOTableData transformInstances(List instances, String prototype,
            List fieldIds, List noValueFieldIds, int fullLoadCount, boolean readOnly, IScope scope,
            Collection<String> doNotReplaceWithRenderedValues) {
        JSUIOTableData result = new JSUIOTableData();

        // Tooltips are only computed when the caller names the columns; with null fieldIds,
        // columnTooltips stays unset.
        if (fieldIds != null) {
            Map<String, JSTableColumn> availableColumns = getAvailableColumns(prototype, scope);
            for (Iterator iterator = fieldIds.iterator(); iterator.hasNext();) {
                String key = (String) iterator.next();
                handleTooltips(result, instances, key, availableColumns);
            }
        }

        // A negative count means load every row, and any count is then clamped to the list size;
        // for example 120 objects with a count of 50 give 50 converted rows and 70 remaining URIs,
        // and a count of 500 gives 120 rows and no URIs.
        if (fullLoadCount < 0) {
            fullLoadCount = instances.size();
        }

        fullLoadCount = Math.min(fullLoadCount, instances.size());

        // fully load items
        ArrayList<IJSUIObject> fullLoadedItems = new ArrayList<IJSUIObject>();

        // memory optimization: run forgeting IPObjects in GC friendly order
        // avoid referencing two IPObjects in one expression
        for (int i = 0; i < fullLoadCount; i++) {
            IPObject pObject = (IPObject) instances.get(i);
            IJSUIObject instance = PObjectDataProvider.transformInstance(pObject, fieldIds, false,
                    null, noValueFieldIds, readOnly, false, null, true, scope);
            // The URI is set here from the object itself before the object is forgotten below.
            instance.setUri(pObject.getUri().toString());

            replaceWithRenderedValues(instance, readOnly, doNotReplaceWithRenderedValues, false);
            fullLoadedItems.add(instance);
            pObject.forget();
        }

        result.fullLoadedItems = fullLoadedItems;

        // remaining in lazy manner
        ArrayList<String> remainingItemUris = new ArrayList<String>();

        // The tail starts exactly where full loading stopped, so every object lands in one of the
        // two lists once.
        for (int i = fullLoadCount; i < instances.size(); i++) {
            IPObject instance = (IPObject) instances.get(i);
            remainingItemUris.add(instance.getUri().toString());
        }

        result.remainingItemUris = remainingItemUris;
        return result;
    }

    /**
     * Adds a tooltip for one column into result.columnTooltips, creating that map on first use.
     * The three estimate fields get a sum over the rows; any other key gets the tooltip of its
     * entry in availableColumns, which must not be null for such keys.
     */
    public static void handleTooltips(JSUIOTableData result, List instances, String key,
            Map<String, JSTableColumn> availableColumns) {
        if ("initialEstimate".equals(key) || "remainingEstimate".equals(key)
                || "timeSpent".equals(key)) {

            // With no rows passed in, or 50 or more, no sum is computed and the tooltip is the
            // localized message with 50 as its argument, which keeps this cost bounded for large
            // tables.
            if (instances == null || instances.size() >= 50) {
                if (result.columnTooltips == null) {
                    result.columnTooltips = new LinkedHashMap<String, String>();
                }
                result.columnTooltips.put(key,
                        Localization.getString("form.query.remainingEstimate.tooltip",
                                Integer.toString(50)));
            } else {
                // Sums the field over all rows into one duration; rows whose value is null add
                // nothing.
                try {
                    DurationTime dur = new DurationTime(
                            DurationTimeFactory.ESTIMATE_UNITS, true);
                    dur.setCoefficients(new Fraction[2]);
                    for (Iterator iter = instances.iterator(); iter.hasNext();) {
                        IWorkItem wi = (IWorkItem) iter.next();
                        // Only rows the current user may read add to the sum, so the tooltip never
                        // includes values from hidden items.
                        if (dataService.getPersistencePolicy().canReadInstance(wi)) {
                            DurationTime value = (DurationTime) wi.getValue(key);
                            if (value != null) {
                                dur.add(value);
                            }
                        }
                    }
                    if (result.columnTooltips == null) {
                        result.columnTooltips = new LinkedHashMap<String, String>();
                    }
                    String value = dur.toString();
                    // When the summed duration renders as null or an empty string, the tooltip
                    // shows "0h" instead.
                    if (value != null && value.length() > 0) {
                        result.columnTooltips.put(key,
                                Localization.getString("form.workitem.tooltip.sum")
                                        + Localization.getString("definition.colon") + " " + value);
                    } else {
                        result.columnTooltips.put(key,
                                Localization.getString("form.workitem.tooltip.sum")
                                        + Localization.getString("definition.colon") + " " + "0h");
                    }

                } catch (Throwable t) {
                    // On any failure the error is logged and no tooltip is put for this key,
                    // though the tooltip map may already have been created.
                    logger.error("Error while calculating sum of estimates: " + t.getMessage(), t);
                }
            }
        } else {
            // A key missing from availableColumns gets no tooltip; a column whose tooltip is null
            // still gets an entry with a null value.
            JSTableColumn tableColumn = availableColumns.get(key);
            if (tableColumn != null) {
                if (result.columnTooltips == null) {
                    result.columnTooltips = new LinkedHashMap<String, String>();
                }

                result.columnTooltips.put(key, tableColumn.getTooltip());
            }
        }
    }

    /**
     * Only read-only tables have their values replaced with rendered ones; for editable tables, or
     * a null instance, nothing changes.
     */
    public static void replaceWithRenderedValues(IJSUIObject instance, boolean readOnly,
            Collection<String> exceptKeys, boolean isTreeTable) {
        if (readOnly && instance != null) {
            AbstractTransformer.replaceWithRenderedValues(instance, exceptKeys, false, false, true,
                    isTreeTable);
        }
    }

    /**
     * Turns a scope into query clauses joined to the filter with AND. For example, a scope with
     * project id "alpha" and no document or group path, plus filter "status:open", gives
     * "status:open AND project.id:alpha". A null scope returns the filter unchanged.
     */
    public static String handleScopeToQuery(IScope scope, String query) {
        if (scope == null) {
            return query;
        }

        // A module path is handled wholly by ModulesDataProvider, and none of the clauses below
        // are added.
        if (PortalService.getPortal().isModulesPath(scope.getDSPath())) {
            query = ModulesDataProvider.handleModuleQuery(scope, query);
        } else {
            StringBuilder sb = new StringBuilder();
            if (query != null) {
                sb.append(query.trim());
            }
            // The folder test comes before the plain path test, since a folder scope also has a
            // path but needs the folder query rather than the document query.
            if (scope.isDSFolder()) {

                ILocation location = projectService.getProject(scope.getProjectId())
                        .getLocation();
                location = location.append(scope.getDSPath());
                String workItemsQuery = manager.getFolderWorkItemsQuery(location);
                sb.append(" AND ").append(workItemsQuery);
            } else if (scope.getDSPath() != null) {
                ILocation location = projectService.getProject(scope.getProjectId())
                        .getLocation();
                location = location.append(scope.getDSPath());
                String workItemsQuery = manager.getDocumentWorkItemsQuery(location);
                sb.append(" AND ").append(workItemsQuery);
            } else if (scope.getProjectGroupPath() != null) {

                // An empty or "/" group path adds nothing, and because of the else-if chain the
                // project id clause is then not added either.
                String path = scope.getProjectGroupPath();
                if (!StringUtils.isEmpty(path) && !"/".equals(path)) {
                    // we are in a project group
                    buildGroupQuery(scope, sb);
                }
            } else if (scope.getProjectId() != null) {
                // Reached only when the scope has no document path and no group path at all.
                sb.append(" AND project.id:").append(scope.getProjectId());
            }
            query = sb.toString();
        }

        // With an empty or null filter the built string starts with " AND ", which is why the
        // result passes through ObjectPickerRequest.removeStartingAnd.
        query = ObjectPickerRequest.removeStartingAnd(query);
        return query;
    }

    /**
     * Appends the group's project clause to the given builder; the lookup of the group's projects
     * runs through doOutsideBaseline.
     */
    public static void buildGroupQuery(@NotNull final IScope scope,
            @NotNull final StringBuilder query) {
        dataService.doOutsideBaseline(new RunnableWEx<Void>() {
            public Void runWEx() throws Exception {
                buildGroupQueryImpl(scope, query);
                return null;
            }
        });
    }

    /**
     * Restricts the query to the readable projects in the group and its subgroups. For readable
     * projects with ids a and b it appends " AND (project.id:a OR project.id:b)"; if the group has
     * none, or none are readable, it appends a clause that matches nothing.
     */
    private static void buildGroupQueryImpl(@NotNull IScope scope, @NotNull StringBuilder query) {
        IPObjectList deepContainedProjects = getDeepContainedProjectsInGroup(scope);

        if (deepContainedProjects.size() > 0) {

            // now we must filter out the read protected projects
            for (Iterator<IProject> iter = deepContainedProjects.iterator(); iter.hasNext();) {
                IProject project = iter.next();
                // Unreadable projects are removed from the list in place, so the emptiness test
                // below sees only readable ones.
                if (!dataService.getPersistencePolicy().canReadInstance(project)) {
                    iter.remove();
                }
            }

            if (!deepContainedProjects.isEmpty()) {
                query.append(" AND (");
                for (Iterator<IProject> it = deepContainedProjects.iterator(); it.hasNext();) {
                    if (it.hasNext()) {
                        query.append("project.id:").append(it.next().getLocalId().getObjectName());
                        while (it.hasNext()) {
                            query.append(" OR project.id:").append(
                                    it.next().getLocalId().getObjectName());
                        }
                    }
                }
                query.append(')');
            }

        }

        /*
         * if there are no projects in a group or none of them is readable by
         * the user, show no results
         */
        if ((deepContainedProjects.isEmpty())) {
            query.append(" AND *:* AND NOT *:*");
        }
    }

    /**
     * Resolves the group from its path in the "default" repository with a slash put in front, so
     * "dept/team" becomes "/dept/team". The scope must have a non-null group path, and a group
     * must own that location.
     */
    @NotNull
    public static IPObjectList getDeepContainedProjectsInGroup(@NotNull IScope scope) {
        String projectGroupPath = scope.getProjectGroupPath();
        ILocation loc = Location.getLocationWithRepository("default",
                new StringBuilder("/").append(projectGroupPath).toString());
        IProjectGroup projectGroup = projectService.getProjectGroupOwningLocation(loc);
        return projectGroup.getDeepContainedProjects();
    }

    /**
     * Loads the given URIs inside a transaction with no no-value fields and hands the list to the
     * callback.
     */
    public static void loadInstances(final List uris, final List fieldIds,
            final boolean readOnly, final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            public void run() {
                callback.callback(loadInstances(uris, fieldIds, null, readOnly));
            }
        });
    }

    /**
     * Runs the column lookup inside a transaction and passes the columns to the callback as a list
     * in the map's order.
     */
    public static void getAvailableColumnsAsync(@NotNull final String prototype,
            @Nullable final IScope scope, @NotNull final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            public void run() {
                callback.callback(new ArrayList<JSTableColumn>(getAvailableColumns(prototype, scope)
                        .values()));
            }
        });
    }

    @NotNull
    public static Map<String, JSTableColumn> getAvailableColumns(@NotNull String prototype,
            @Nullable IScope scope) {
        return getAvailableColumns(prototype, scope, null);
    }

    /**
     * Builds columns keyed by field id, in display order. With a structure given, the prototype
     * and scope are ignored. Otherwise the order is: outline number for work items, the
     * prototype's key fields, calculated plan fields, then custom fields for the scope's context,
     * after which fields are removed for work items when the Liveplan policy does not allow them.
     */
    @NotNull
    public static Map<String, JSTableColumn> getAvailableColumns(@NotNull String prototype,
            @Nullable IScope scope, @Nullable StructureEnum structure) {
        if (structure != null) {
            return getStructureAvailableColumns(structure);
        }

        Map<String, JSTableColumn> result = new LinkedHashMap<String, JSTableColumn>();

        IPrototype prototypeObject = prototypeService.getPrototype(prototype);

        if ("WorkItem".equals(prototype)) {
            result.put("outlineNumber", new JSTableColumn("outlineNumber", Localization
                    .getString("field.WorkItem.outlineNumber.label"), 100, true, false));
        }
        if (prototypeObject != null) {
            @SuppressWarnings("rawtypes")
            Iterator iter = prototypeObject.getKeyNames().iterator();
            while (iter.hasNext()) {
                String id = (String) iter.next();
                // Projects skip their project group and location fields, so neither becomes a
                // column.
                if ("Project".equals(prototype)
                        && ("projectGroup".equals(id) || "location".equals(id))) {
                    continue;
                }

                JSTableColumn tableColumn = new JSTableColumn(id, "module".equals(id) ? Localization
                        .getString("definition.document") : JSSharedUtil.getFieldLabel(prototype,
                        id), 90, true, false);

                String fieldTooltip = AbstractTransformer.getFieldTooltip(id, prototype);
                if (fieldTooltip != null) {
                    tableColumn.tooltip = fieldTooltip;
                }

                result.put(id, tableColumn);
            }
        }

        if ("Plan".equals(prototype)) {
            addPlanCalculatedColumns(result);
        }

        // The context from the scope picks which custom fields apply; a custom field with the same
        // id as a built-in field replaces its column but, in a LinkedHashMap, keeps the earlier
        // position.
        IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
        List allCustomFields = dataService.getCustomFieldsService().getAllCustomFields(prototype,
                contextId);
        if (allCustomFields != null && !allCustomFields.isEmpty()) {
            for (Iterator iter = allCustomFields.iterator(); iter.hasNext();) {
                ICustomField field = (ICustomField) iter.next();
                JSTableColumn tableColumn = new JSTableColumn(field.getId(), field.getName(), 90,
                        true, false);
                tableColumn.tooltip = field.getDescription();
                result.put(field.getId(), tableColumn);
            }
        }

        // Removal comes last so that custom fields sharing an id with a hidden field are dropped
        // too.
        if ("WorkItem".equals(prototype) && !ReportsPolicy.getPolicy().canUseLiveplan()) {
            for (final Object element : WorkitemTransformer.fieldsToHideWhenCannotUseLiveplan) {
                final String key = (String) element;
                result.remove(key);
            }
        }

        return result;
    }

    /**
     * Columns for a structure type come from its key names, labelled and tooltipped under the
     * structure's enum name.
     */
    @NotNull
    private static Map<String, JSTableColumn> getStructureAvailableColumns(
            @NotNull StructureEnum structure) {
        Map<String, JSTableColumn> result = new LinkedHashMap<String, JSTableColumn>();

        String structureId = structure.name();
        IStructType strucType = prototypeService.getStructPrototype(structureId);

        for (final Object key : strucType.getKeyNames()) {
            String fieldId = (String) key;
            JSTableColumn tableColumn = new JSTableColumn(fieldId, JSSharedUtil.getFieldLabel(
                    structureId, fieldId), 90, true, false);

            String fieldTooltip = AbstractTransformer.getFieldTooltip(fieldId, structureId);
            if (fieldTooltip != null) {
                tableColumn.tooltip = fieldTooltip;
            }

            result.put(fieldId, tableColumn);
        }

        return result;
    }

    /**
     * Each calculated plan field gets a 150-pixel column whose label key is "field.Plan." plus the
     * field id plus ".label".
     */
    private static void addPlanCalculatedColumns(@NotNull Map<String, JSTableColumn> result) {
        for (String key : JSPlan.CALCULATED_FIELD_IDS) {
            result.put(
                    key,
                    new JSTableColumn(key, Localization.getString("field.Plan." + key + ".label"),
                            150, false, true));
        }
    }

    /**
     * Gives null when the scope is null or has no project id; otherwise the project must exist,
     * since its context id is read directly.
     */
    @Deprecated
    public static IContextId scopeToContextId(IScope scope) {
        IContextId contextId = null;
        if (scope != null && scope.getProjectId() != null) {
            contextId = projectService.getProject(scope.getProjectId()).getContextId();
        }
        return contextId;
    }

    /**
     * Fully loads each URI and, for read-only tables, replaces values with rendered ones.
     */
    public static List loadInstances(List uris, List fieldIds, List noValueFieldIds,
            boolean readOnly) {
        List result = new ArrayList();
        for (Iterator iter = uris.iterator(); iter.hasNext();) {
            // The try wraps each URI on its own, so a URI that fails to load is left out and the
            // rest still load; the result can then be shorter than the input, and its positions no
            // longer match those of the URIs.
            try {
                String uri = (String) iter.next();
                IJSUIObject loadInstance = PObjectDataProvider.loadInstance(uri, fieldIds, null,
                        noValueFieldIds, readOnly, false, null);
                replaceWithRenderedValues(loadInstance, readOnly, null, false);
                result.add(loadInstance);
            } catch (Exception e) {
                System.out.print(readOnly);
            }
        }
        return result;
    }
}
