package com.cydevia.alm.projects;

import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import javax.security.auth.Subject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Service that provides access to projects and users in Cydevia.
 *
 *
 */
public interface IProjectService {

    /**
     * Gets the dataservice from the current environment.
     * @return dataservice
     */
    IDataService getDataService();

    /**
    * Creates a new user with the given id.
    * @param userId user id
    * @return user
    */
    IUser createUser(String userId);

    /**
     * Deletes given user
     * @param user
     */
    void deleteUser(IUser user);

    /**
     * Gets user by id
     * @param userId user id
     * @return user
     */
    IUser getUser(String userId);

    /**
     * Gets URL of the user avatar
     * @param userId user id
     * @return avatar URL
     */
    public String getUserAvatarURL(String userId);

    /**
     * Gets user that is currently logged in.
     * @return current user
     */
    IUser getCurrentUser();

    /**
     * @return all users
     */
    IPObjectList getUsers();

    /**
     * Gets all users that are participants in the provided {@link IProject}
     *
     * @param project
     * @return list of {@link IUser}
     */
    IPObjectList getProjectUsers(IProject project);

    /**
     * Gets all users that are NOT participants in the provided {@link IProject}
     *
     * @param project
     * @return list of {@link IUser}
     */
    IPObjectList getUsersNotInProject(IProject project);

    /**
     * @param project project whose participants are searched
     * @param query search string
     * @param sort sort specification
     * @return list of {@link IUser} that are participants of provided {@link IProject}
     */
    IPObjectList searchProjectUsers(IProject project, String query, String sort);

    /**
     * @param query search string
     * @return {@link IUser}s
     */
    IPObjectList searchUsers(String query);

    /**
     * @param query see {@link IProjectService#searchUsers(String)}
     * @param sort sort specification
     * @return {@link IUser}s
     */
    IPObjectList searchUsers(String query, String sort);

    /**
     * @param query see {@link IProjectService#searchUsers(String)}
     * @return number of users that suffice to given query
     */
    int countUsers(String query);

    /**
     * @return root {@link IProjectGroup}
     */
    IProjectGroup getRootProjectGroup();

    /**
     * Search projects by given query in the whole repository.
     * @param query search string
     * @return {@link IProject}s
     */
    IPObjectList searchProjects(String query);

    /**
     * Search projects by given query in the whole repository.
     * @param query search string
     * @param sort sort specification
     * @return {@link IProject}s
     */
    IPObjectList searchProjects(String query, String sort);

    /**
     * @param query see {@link IProjectService#searchProjects(String)}
     * @return number of projects that suffice to given query
     */
    int countProjects(String query);

    /**
     * Gets the Lifecycle Manager from the current environment.
     *
     * @return The Lifecycle Manager
     */
    IProjectLifecycleManager getLifecycleManager();

    /**
     * Gets the project at the given location.
     *
     * @param projectLocation
     *            Project location
     * @return project
     */
    IProject getProjectAtLocation(ILocation projectLocation);

    /**
     * Gets the project that owns the given location, which may lie anywhere inside the project
     * rather than at its root.
     */
    IProject getProjectOwningLocation(ILocation location);

    /**
     * Gets project for the given context id.
     *
     * @param projectId
     *            context id of the project
     * @return project
     */
    @Nullable IProject getProjectForContextId(IContextId projectId);

    /**
     * Gets the project group at the given location within the repository.
     *
     * @param location
     *            The location of the project group.
     * @return {@link IProjectGroup}
     */
    IProjectGroup getProjectGroupAtLocation(ILocation location);

    /**
     * Gets project group owning the given location within the repository.
     *
     * @param location
     *            A location within the repository.
     * @return owning project group
     */
    IProjectGroup getProjectGroupOwningLocation(ILocation location);

    /**
     * Gets project group for the given context id.
     *
     * @param projectId
     *            context id of the project group
     * @return project group instance
     */
    IProjectGroup getProjectGroupForContextId(IContextId projectId);

    /**
     * Gets project group for the given path with slashes
     * @param projectGroupPath
     * @return project group
     */
    @NotNull IProjectGroup getProjectGroupForPath(@Nullable String projectGroupPath);

    /**
     * Gets project by its id.
     *
     * @param projectId
     * @return project
     */
    IProject getProject(String projectId);

    /**
     * Gets structure group at the given location
     * @param location
     * @return structure group
     */
    IGroupEntity getGroupEntityAtLocation(ILocation location);

    /**
     * Gets structure group owning the given location
     * @param location
     * @return structure group owning the given location
     */
    IGroupEntity getGroupEntityOwningLocation(ILocation location);

    /**
     * Find structure group by its id
     * @param id
     */
    IGroupEntity getGroupEntityForContextId(IContextId id);

    /**
     * Gets instance with access to LDAP synchronization
     */
    ILDAPUserSynchronization getLDAPUserSynchronization();
    
    /**
     * Login to Cydevia.
     * @param username user name
     * @param password password
     * @param source optional user source name
     * @return subject for valid user
     * @throws AuthenticationFailedException when credentials are invalid
     * @throws LoginDeniedException when login is denied
     */
    Subject login(String username, String password, String source) 
      throws AuthenticationFailedException, LoginDeniedException;

    /**
     * Check token and create subject for valid user.
     * @param userId id of user to be logged in
     * @param token login token
     * @return subject for valid user
     * @throws AuthenticationFailedException when authentication fails
     */
    @NotNull 
    Subject loginWithToken(@NotNull String userId, @NotNull String token) throws AuthenticationFailedException;
    
    /**
     * Tracks modifications in the repository for the given filter.
     * @param queryNamesList filter
     * @return modifications information
     */
public String hasBeenModifiedSince(String queryNamesList);
}
