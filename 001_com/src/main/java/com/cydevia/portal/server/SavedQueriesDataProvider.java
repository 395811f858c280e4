/*
 * Bridges the web client's saved-query objects and the tracker's saved-queries manager. Loading
 * asks the manager for the current user's queries in a project and copies each into a
 * JSSavedQuery. Saving and removing first resolve the project, and for single saves the user, and
 * then call the manager for each entry. The tracker service is looked up once and shared by every
 * static method, and the private constructor keeps the class from being instantiated.
 */
package com.cydevia.portal.server;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ISavedQueriesManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.SavedQuery;
import com.cydevia.alm.tracker.web.internal.shared.JSSavedQuery;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SavedQueriesDataProvider {

    /**
     * Looked up the first time the class is used; the same service instance then serves every
     * later call on every thread.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    
    private SavedQueriesDataProvider() {}
    
    public static List loadSavedQueries(String projectId) {
        ISavedQueriesManager manager = trackerService.getSavedQueriesManager();
        IProject project = null;
        // Both a null and an empty projectId leave project null, so the manager is asked for
        // queries without a project.
        if (projectId != null && projectId.length() > 0) {
            project = trackerService.getProjectsService().getProject(projectId);
        }
        List queries = manager.getSavedQueries(project, trackerService.getProjectsService().getCurrentUser());
        List result = new ArrayList();
        // Each SavedQuery is copied field by field into a JSSavedQuery, giving one entry per
        // returned query in the same order.
        for (Iterator iter = queries.iterator(); iter.hasNext();) {
            SavedQuery savedQuery = (SavedQuery) iter.next();
            result.add(new JSSavedQuery(savedQuery.scope, savedQuery.name, savedQuery.query, savedQuery.isDefault));
        }
        return result;
    }

    /**
     * Runs the three-argument saveQueries inside a transaction and passes its result, which is
     * always null, to the callback from within that same transaction, so the callback runs before
     * the transaction ends; if saving throws, the callback is never called.
     */
    public static void saveQueries(final String prototypeName, final String projectId, final List queries, final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            public void run() {
                callback.callback(saveQueries(prototypeName, projectId, queries));
            }
        });
    }

    public static Object saveQueries(String prototypeName, String projectId, List queries) {
        IProject project = null;
        if (projectId != null) {
            project = trackerService.getProjectsService().getProject(projectId);
        } 
        ISavedQueriesManager manager = trackerService.getSavedQueriesManager();
        for (Iterator iter = queries.iterator(); iter.hasNext();) {
            JSSavedQuery jsQuery = (JSSavedQuery) iter.next();
            // Entries with a null or empty name or query are skipped without error; the rest are
            // saved for the current user with their own scope, all under the single project
            // resolved above.
            if (jsQuery.query != null && jsQuery.query.length() > 0 && jsQuery.name != null && jsQuery.name.length() > 0) {
                manager.saveQuery(jsQuery.scope, project, trackerService.getProjectsService().getCurrentUser(), jsQuery.name, jsQuery.query);
            }
        }
        return null;
    }

    public static void saveQuery(int scope, String projectId, String userId, String name, String query, boolean isDefault) {
        IProject project = null;
        if (projectId != null) {
            project = trackerService.getProjectsService().getProject(projectId);
        } 
        ISavedQueriesManager manager = trackerService.getSavedQueriesManager();
        IUser user;
        // A null userId means the current user; any other value is looked up by id.
        if (userId == null) {
            user = trackerService.getProjectsService().getCurrentUser();
        } else {
            user = trackerService.getProjectsService().getUser(userId);
        }
        // A default query goes through saveUserDefaultQuery, which takes neither scope nor
        // project, so both are ignored when isDefault is true.
        if (isDefault) {
            manager.saveUserDefaultQuery(user, name, query);
        } else {
            manager.saveQuery(scope, project, user, name, query);
        }
    }

    public static Object removeSavedQueries(String projectId, List removed) {
        IProject project = null;
        if (projectId != null) {
            project = trackerService.getProjectsService().getProject(projectId);
        } 
        ISavedQueriesManager manager = trackerService.getSavedQueriesManager();
        for (Iterator iter = removed.iterator(); iter.hasNext();) {
            JSSavedQuery jsQuery = (JSSavedQuery) iter.next();
            // Removal matches on scope, project, current user and name only; the query text of
            // each JSSavedQuery plays no part.
            manager.removeSavedQuery(jsQuery.scope, project, trackerService.getProjectsService().getCurrentUser(), jsQuery.name);
        }
        return null;
    }
}
