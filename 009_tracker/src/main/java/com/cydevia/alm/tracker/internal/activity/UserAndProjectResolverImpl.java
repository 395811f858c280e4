/*
 * Adapts the project service and the platform context service to the resolver used by the activity
 * stream. User and project ids are turned into display names, falling back to the id itself when
 * the object cannot be resolved. Context ids map to project ids, locations and existence checks,
 * and the platform context service is looked up on each call. For visibility, a project context
 * yields that project if readable, while a group context yields its readable nested projects plus
 * itself and every nested group. The location and visibility lookups treat a null context id as
 * the global "default" context.
 */
package com.cydevia.alm.tracker.internal.activity;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.activity.UserAndProjectResolver;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.List;

public class UserAndProjectResolverImpl implements UserAndProjectResolver {
    private IProjectService service;
    
    public UserAndProjectResolverImpl(IProjectService service) {
        this.service = service;
    }
    
    @Override
    public String getUserName(String userId) {
        if (userId == null) {
            return null;
        }
        IUser user = service.getUser(userId);
        // An unresolvable user shows its raw id in place of a name.
        return !user.isUnresolvable() ? user.getName() : userId;
    }
    
    @Override
    public String getCurrentUserId() {
        // Only the current user's id is returned, with no null check on the user.
        return service.getCurrentUser().getId();
    }
    
    @Override
    public String getProjectName(String projectId) {
        if (projectId == null) {
            return null;
        }
        IProject project = service.getProject(projectId);
        // Same fallback as for users: the raw project id stands in for the name.
        return !project.isUnresolvable() ? project.getName() : projectId;
    }
    
    @Override
    public String getProjectIdForContextId(IContextId contextId) {
        if (contextId == null) {
            return null;
        }
        // The project id is read straight from the context name; no project lookup takes place.
        return contextId.getContextName();
    }
    
    /**
     * Resolves the context Location for the given context id, or null if the context cannot be resolved.
     * A null context id stands for the global context.
     */
    @Override
    public ILocation getLocationForContextId(IContextId contextId) {
        contextId = getGlobalContextIdIfNull(contextId);
        IContextService ctxSer = (IContextService) PlatformContext.getPlatform().lookupService(IContextService.class);
        IContext ctx = null;
        try {
            // An unresolvable context throws IllegalArgumentException, which is turned into a null
            // location.
            ctx = ctxSer.getContextforId(contextId);
        } catch (IllegalArgumentException e) {
            // context cannot be resolved
        }
        return ctx != null ? ctx.getLocation() : null;
    }
    
    @Override
    public boolean exists(IContextId contextId) {
        // Unlike the location lookup, a null context id is passed on unchanged.
        IContextService ctxSer = (IContextService) PlatformContext.getPlatform().lookupService(IContextService.class);
        try {
            ctxSer.getContextforId(contextId);
            return true;
        } catch (IllegalArgumentException e) {
            // does not exist
            return false;
        }
    }

    @Override
    public IContextId getContextIdForProjectId(String projectId) {
        IProject project = service.getProject(projectId);
        // No null handling; the context id of whatever the project service returns is used.
        return project.getContextId();
    }

    /**
     * Returns <code>list</code> with project/groups ids that current user can see from the given contextId.
     * Returns empty <code>list</code> in case when no projects/groups that current user can see exists.<br>
     *         
     * @param contextId the context within to search projects/groups visible to the currentUser. 
     * @return <code>list</code> with context names (project/group ids) of the see-able projects/groups
     */
    @Override
    public List<String> getVisibleProjectsForCurrentUserInContext(IContextId contextId) {
        contextId = getGlobalContextIdIfNull(contextId);
        List<String> result = new ArrayList<String>();
        // A project context is checked first; if it matches, only that one project can be added.
        IProject project = service.getProjectForContextId(contextId);
        if (project != null) {
            addProjectIfUserCanReadIt(result, project);
        } else {
            IProjectGroup group = service.getProjectGroupForContextId(contextId);
            if (group != null) {
                // Every project below the group at any depth is tested individually for read
                // access.
                IPObjectList deepContainedProjects = group.getDeepContainedProjects();
                for (Object o : deepContainedProjects) {
                    addProjectIfUserCanReadIt(result, (IPObject)o);
                }
                // Then the group itself and each nested group, recursively, so readable groups are
                // listed after the projects.
                addContainedGroups(group, result);
                return result;
            }
        }
        // Empty when the context is neither a project nor a group, or nothing in it is readable.
        return result;
    }
    
    private void addContainedGroups(IProjectGroup group, List<String> result) {
        // Depth-first: each group is added before its child groups.
        addProjectIfUserCanReadIt(result, group);
        for (Object o : group.getContainedGroups()) {
            IProjectGroup child = (IProjectGroup) o;
            addContainedGroups(child, result);
        }
    }
    
    private void addProjectIfUserCanReadIt(List<String> result, IPObject po) {
        IPersistencePolicy policy = service.getDataService().getPersistencePolicy();
        // Read access comes from the data service's persistence policy for the current user.
        if (policy.canReadInstance(po)) {
            String id = po.getContextId().getContextName();
            // Objects whose context has no name are skipped.
            if (id != null) {
                result.add(id);
            }
        }
    }

    private IContextId getGlobalContextIdIfNull(IContextId contextId) {
        if (contextId == null) {
            // A null context id stands for the global context named "default".
            return ContextId.getGlobalContextId("default");
        }
        return contextId;
    }
        
}
