/*
 * Static helpers build the portal's project navigation data and keep per-user lists of recently
 * visited and favourite scopes. getProjectTree builds a flat list and a group hierarchy, each
 * rooted at a repository node from createRoot. It adds a revision marker, which callers later hand
 * to invalidateNeeded, and the other cluster servers. A project appears only when the persistence
 * policy allows reading it, and errors on single projects or groups are logged and skipped. Scopes
 * are stored in user customization data as strings of the form "project/<id>" or "group/<path>"
 * under two keys; the visited list keeps at most five entries, with the newest last.
 */
package com.cydevia.portal.internal.server.navigation;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.server.RpcDetailsImpl;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.web.server.transformer.TimePointTransformer;
import com.cydevia.alm.ui.shared.ProjectData;
import com.cydevia.alm.ui.shared.customization.CustomizationValueListOfString;
import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterInfo;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.internal.server.rpc.UICustomizationDataProvider;
import com.cydevia.portal.internal.shared.navigation.JSSlave;
import com.cydevia.portal.internal.shared.navigation.ProjectGroupScope;
import com.cydevia.portal.internal.shared.navigation.ProjectScope;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.ProjectTreeData;
import com.cydevia.portal.shared.navigation.ProjectTreeNode;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class ProjectTreeProvider
{
    private static final Logger           logger          = Logger.getLogger(ProjectTreeProvider.class);

    /**
     * The services are looked up once, when the class is initialized, and shared by every call.
     */
    private static IProjectService        projectService  = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
    protected static IDataService         dataService     = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    protected static ISecurityService     securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
    protected static ITrackerService      trackerService  = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    protected static ClusterService       clusterService  = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);

    /**
     * Keys into user customization data; each value is a list of scope strings produced by
     * scopeToString.
     */
    private static final String           KEY             = "recently_visited_scopes";
    private static final String           KEY_FAVOURITES  = "favourited_scopes";

    private ProjectTreeProvider()
    {
    }

    public static ProjectTreeNode getFlatProjectTree()
    {
        ProjectTreeNode root = createRoot();

        IPObjectList allProjects = projectService.searchProjects("", "name");
        allProjects.resolveAll();

        for (Iterator iter = allProjects.iterator(); iter.hasNext();)
        {
            IProject project = (IProject) iter.next();
            // A project that fails to read is logged and left out instead of failing the whole
            // tree.
            try
            {
                if (dataService.getPersistencePolicy().canReadInstance(project))
                {
                    // The last argument is true only when the current user holds at least one role
                    // in the project's context; flat nodes carry no info text, unlike hierarchic
                    // ones.
                    root.children.add(new ProjectTreeNode(1, project.getId(), project.getName(), null, null, null, securityService.getContextRolesForUser(securityService.getCurrentUser(), project.getContextId()).size() > 0));
                }
            }
            catch (Exception e)
            {
                logger.error(new StringBuilder("Error reading project: ").append(project.getUri()).toString(), e);
            }
        }
        return root;
    }

    private static ProjectTreeNode createRoot()
    {
        String repoText;
        // When running with multiple instances, the root is labeled with this server's cluster
        // label followed by the localized word for repository.
        JSSlave currentSlave = getCurrentSlave();
        if (currentSlave != null)
        {
            repoText = new StringBuilder(String.valueOf(currentSlave.label)).append(" ").append(Localization.getString("definition.repository")).toString();
        } else
        {
            repoText = Localization.getString("definition.defaultRepository");
        }

        // The root's info text counts the readable projects below the group chosen by
        // getRootProjectGroup.
        return new ProjectTreeNode(2, "", repoText, getProjectGroupInfo(getRootProjectGroup()), null, null, true);
    }

    public static ProjectTreeData getProjectTree()
    {
        RpcDetailsImpl.get().setOperationName("Load Projects Tree");

        ProjectTreeData result = new ProjectTreeData();
        // The value returned for a null marker is kept so that the client can later pass it back
        // to invalidateNeeded.
        result.projectsLastRevision = projectService.hasBeenModifiedSince(null);
        result.flat = getFlatProjectTree();
        result.hierarchic = getHierarchicProjectTree();

        result.slaves = listSlaves();
        return result;
    }

    private static ProjectTreeNode getHierarchicProjectTree()
    {
        ProjectTreeNode root = createRoot();
        IProjectGroup rootProjectGroup = getRootProjectGroup();
        createChildren(rootProjectGroup, root);

        return root;
    }

    /**
     * Chooses a direct child of the real root named "default"; if the real root has exactly one
     * child group, that child wins whatever its name. Otherwise the real root itself is used.
     * Examples: children {default, other} give default, {x} gives x, and {a, b} give the real
     * root.
     */
    public static IProjectGroup getRootProjectGroup()
    {
        IProjectGroup rootProjectGroup = projectService.getRootProjectGroup();
        IPObjectList groups = rootProjectGroup.getContainedGroups();
        for (Iterator iter = groups.iterator(); iter.hasNext();)
        {
            IProjectGroup group = (IProjectGroup) iter.next();
            if ("default".equals(group.getName()))
            {
                rootProjectGroup = group;
                break;
            }
        }
        if (groups.size() == 1)
        {
            rootProjectGroup = (IProjectGroup) groups.get(0);
        }
        return rootProjectGroup;
    }

    /**
     * Recursive. Subgroups are added before projects, each in the service's sorted order, and a
     * group node is kept only if it ends up with children. As a result, groups with no readable
     * project anywhere below them are pruned.
     */
    private static void createChildren(IProjectGroup parentGroup, ProjectTreeNode parentNode)
    {
        try
        {
            List children = parentNode.children;

            IPObjectList groups = parentGroup.getSortedContainedGroups();
            groups.resolveAll();
            for (Iterator iter = groups.iterator(); iter.hasNext();)
            {
                IProjectGroup group = (IProjectGroup) iter.next();
                try
                {
                    ProjectTreeNode node = new ProjectTreeNode(2, group.getName(), group.getName(), getProjectGroupInfo(group), null, null, true);
                    // Recursion runs before the size check, so the check sees the nodes built for
                    // all nested levels.
                    createChildren(group, node);
                    if (node.children.size() > 0)
                    {
                        children.add(node);
                    }
                }
                catch (Exception e)
                {
                    logger.error(new StringBuilder("Error reading project group: ").append(group.getUri()).toString(), e);
                }
            }

            IPObjectList projects = parentGroup.getSortedContainedProjects();
            projects.resolveAll();
            for (Iterator iter = projects.iterator(); iter.hasNext();)
            {
                IProject project = (IProject) iter.next();
                try
                {
                    if (dataService.getPersistencePolicy().canReadInstance(project))
                    {
                        children.add(new ProjectTreeNode(1, project.getId(), project.getName(), getProjectInfo(project), null, null, securityService.getContextRolesForUser(securityService.getCurrentUser(),
                                project.getContextId()).size() > 0));
                    }
                }
                catch (Exception e)
                {
                    logger.error(new StringBuilder("Error reading project: ").append(project.getUri()).toString(), e);
                }
            }
        }
        catch (Exception e)
        {
            // A failure loading the lists themselves leaves the parent node with whatever children
            // were added so far.
            logger.error("Error loading children", e);
        }
    }

    /**
     * Counts only readable projects from the deep project list, then passes the count to the
     * message as a string.
     */
    private static String getProjectGroupInfo(IProjectGroup group)
    {
        IPObjectList containedProjects = group.getDeepContainedProjects();
        int count = 0;
        for (Iterator iterator = containedProjects.iterator(); iterator.hasNext();)
        {
            IProject project = (IProject) iterator.next();
            if (dataService.getPersistencePolicy().canReadInstance(project))
            {
                ++count;
            }
        }
        return Localization.getString("dialog.openproject.projectCount", new StringBuilder(String.valueOf(count)).toString());
    }

    private static String getProjectInfo(IProject project)
    {
        ITrackerProject trackerProject = trackerService.getTrackerProject(project);
        String result = "";
        // Open work items are WorkItem instances of this project that have no resolution value.
        int openWICount = dataService.getInstancesCount("WorkItem", new StringBuilder("project.id:").append(project.getId()).append(" AND NOT HAS_VALUE:resolution").toString());
        result = new StringBuilder(String.valueOf(result)).append(Localization.getString("dialog.openproject.openWorkItemsCount", new StringBuilder(String.valueOf(openWICount)).toString())).toString();
        result = new StringBuilder(String.valueOf(result)).append(", ").append(
                Localization.getString("dialog.openproject.teamMembers", new StringBuilder(String.valueOf(projectService.getProjectUsers(project).size())).toString())).toString();

        // The label of the nearest time point is appended only when one exists; otherwise the text
        // ends after the team member count.
        if (trackerProject.getNearestTimePoint() != null)
        {
            TimePointTransformer transformer = new TimePointTransformer(trackerProject.getNearestTimePoint());
            IJSUIObject jsTimePoint = transformer.transformToJS(null, false, null, null, true, false, null);
            result = new StringBuilder(String.valueOf(result)).append(Localization.getString("definition.commaSpace")).append(Localization.getString("dialog.openproject.currentTimepoint", jsTimePoint.getLabel())).toString();
        }
        return result;
    }

    /**
     * A project id takes precedence over a group path; a null group path becomes "group/", which
     * reads back as an empty path, meaning the repository.
     */
    private static String scopeToString(IScope scope)
    {
        if (scope.getProjectId() != null)
        {
            return new StringBuilder("project/").append(scope.getProjectId()).toString();
        }
        String projectGroupPath = scope.getProjectGroupPath();
        if (projectGroupPath == null)
        {
            projectGroupPath = "";
        }
        return new StringBuilder("group/").append(projectGroupPath).toString();
    }

    /**
     * Expects strings made by scopeToString: any string without the "project/" prefix is cut by
     * the length of "group/" and treated as a group path.
     */
    private static IScope stringToScope(String scopeString)
    {
        if (scopeString == null)
        {
            return null;
        }
        if (scopeString.startsWith("project/"))
        {
            return new ProjectScope(scopeString.substring("project/".length()));
        }

        return new ProjectGroupScope(scopeString.substring("group/".length()));
    }

    public static void visited(IScope scope)
    {
        if (scope == null)
        {
            return;
        }
        // replace DS scope with a project scope.
        if (scope.getDSPath() != null)
        {
            scope = new ProjectScope(scope.getProjectId());
        }
        // The stored list is changed in place and then written back as a new customization value.
        ArrayList<String> visited = (ArrayList<String>) UICustomizationDataProvider.getUserDataValue(KEY);
        if (visited != null)
        {
            boolean wasLast = false;

            // The search runs from the newest end. If the scope is already last, nothing is
            // written; otherwise its old entry is removed so that it is re-added at the end.
            for (int i = visited.size() - 1; i >= 0; --i)
            {
                String visitedStr = visited.get(i);
                IScope visitedScope = stringToScope(visitedStr);
                if (scope.equals(visitedScope))
                {
                    wasLast = i == visited.size() - 1;
                    if (!wasLast)
                    {
                        visited.remove(visitedStr);
                    }
                    break;
                }
            }
            // The loop drops the oldest entries until fewer than five remain, then appends.
            // Example: five other scopes stored, so index 0 is removed, leaving four, and the new
            // scope makes five again.
            while (true)
            {
                if (visited.size() >= 5)
                {
                    visited.remove(0);
                } else
                {
                    if (!wasLast)
                    {
                        visited.add(scopeToString(scope));
                        UICustomizationDataProvider.setUserDataValue(KEY, new CustomizationValueListOfString(visited));
                    }
                    return;
                }
            }
        }

        // With no stored list yet, the list starts with this scope alone.
        visited = new ArrayList<String>();
        visited.add(scopeToString(scope));

        UICustomizationDataProvider.setUserDataValue(KEY, new CustomizationValueListOfString(visited));
    }

    public static void getRecentlyVisited(final IJSRPCCallback<Map<IScope, ProjectData>> callback)
    {
        // The lookup runs inside a transaction, and the callback is invoked from within it.
        TransactionalExecuter.executeInTransaction(new Runnable()
        {
            @Override
            public void run()
            {
                callback.callback(getRecentlyVisited());
            }
        });
    }

    public static ArrayList<LinkedHashMap<IScope, ProjectData>> getRecentlyVisitedAndFavourites()
    {
        // Index 0 holds the recently visited scopes and index 1 holds the favourites.
        ArrayList<LinkedHashMap<IScope, ProjectData>> result = new ArrayList<LinkedHashMap<IScope, ProjectData>>();
        result.add(getRecentlyVisited());
        result.add(getFavourites());
        return result;
    }

    public static void removeProjectFromRecentlyVisited(String projectId)
    {
        ArrayList<String> visited = (ArrayList<String>) UICustomizationDataProvider.getUserDataValue(KEY);
        IScope projectScope = new ProjectScope(projectId);
        String scopeString = scopeToString(projectScope);
        // Only the exact "project/<id>" entry is removed, and the list is written back only when
        // something was actually removed.
        if (visited != null && visited.remove(scopeString))
        {
            UICustomizationDataProvider.setUserDataValue(KEY, new CustomizationValueListOfString(visited));
        }
    }

    /**
     * A LinkedHashMap keeps the stored order. Project scopes whose project cannot be resolved are
     * left out, and a group scope with a null or empty path gets the localized repository label.
     */
    private static LinkedHashMap<IScope, ProjectData> getProjectsFromUserData(String key)
    {
        List<String> userData = (List<String>) UICustomizationDataProvider.getUserDataValue(key);
        LinkedHashMap<IScope, ProjectData> result = new LinkedHashMap<IScope, ProjectData>();
        if (userData != null)
        {
            for (int i = 0; i < userData.size(); i++)
            {
                String scopeStr = userData.get(i);
                IScope scope = stringToScope(scopeStr);

                ProjectData projectData = new ProjectData();
                // This default applies to group scopes; for project scopes it is replaced below by
                // the result of getProjectName.
                projectData.setAllData(scope.getProjectGroupPath());
                String projectId = scope.getProjectId();

                if (projectId != null)
                {
                    projectData = getProjectName(projectId);
                } else if (scope.getProjectGroupPath() == null || scope.getProjectGroupPath().length() == 0)
                {
                    projectData.setAllData(Localization.getString("definition.repository"));
                }

                if (projectData != null)
                {
                    result.put(scope, projectData);
                }
            }
        }

        return result;
    }

    public static LinkedHashMap<IScope, ProjectData> getRecentlyVisited()
    {
        return getProjectsFromUserData(KEY);
    }

    public static LinkedHashMap<IScope, ProjectData> getFavourites()
    {
        return getProjectsFromUserData(KEY_FAVOURITES);
    }

    /**
     * Returns null for an unresolvable project. Otherwise the full path is the location path
     * without its first character and last segment, followed by the name. Example: "/a/b/p"
     * becomes "a/b/p", then "a/b", then "a/b/<name>"; "/p" has no slash left, so the full path is
     * just the name.
     */
    private static ProjectData getProjectName(String projectId)
    {
        IProject project = projectService.getProject(projectId);
        ProjectData projectData = new ProjectData();
        if (project.isUnresolvable())
        {
            return null;
        } else
        {
            String locationPath = project.getLocation().getLocationPath();
            locationPath = locationPath.substring(1);

            if (locationPath.contains("/"))
            {
                locationPath = locationPath.substring(0, locationPath.lastIndexOf("/"));
                if (locationPath.length() == 0)
                {
                    projectData.setFullPath(project.getName());
                } else
                {
                    projectData.setFullPath(new StringBuilder(String.valueOf(locationPath)).append("/").append(project.getName()).toString());
                }
            } else
            {
                projectData.setFullPath(project.getName());
            }
            projectData.setName(project.getName());
            return projectData;
        }
    }

    public static JSSlave getCurrentSlave()
    {
        // Returns null for a single instance, so callers fall back to the default repository
        // label.
        if (clusterService.isMultiInstance())
        {
            return convertSlave(clusterService.info().getCluster());
        }
        return null;
    }

    public static boolean invalidateNeeded(String projectsLastRevision)
    {
        // Returns true whenever the service reports a non-null result for the given marker.
        if (projectService.hasBeenModifiedSince(projectsLastRevision) != null)
        {
            return true;
        }
        return false;
    }

    /**
     * Copies the label, URL, icon and description (used as the tooltip) into the object sent to
     * the client.
     */
    public static JSSlave convertSlave(ClusterInfo clusterInfo)
    {
        JSSlave jsSlave = new JSSlave();
        jsSlave.label = clusterInfo.getLabel();
        jsSlave.url = clusterInfo.getCydeviaUrl();
        jsSlave.tooltip = clusterInfo.getDescription();
        jsSlave.icon = clusterInfo.getIcon();
        return jsSlave;
    }

    public static ArrayList<JSSlave> listSlaves()
    {
        ArrayList<JSSlave> result = new ArrayList<JSSlave>();
        try
        {
            // Returns every cluster from the coordinator except the current one, matched by id;
            // the list is empty when not clustered.
            if (clusterService.isCluster())
            {
                ClusterInfo currentCluster = clusterService.info().getCluster();
                List<ClusterInfo> clusters = clusterService.info().coordinatorInfo().getClusters(true);
                for (ClusterInfo cluster : clusters)
                {
                    if (!cluster.getId().equals(currentCluster.getId()))
                    {
                        result.add(convertSlave(cluster));
                    }
                }
            }
        }
        catch (Exception e)
        {
            // Any failure is logged and rethrown as a user-friendly exception carrying a localized
            // message.
            logger.error(e.getMessage(), e);
            throw new UserFriendlyRuntimeException(Localization.getString("core.projects.message.errorGettingListOfServers"));
        }

        return result;
    }
}
