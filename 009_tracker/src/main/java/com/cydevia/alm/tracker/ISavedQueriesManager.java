package com.cydevia.alm.tracker;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Service to manage saved queries. Saved queries can be private to a user, global for a project or global for whole Alm Server.
 */
public interface ISavedQueriesManager {

    /**
     * Returns all queries visible by the user within the given project.
     * 
     * @param currentProject
     *            project within which the queries are defined, or <code>null</code> for global scope
     * @param user
     *            user for which to return user queries, or <code>null</code> not to return user queries
     * @return List of saved queries.
     */
    List getSavedQueries(IProject currentProject, IUser user);

    /**
     * Saves a query of the given type.
     *
     * @param project <code>null</code> makes a global query (available within all projects)
     */
    void saveQuery(int type, IProject project, IUser user, String name, String query);

    /**
     * Creates a global query visible within all projects for all users
     */
    void saveGlobalQuery(String name, String query);

    /**
     * Creates a query visible within the given project for all users
     */
    void saveProjectQuery(IProject project, String name, String query);

    /**
     * Creates a query visible within all projects for the given user
     */
    void saveUserQuery(IUser user, String name, String query);

    /**
     * Creates a default query visible within a project for the given user.
     * A default query is a user specific query selected by default within the given
     * project.
     */
    void saveUserDefaultQuery(@NotNull IUser user, @NotNull String project, @NotNull String query);

    /**
     * @param project
     *            - <code>null</code> for global (within all projects) query
     */
    void removeSavedQuery(int type, IProject project, IUser user, String name);

}
