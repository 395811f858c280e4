/*
 * Builds the tracker overview summary for one scope on the server. getReportData fills a
 * TrackerOverviewData in three steps that share only the project id taken from the scope. First it
 * counts the project's work items that have no resolution value. Then it converts the project's
 * nearest time point for the client. Last it fills a table with at most five work items matched by
 * the scope query, each transformed and then given rendered field values.
 */
package com.cydevia.alm.reports.server;

import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.alm.qcentre.util.QueryUtils;
import com.cydevia.alm.reports.shared.TrackerOverviewData;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.transformer.AbstractTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;
import java.util.List;

public class TrackerOverviewDataProvider {

    /**
     * Looked up through the platform once, when the class initialises, and shared by every call.
     */
    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);

    public static TrackerOverviewData getReportData(IScope scope) throws Exception {
        String projectId = scope.getProjectId();
        TrackerOverviewData data = new TrackerOverviewData();
        // Marks the result as present; dueDate is never filled here and stays null.
        data.exists = true;

        // Unresolved work items
        int unsechduled = QueryUtils.getItemQuerySize("*:* AND NOT HAS_VALUE:resolution", projectId);
        data.unsheduledWorkItems = unsechduled;

        // time points
        ITimePoint timePoint = ProjectUtils.getTrackerService().getTimePointsManager().getNearestTimePoint(projectId);
        // With no nearest time point, nextTimePoint stays null.
        if(timePoint != null) {
            data.nextTimePoint = PObjectDataProvider.transformInstance(timePoint, null, false, null, null, true, false, null);
        }

        // up to five most recently created work items in scope
        String query = PObjectTableDataProvider.handleScopeToQuery(scope, null);
        IPObjectList instances = dataService.searchInstances("WorkItem", query, "~created");
        JSUIOTableData result = new JSUIOTableData();
        List fieldIdsForRendering = new JSWorkItem().getFieldIdsForRendering();
        // A copy of the rendering list plus created and author, so those two values are loaded;
        // only the rendering list is passed to replaceWithRenderedValues below.
        List fieldIdsForTransform = new ArrayList(fieldIdsForRendering);
        fieldIdsForTransform.add("created");
        fieldIdsForTransform.add("author");
        ArrayList<IJSUIObject> fullLoadedItems = new ArrayList<IJSUIObject>();
        // Takes min(5, size) results: 3 matches give 3 rows, 12 matches give 5.
        for(int i = 0; i < Math.min(5, instances.size()); i++) {
            IJSUIObject instance = PObjectDataProvider.transformInstance((IPObject) instances.get(i), fieldIdsForTransform, false, null, null, true, false, null);
            AbstractTransformer.replaceWithRenderedValues(instance, fieldIdsForRendering, false, false, true, false);
            fullLoadedItems.add(instance);
        }
        result.fullLoadedItems = fullLoadedItems;
        data.workitems = result;

        return data;
    }

}
