/*
 * Looks up projects, project groups and users through the data service, turning project ids, user
 * ids, context ids and repository locations into persistent objects. Location-based lookups
 * resolve a context through the context service, ask the project recognizer for that context's
 * object URI and fetch the instance from the data service. Project-user queries are built as
 * OR-joined id clauses over the users holding a role in the project's context. Password login goes
 * to one lazily built LoginManager that receives the setter-injected security, transaction and
 * config services, so the values set before the first login call are the ones it gets.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.ILDAPUserSynchronization;
import com.cydevia.alm.projects.IProjectLifecycleManager;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.LoginDeniedException;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.spi.PObjectList;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.security.auth.TokenLoginManager;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.security.auth.Subject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProjectService implements IProjectService {
    
    private final IDataService ds;
    private final IContextService cs;
    private final IProjectLifecycleManager projectLifecycleManager;
    private final IProjectRecognizer projectRecognizer;

    private ILDAPUserSynchronization ldapUserSync = null;
    /**
     * Set through a setter after construction, so this stays null until setSecurityService runs;
     * the same holds for the two fields below.
     */
    private ISecurityService securityService;
    private ITransactionService txService;
    private IRepositoryConfigService configService;
    /**
     * Volatile so the double-checked locking in getLoginManager publishes a fully configured
     * manager to other threads.
     */
    private volatile LoginManager loginManager = null;

    public ProjectService(IDataService ds, IContextService cs, IProjectLifecycleManager plm, IProjectRecognizer pr) {
        this.ds = ds;
        this.cs = cs;
        this.projectLifecycleManager = plm;
        this.projectRecognizer = pr;
    }
    
    public void setConfigService(IRepositoryConfigService configService) {
        this.configService = configService;
    }
    
    public void setSecurityService(ISecurityService securityService) {
        this.securityService = securityService;
    }
    
    public void setTransactionService(ITransactionService txService) {
        this.txService = txService;
    }
    
    @Override
    public IProjectLifecycleManager getLifecycleManager() {
        return projectLifecycleManager;
    }

    /**
     * Project ids that, when running from tests, are first looked up by a search query rather than
     * by a direct object id.
     */
    private static final List<String> buildTestProjects = Arrays.asList("test-eclipse-java", "test-maven2-parent-fail",
            "test-maven2", "test-maven2-desc", "test-maven1", "test-maven2-prebuiltdep-b", "test-ant",
            "test-maven2-prebuiltdep-a", "test-shell", "test-maven2-failtest", "test-maven2-rebuiltdep-b",
            "test-maven2-custom", "test-maven2-ingroup", "test-maven2-rebuiltdep-a", "test-maven2-globprops",
            "test-auto", "test-maven2-ignorefail", "test-maven2-tag", "test-maven2-fail", "test-maven2-parent",
            "test-eclipse-plugins", "test-maven2-descprops");

    @Override
    public IProject getProject(String projectId) {
        if (projectId == null) {
            throw new IllegalArgumentException("projectId is null");
        }
        
        // Test-only path: if the id is listed and the search finds a match, the first hit is
        // returned; otherwise the normal direct lookup below still runs.
        if (CydeviaProperties.RUNNING_FROM_TESTS) {
            if (buildTestProjects.contains(projectId)) {
                // For "test-ant" this builds the query id:"test-ant", which matches on the quoted
                // id value.
                String query = new StringBuilder().append("id:\"").append(projectId).append("\"").toString();
                IPObjectList<IProject> list = ds.searchInstances("Project", query, null);
                if (!list.isEmpty()) {
                    return list.get(0);
                }
            }
        }
        
        // A project lives in its own context, named by the project id within cluster "default",
        // and is stored there under a local id of type "Project" with the same id.
        IContextId contextId = ContextId.getContextIdFromClusterAndContext("default", projectId);
        ILocalId localId = LocalId.getLocalId("Project", projectId);
        IObjectId objectId = ObjectId.getCrossContextObjectId(contextId, localId);
        
        return (IProject) ds.getInstance(objectId);
    }
    
    @Override
    public IProjectGroup getRootProjectGroup() {
        IContextId contextId = ContextId.getGlobalContextId();
        IObjectId objectId = ProjectsPersitenceModule.createProjectGroupObjectId(contextId);
        return (IProjectGroup) ds.getInstance(objectId);
    }
    
    @Override
    public IUser createUser(String loginName) {
        // The login name becomes the new user's "id" value; nothing else is set here.
        IUser user = (IUser) ds.createInstance("User");
        user.setValue("id", loginName);
        return user;
    }

    @Override
    public void deleteUser(IUser user) {
        ds.delete(user);
    }
    
    @Override
    public IPObjectList getUsers() {
        // A null query with the default "name" sort from searchUsers(String), so this returns the
        // users sorted by name.
        return searchUsers(null);
    }

    @Override
    public IPObjectList getProjectUsers(IProject project) {
        if (project == null)
            throw new IllegalArgumentException();
        List<IUser> projectUsers = new LinkedList<IUser>();
        // Copied into a mutable list so it can be sorted; the result therefore lists users in
        // ascending user-id order, each resolved through getUser.
        List<String> userIds = new ArrayList<String>(ds.getSecurityService().getUsersWithContextRole(project.getContextId()));
        Collections.sort(userIds);
        for (Iterator<String> iter = userIds.iterator(); iter.hasNext();) {
            String userId = iter.next();
            projectUsers.add(getUser(userId));
        }
        
        return new PObjectList(ds, projectUsers);
    }
    
    @Override
    public IPObjectList searchProjectUsers(IProject project, String query, String sort) {
        if (project == null)
            throw new IllegalArgumentException();
        
        // An empty clause means no user holds a role in the project, and an empty list is returned
        // instead of running a search.
        String projectUsersQuery = getPojectUsersQuery(project);
        if (projectUsersQuery == null || projectUsersQuery.length() == 0)
            return IPObjectList.EMPTY_POBJECTLIST;

        // A null or blank query falls back to the plain project-user clause. Otherwise both are
        // ANDed: for the query name:bob and users a and b, this gives "(name:bob) AND (id:a OR
        // id:b)", with ids in their escaped form.
        if (query == null)
            query = projectUsersQuery;
        else {
            query = query.trim();
            if (query.length() == 0)
                query = projectUsersQuery;
            else 
                query = new StringBuilder().append('(').append(query).append(") AND (").append(projectUsersQuery).append(')').toString();
        }
        
        return getDataService().searchInstances(getDataService().getPrototype("User"), query, sort);
    }
    
    /**
     * Builds "id:x OR id:y ..." from the users with a role in the project context, keeping the
     * order in which the security service returns them; with no such users the result is an empty
     * string.
     */
    private String getPojectUsersQuery(IProject project) {
        List<String> userIds = new ArrayList<String>(ds.getSecurityService().getUsersWithContextRole(project.getContextId()));
        StringBuffer buf = new StringBuffer();
        IQueryHelper queryHelper = getDataService().getQueryHelper();
        boolean first = true;
        for (Iterator<String> iter = userIds.iterator(); iter.hasNext();) {
            String id = iter.next();
            if (first)
                first = false;
            else
                buf.append(" OR ");
            // Each id is escaped by the data service's query helper before it is put into the
            // query, so ids are matched as literal values.
            buf.append("id").append(':').append(queryHelper.escapeQueryPart(id));
        }
        return buf.toString();
    }
    
    @Override
    public IPObjectList getUsersNotInProject(IProject project) {
        String pojectUsersQuery = getPojectUsersQuery(project);
        // With no project users, every user qualifies, so the plain name-sorted user list is
        // returned.
        if (pojectUsersQuery.length() == 0) { // no user in project
            return getUsers();
        }

        // "*:*" matches all users, and the NOT clause removes the project's users, for example
        // "*:* AND NOT (id:a OR id:b)", sorted by name.
        return getDataService().searchInstances(
                getDataService().getPrototype("User"), new StringBuilder().append("*:* AND NOT (").append(pojectUsersQuery).append(')').toString(),
                        "name");
    }
    
    @Override
    public int countProjects(String query) {
        return ds.getInstancesCount("Project", query);
    }

    @Override
    public IPObjectList searchProjects(String query) {
        return searchProjects(query, null);
    }
    
    @Override
    public IPObjectList searchProjects(String query, String sort) {
        return ds.searchInstances("Project", query, sort);
    }

    @Override
    public IPObjectList searchUsers(String query) {
        return searchUsers(query, "name");
    }
    
    @Override
    public IPObjectList searchUsers(String query, String sort) {
        return ds.searchInstances("User", query, sort);
    }

    @Override
    public int countUsers(String query) {
        return ds.getInstancesCount("User", query);
    }
    
    @Override
    public IUser getCurrentUser() {
        // Null when the security service reports no current user; no lookup is attempted then.
        String currentUserId = ds.getSecurityService().getCurrentUser(); 
        if (currentUserId == null) {
            return null;
        }
        return getUser(currentUserId);
    }
    
    @Override
    public IUser getUser(String userId) {
        // Unlike projects, users are stored in the global context for "default", so one user id
        // maps to the same object whatever project is involved.
        ILocalId localId = LocalId.getLocalId("User", userId);
        IContextId contextId = ContextId.getGlobalContextId("default");
        IObjectId objectId = ObjectId.getCrossContextObjectId(contextId, localId);
        return (IUser) ds.getInstance(objectId);
    }

    private static final String NO_USER_AVATAR = "/cydevia/ria/images/avatar.png";
    
    /**
     * @param userId
     * @return avatar URL of the user, or the default avatar URL if userId is null
     */
    @Override
    public String getUserAvatarURL(String userId) {
        if (userId != null) {
            // The looked-up user is dereferenced directly; only a null userId gets the default
            // avatar path.
            return getUser(userId).getAvatarURL();
        } else {
            return NO_USER_AVATAR;
        }
    }
    
    @Override
    public IDataService getDataService() {
        return ds;
    }
    
    @Override
    public IGroupEntity getGroupEntityAtLocation(ILocation loc) {
        // This lookup passes false and can return null, which is passed on as null. The Owning
        // variants pass true and use the context without a null check.
        IContext context = cs.getLocationContext(loc, false);
        if (context == null) {
            return null;
        }
        return getGroupEntityForContextId(context.getId());
    }

    @Override
    public IGroupEntity getGroupEntityOwningLocation(ILocation loc) {
        IContext context = cs.getLocationContext(loc, true);
        return getGroupEntityForContextId(context.getId());
    }
    
    @Override
    public IGroupEntity getGroupEntityForContextId(IContextId contextId) {
        cs.getContextforId(contextId);
        SubterraURI uri = projectRecognizer.getContextObjectURI(contextId);
        return (IGroupEntity) ds.getInstance(uri);
    }
    
    @Override
    public IProject getProjectAtLocation(ILocation loc) {
        IContext context = cs.getLocationContext(loc, false);
        // Only contexts of project nature are treated as projects; any other nature or a missing
        // context gives null.
        if (context == null || !ContextNature.PROJECT_NATURE.equals(context.getNature())) {
            return null;
        }
        return getProjectForContextId(context.getId());
    }

    @Override
    public IProject getProjectOwningLocation(ILocation loc) {
        IContext context = cs.getLocationContext(loc, true);
        if (!ContextNature.PROJECT_NATURE.equals(context.getNature())) {
            return null;
        }
        return getProjectForContextId(context.getId());
    }

    @Override
    public IProject getProjectForContextId(IContextId contextId) {
        cs.getContextforId(contextId);
        SubterraURI uri = projectRecognizer.getContextObjectURI(contextId);
        IPObject obj = ds.getInstance(uri);
        // The URI may resolve to a non-project object, and any such object yields null instead of
        // a cast failure.
        if (obj instanceof IProject) {
            return (IProject) obj;
        }
        return null;
    }
    
    @Override
    public IProjectGroup getProjectGroupAtLocation(ILocation loc) {
        IContext context = cs.getLocationContext(loc, false);
        // The reverse of getProjectAtLocation: any context that is not of project nature is
        // treated as a project group.
        if (context == null || ContextNature.PROJECT_NATURE.equals(context.getNature())) {
            return null;
        }
        return getProjectGroupForContextId(context.getId());
    }

    @Override
    public IProjectGroup getProjectGroupOwningLocation(ILocation loc) {
        IContext context = cs.getLocationContext(loc, true);
        
        SubterraURI uri = projectRecognizer.getContextObjectURI(context.getId());
        
        IPObject obj = ds.getInstance(uri);
        // A location inside a project resolves to that project's group. The object is assumed to
        // be either a group or a project, so any other type makes the cast throw.
        if (obj instanceof IProjectGroup) {
            return (IProjectGroup) obj;
        }
        return ((IProject) obj).getProjectGroup();
    }

    @Override
    public IProjectGroup getProjectGroupForContextId(IContextId contextId) {
        cs.getContextforId(contextId);

        SubterraURI uri = projectRecognizer.getContextObjectURI(contextId);
        IPObject obj = ds.getInstance(uri);
        if (obj instanceof IProjectGroup) {
            return (IProjectGroup) obj;
        }
        return null;
    }
    
    @NotNull
    @Override
    public IProjectGroup getProjectGroupForPath(@Nullable String projectGroupPath) {
        // Normalizes the path to an absolute form: null becomes "/", and "a/b" becomes "/a/b",
        // before it is resolved in repository "default".
        String slash = "/";
        if (projectGroupPath == null) {
            projectGroupPath = slash;
        }
        if (!projectGroupPath.startsWith(slash)) {
            projectGroupPath = new StringBuilder().append(slash).append(projectGroupPath).toString();
        }
        ILocation loc = Location.getLocationWithRepository("default", projectGroupPath);
        // The owning lookup is what supplies the non-null result declared here; the root path "/"
        // resolves to whatever group owns the repository root.
        return getProjectGroupOwningLocation(loc);
    }

    @Override
    public ILDAPUserSynchronization getLDAPUserSynchronization() {
        return ldapUserSync;
    }

    public void setLdapUserSynchronization(ILDAPUserSynchronization ldapUserSync) {
        this.ldapUserSync = ldapUserSync;
    }
    
    private LoginManager getLoginManager() {
        // Double-checked locking: the unsynchronized read handles the common case, and the second
        // check inside the lock stops two threads from both building a manager.
        if (loginManager == null) {
            synchronized (this) {
                if (loginManager == null) {
                    // The manager is fully configured before it is assigned to the volatile field,
                    // so no thread can see it half set up.
                    LoginManager manager = new LoginManager();
                    manager.setSecurityService(securityService);
                    manager.setTransactionService(txService);
                    manager.setProjectService(this);
                    manager.setConfigService(configService);
                    loginManager = manager;
                }
            }
        }
        return loginManager;
    }
    
    @Override
    public Subject login(String userId, String credentials, String source) throws AuthenticationFailedException, LoginDeniedException {
        return getLoginManager().login(userId, credentials, source);
    }
    
    @Override
    @NotNull
    public Subject loginWithToken(@NotNull String token, @NotNull String source) throws AuthenticationFailedException {
        // Token login does not use the cached LoginManager; it builds a new TokenLoginManager on
        // every call.
        return new TokenLoginManager().withAutocreate().login(token, source);
    }

    @Override
    public String hasBeenModifiedSince(String revision) {
        return projectRecognizer.hasBeenModifiedSince(revision);
    }
}
