package com.cydevia.alm.tracker.spi.workflow.conditions;

import com.cydevia.alm.tracker.IModuleManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.WorkItemUtils;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * This condition fails if the module contains WIs matching the parametrized query. Revisioned WIs are checked
 * in their own revision.
 *
 */
public class ContainsNoMatchingWorkItemsCondition extends AbstractWorkflowCondition<IModule> {

    /**
     * Argument name of the query that document work items must not match.
     */
    @NotNull private static final String QUERY = "query";

    /**
     * This method compares query results with WIs in document. It removes the revisioned WIs of the document from the
     * query results and then checks those revisioned work items against the given query in their revision.
     *
     * @return failure message or null
     */
    @Nullable
    private String checkWorkItems(@Nullable String query, @NotNull IModule module, @NotNull IDataService dataService,
                                  @NotNull IPObjectList<IWorkItem> workItems) {
        List<IWorkItem> wis = new ArrayList<>(workItems);
        Map<String, List<IWorkItem>> revisionedMap = new HashMap<>();
        List<IWorkItem> moduleWIs = getContainedWorkItems(module);
        for (IWorkItem wi : moduleWIs) {
            String revision = wi.getRevision();
            // A revision combined with a different owning module means the item is referenced from
            // another document at a fixed revision.
            if ((revision != null) && !module.equals(wi.getModule())) {
                List<IWorkItem> list = revisionedMap.get(revision);
                if (list == null) {
                    list = new ArrayList<>();
                    revisionedMap.put(revision, list);
                }
                list.add(wi);
                // Drops every head result with the same ID and project, because the head state
                // does not apply to this reference.
                Iterator<IWorkItem> iterator = wis.iterator();
                while (iterator.hasNext()) {
                    IWorkItem orig = iterator.next();
                    if (orig.getId().equals(wi.getId()) && orig.getProjectId().equals(wi.getProjectId())) {
                        iterator.remove();
                    }
                }
            }
        }

        wis.addAll(checkRevisionedWIs(revisionedMap, query, dataService));

        if (!wis.isEmpty()) {
            IWorkItem wi = wis.get(0);
            // The query is shortened to 15 characters for the message, and only the first
            // offending item is named, even when there are several.
            String shortenedQuery = StringUtils.getShortened(query, 15, true);
            if (wis.size() == 1) {
                return Localization.getString("workflow.condition.containsNoMatchingWorkItems.failed.oneWorkItem",
                        new String[]{wi.getId(), shortenedQuery});
            } else {
                return Localization.getString("workflow.condition.containsNoMatchingWorkItems.failed.moreWorkItems",
                        new String[]{wi.getId(), shortenedQuery});
            }
        }
        return null;
    } // checkWorkItems()


    /**
     * This returns a list of work items of the given module without those listed in
     * {@link IModule#getUnreferencedWorkItems()}.
     */
    @NotNull
    private List<IWorkItem> getContainedWorkItems(@NotNull IModule module) {
        List<IWorkItem> moduleWIs = module.getAllWorkItems();
        moduleWIs.removeAll(module.getUnreferencedWorkItems());
        return moduleWIs;
    }


    /**
     * This checks revisioned WIs against the given query, revision by revision. The matching WIs of the first
     * revision that has any are returned.
     *
     * @param revisionedMap map of all revisioned work items
     * @param query query to check
     * @return matching revisioned WIs or empty collection
     */
    @NotNull
    private List<IWorkItem> checkRevisionedWIs(@NotNull Map<String, List<IWorkItem>> revisionedMap, @Nullable String query, @NotNull IDataService dataService) {
        IQueryHelper queryHelper = dataService.getQueryHelper();

        for (Map.Entry<String, List<IWorkItem>> entry : revisionedMap.entrySet()) {
            String idQuery = WorkItemUtils.createQueryForWorkItemsCollection(entry.getValue());
            if (idQuery == null) {
                // this means that no IDs were provided
                continue;
            }

            String wiQuery = queryHelper.andQuery(query, idQuery);
            IPObjectList<IWorkItem> revisionResult = dataService.searchInstancesInBaseline("WorkItem", wiQuery, null,
                    entry.getKey());

            if (revisionResult != null && !revisionResult.isEmpty()) {
                // revisioned WIs matching the query were found
                return revisionResult;
            }
        }

        return Collections.emptyList();
    }


    @Override
    @Nullable
    public String passesConditionWithFailureMessage(@NotNull ICallContext<IModule> context, @NotNull IArguments arguments) {
        String query = arguments.getAsString(QUERY);

        IModule module = context.getTarget();
        ITrackerService trackerService = context.getTrackerService();
        IDataService dataService = trackerService.getDataService();
        IModuleManager moduleManager = trackerService.getModuleManager();

        // Limits the search to work items stored in the document's location.
        String documentLocationQuery = moduleManager.getModuleWorkItemsQuery(module.getProject(), module.getModuleLocation(), true);

        IQueryHelper queryHelper = dataService.getQueryHelper();
        String finalQuery = queryHelper.andQuery(query, documentLocationQuery);

        // Combines the document location query with the argument query through the query helper,
        // which decides how a null argument query is handled.
        IPObjectList<IWorkItem> workItems = trackerService.queryWorkItems(finalQuery, null);

        return checkWorkItems(query, module, dataService, workItems);
    }

} // end ContainsNoMatchingWorkItemsCondition
