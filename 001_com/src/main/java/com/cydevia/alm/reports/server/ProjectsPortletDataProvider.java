/*
 * Answers a table request with one fully loaded row for each project returned by
 * getDeepContainedProjects on the scope's project group. The lookup, the row building and the
 * callback all run inside one transaction through TransactionalExecuter, and the result reaches
 * the caller only through the callback.
 */
package com.cydevia.alm.reports.server;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;

import java.util.ArrayList;
import java.util.Iterator;

public class ProjectsPortletDataProvider {

    public static void getProjects(final IScope scope, String sort, boolean deep, final ArrayList<JSTableColumn> fieldIds, final IJSRPCCallback callback)throws Exception {
    	
    	// The callback is invoked from inside the Runnable, so the client receives the data while
    	// the transaction is still open.
    	TransactionalExecuter.executeInTransaction(new Runnable() {
			
			@Override
			public void run() {
		        String projectGroupPath = scope.getProjectGroupPath();
		        // The scope path is made absolute: null maps to "/" and "x/y" maps to "/x/y".
		        if (projectGroupPath == null) {
		            projectGroupPath = "/";
		        } else {
		            projectGroupPath = "/" + projectGroupPath;
		        }
		        IProjectGroup projectGroup = ProjectUtils.getProjectGroup(projectGroupPath);
		        IPObjectList projects = projectGroup.getDeepContainedProjects();

		        JSUIOTableData result = new JSUIOTableData();
		        ArrayList<IJSUIObject> fullLoadedItems = new ArrayList<IJSUIObject>();
		        Iterator iterator = projects.iterator();

		        while (iterator.hasNext()) {
		            IProject project = (IProject) iterator.next();
		            // Each project is converted with fieldIds as its columns, and its values are
		            // then replaced with their rendered forms before the row is kept.
		            IJSUIObject instance = PObjectDataProvider.transformInstance(project, fieldIds, false, null, null, true, false, null);
		            PObjectTableDataProvider.replaceWithRenderedValues(instance, true, null, false);
		            fullLoadedItems.add(instance);
		        }

		        // Every row is already in fullLoadedItems, so the list of remaining URIs is left
		        // empty and no default sort columns are set.
		        result.fullLoadedItems = fullLoadedItems;
		        result.defaultColumns = fieldIds;
		        result.remainingItemUris = new ArrayList<>();
		        result.defaultSortColumns = new ArrayList<>();
		        callback.callback(result);}
    	});
    }

}
