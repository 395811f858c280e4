package com.cydevia.alm.tracker.internal.planning;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.SubterraURI;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * The main class class that represents a plan.
 * 
 */
public class Plan implements IPlan {

    /** The preffix of user IDs of the virtual users related to exact projects. */
    private static final String VIRTUAL_USER_PREFIX_PROJECT = "project-"; //$NON-NLS-1$

    /** The prefix for ID of the virtual user related to the sum of some other projects. */
    private static final String VIRTUAL_USER_PREFIX_OTHER = "other"; //$NON-NLS-1$

    /**
     * Our standard logger.
     */
    private static final Logger logger = Logger.getLogger(Plan.class);

    /** The Cydevia project service. Used to retrieve the projects for planning. */
    protected final IProjectService projectService;

    /**
     * The data service for the current platform. Used for getting other objects.
     */
    private final IDataService dataService;

    /**
     * The tracker service for the current platform. Used for the tracker policy and the planning manager.
     */
    private final ITrackerService trackerService;

    /** The date and time of start of the plan. */
    private long plannedStart;

    /** The date and time of finish of the plan. */
    private long plannedFinish;

    /**
     * The projects to be planned. Key- <code>SubterraURI</code>, value - <code>IPlanProject</code>.
     */
    private Map projects = null;

    /**
     * The time points that restrict the time.
     * Key- <code>SubterraURI</code>, value - <code>IPlanTimePoint</code>.
     */
    private Map timepoints = null;

    /**
     * The resources available at the plan. May include users and virtual resources.
     * Key - IDs of resources, value is <code>IResource</code>.
     */
    private Map resources = new HashMap();

    /** The project resources available at the plan. */
    private Map projectResources = new HashMap();

    /**
     * The planned (sub)activities of the plan.
     * Key- <code>SubterraURI</code>, value - <code>List</code> of <code>IActivity</code>.
     */
    private Map<SubterraURI,List<IActivity>> activities = null;

    /** The root activities the plan consists of. */
    private Collection<IActivity> rootActivities = null;

    /**
     * User's percentual project assignements.
     * Key: user ID, Value: map of project ID (<code>null</code> for other projects) to percent.
     * Percentual project assignement is a number like 100, 50, 30. It indicates how many percent of
     * the user time will be spend in the project.
     * It is important not to make the sum of percentual project assignements to be greater than 100.
     */
    private Map percentualProjectAssignments = new HashMap();
    
    /**
     * Creates the plan for the current context.
     * 
     */
    public Plan() {
        // Services are looked up once at construction, so a Plan must be created where the
        // platform context is available and is bound to the services that exist at that time.
        projectService = (IProjectService) PlatformContext.getPlatform()
                .lookupService(IProjectService.class);
        dataService = (IDataService) PlatformContext.getPlatform()
                .lookupService(IDataService.class);
        trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    }

    /**
     * @see com.cydevia.alm.tracker.internal.planning.IPlan#getName()
     */
    @Override
    public String getName() {
        return "Cydevia Plan"; //$NON-NLS-1$
    }

    /**
     * @see com.cydevia.alm.tracker.internal.planning.IPlan#getProjects()
     */
    @Override
    public Collection getProjects() {
        checkProjects();
        return projects.values();
    }

    /**
     * Builds the project map only on first use, and later calls reuse it. Projects added
     * afterwards are not seen by this Plan instance. The map is keyed by project URI, so two
     * entries for the same URI collapse into one.
     */
    private void checkProjects() {
        if (projects == null) {
            projects = new HashMap();
            IPObjectList allProjects = getProjectsToPlan();
            // Loop through all the projects and fill the map.
            allProjects.resolveAll();
            Iterator iter = allProjects.iterator();
            while (iter.hasNext()) {
                IProject cydeviaProject = (IProject) iter.next();
                IPlanProject planProject = new PlanProject(cydeviaProject);
                projects.put(cydeviaProject.getUri(), planProject);
            }
        }
    }

    /**
     * Returns the instance of <code>IPlanProject</code> that represents
     * the input Cydevia project.
     * 
     * @param project
     *            - a Cydevia project.
     * @return the <code>IPlanProject</code> that represents
     *         the input Cydevia project.
     */
    public IPlanProject getPlanProject(IProject project) {
        checkProjects();
        return (IPlanProject) projects.get(project.getUri());
    }

    /**
     * @see com.cydevia.alm.tracker.internal.planning.IPlan#getResources()
     */
    @Override
    public Collection getResources() {
        // Forces activity loading first, because loading registers the user, virtual and project
        // resources. Without it both resource maps could still be empty.
        checkActivities();
        // Make a copy of both resource collections to be sure
        // they are kept consistent during the operation.
        Collection allResources = new ArrayList(resources.size()
                + projectResources.size());
        allResources.addAll(resources.values());
        allResources.addAll(projectResources.values());
        return allResources;
    }

    /**
     * Lazy retriever for the resource that represents a real user or
     * a virtual resource for some of their projects or a sum of some.
     * 
     * @param user
     *            a Cydevia user.
     * @param virtualIdPrefix
     *            a prefix of the resource key to identify a virtual resource.
     *            If no resource is registered under the key yet,
     *            a user resource is created and registered.
     * @return the resource that represents a real user or
     *            a virtual resource for some of their projects or a sum of some.
     */
    public IResource getResource(IUser user, String virtualIdPrefix) {
        // Activities are loaded before the lookup so that virtual resources registered by
        // readPercentualProjectAssignment already exist. Only when the key is still missing does a
        // plain user resource get created under that key.
        checkActivities();
        String key = getResourceKey(virtualIdPrefix, user);
        IResource resource = (IResource) resources.get(key);
        if (resource == null) {
            resource = PlanUser.createUserResource(user);
            resources.put(key, resource);
        }
        return resource;
    }

    /**
     * The key is the prefix glued to the user URI. For example "other" plus the URI, or "project-"
     * plus a project ID plus the URI. A null prefix yields "null" followed by the URI.
     */
    private String getResourceKey(String virtualIdPrefix, IUser user) {
        return virtualIdPrefix + user.getUri();
    }

    /**
     * Lazy retriever for a resource that represents a project.
     * @param project - the Cydevia project
     *            
     * @return the resource that represents a project.
     */
    public IResource getProjectResource(IProject project) {
        checkActivities();
        IResource resource = (IResource) projectResources.get(project.getUri());
        if (resource == null) {
            resource = PlanUser.createProjectResource(project);
            projectResources.put(project.getUri(), resource);
        }
        return resource;
    }

    /**
     * @see com.cydevia.alm.tracker.internal.planning.IPlan#getActivities()
     */
    @Override
    public Collection getActivities() {
        checkActivities();
        // Sizes the result list at twice the number of work items (n << 1), as a guess of two
        // activities per work item on average.
        List result = new ArrayList(activities.values().size() << 1);
        for (Object element : activities.values()) {
            result.addAll((Collection) element);
        }
        return result;
    }

    /**
     * Returns all the activities for the input <code>IWorkItem</code>.
     * @param workItem the input work item
     * @return the <code>List</code> of <code>IActivity</code> objects of all the
     *      activities belonging to the input work item.
     */
    public List getActivities(IWorkItem workItem) {
        checkActivities();
        // Returns null for a work item that is not part of the plan. It returns the list held in
        // the map itself, so changes to it change the plan.
        return activities.get(workItem.getUri());
    }

    @Override
    public Collection getRootActivities() {
        checkActivities();
        return rootActivities;
    }

    /**
     * Retrieves the projects that the plan is based on.
     * 
     * @return the projects that the plan is based on.
     */
    protected IPObjectList getProjectsToPlan() {
        return projectService.searchProjects("", null); //$NON-NLS-1$
    }

    /**
     * Loads everything lazily, once. Activities are grouped per work item URI, and then each
     * activity is linked to its parents or recorded as a root. Linking must wait until all lists
     * are filled, so that every parent activity already exists.
     */
    private void checkActivities() {
        if (activities == null) {
            activities = new HashMap();
            rootActivities = new LinkedList();

            IPObjectList allProjects = getProjectsToPlan();

            // Loop through all the projects, activities and fill the map.
            Iterator iter = allProjects.iterator();
            while (iter.hasNext()) {
                IProject cydeviaProject = (IProject) iter.next();
                // The project's local object name is used both in the query filter and as the key
                // into the percentual assignment map.
                final String projectId = cydeviaProject.getLocalId().getObjectName();
                String query = PlanningConfig.getDefault().getWorkItemsQuery(
                        cydeviaProject);
                // A missing or blank configured query reduces to the project filter alone. A
                // non-empty query becomes "(<query>) AND project.id:<id>".
                if (query == null) {
                    query = ""; //$NON-NLS-1$
                }
                query = query.trim();
                if (!query.equals("")) { //$NON-NLS-1$
                    query = "(" + query + ") AND "; //$NON-NLS-1$ //$NON-NLS-2$
                }
                query += "project.id:" + projectId; //$NON-NLS-1$
                Collection cydeviaWIs = query("WorkItem", query); //$NON-NLS-1$
                Iterator iter2 = cydeviaWIs.iterator();
                while (iter2.hasNext()) {
                    IWorkItem cydeviaWI = (IWorkItem) iter2.next();
                    // Null or unresolvable work items are skipped, so they never become
                    // activities.
                    if (cydeviaWI != null && !cydeviaWI.isUnresolvable()) {
                        // We found an activity and we need to check
                        // it is assigned to a user and it has
                        // a percentual effort assignement.
                        if (cydeviaWI.getAssignees().isEmpty()) {
                            // A work item with no assignees still becomes one activity at 100%
                            // with no user.
                            IActivity activity = new Activity(cydeviaWI, this, null, null, 100);
                            List activityList = new ArrayList();
                            activityList.add(activity);
                            activities.put(cydeviaWI.getUri(), activityList);
                        } else {
                            List activityList = new ArrayList();
                            for (Object element : validateAssignees(cydeviaWI)) {
                                IUser assignee = (IUser) element;
                                String assigneeId = assignee
                                        .getLocalId().getObjectName();
                                // The assignee's assignments must be read and cached before the
                                // map lookup on the next line, which relies on an entry being
                                // present.
                                readPercentualProjectAssignment(assignee);
                                Map userPercentualProjectAssignment = (Map) percentualProjectAssignments.get(assigneeId);
                                // An empty map means there are no percentual assignments, or they
                                // summed to over 100 and were cleared. Either way the user works
                                // on this item at full capacity.
                                if (userPercentualProjectAssignment.size() == 0) {
                                    // Only one assignment for 100%
                                    IActivity activity = new Activity(cydeviaWI, this, assignee, null, 100);
                                    activityList.add(activity);
                                } else  {
                                    Integer percentualProjectAssignment = (Integer) userPercentualProjectAssignment.get(projectId);
                                    String virtualUserIdPrefix = VIRTUAL_USER_PREFIX_PROJECT + projectId;
                                    if (percentualProjectAssignment == null) {
                                        // When there is no entry for this project, the null key
                                        // holds the remaining "other projects" percent. For
                                        // example, with 60% in project A, an item in project B
                                        // gets 40% under the "other" prefix.
                                        percentualProjectAssignment = (Integer) userPercentualProjectAssignment.get(null);
                                        // we have to create an "other projects" user for the rest of percents
                                        virtualUserIdPrefix = VIRTUAL_USER_PREFIX_OTHER;
                                    }
                                    // A zero or missing percent drops this assignee from the item.
                                    // Only the error below records it, and the work item is still
                                    // added, possibly with an empty list.
                                    if (percentualProjectAssignment != null && percentualProjectAssignment.intValue() > 0) {
                                        IActivity activity = new Activity(cydeviaWI, this, assignee, virtualUserIdPrefix, percentualProjectAssignment.intValue());
                                        activityList.add(activity);
                                    } else {
                                        // We have no percentual assignement for the current user
                                        // or the current user has percentual assignement for another project
                                        // only.
                                        // The current activity will not be assigned to
                                        // this user.
                                        String suffix = "."; //$NON-NLS-1$
                                        if (cydeviaWI.getAssignees().size() > 1) {
                                            suffix = " (it may be planned for other assignees)."; //$NON-NLS-1$
                                        }
                                        logger.error("No percentual project assignement for user " //$NON-NLS-1$
                                                + assigneeId
                                                + " in project " + projectId //$NON-NLS-1$
                                                + " the Work Item " //$NON-NLS-1$
                                                + cydeviaWI.getLocalId().getObjectName()
                                                + " will not be planned for this user" //$NON-NLS-1$
                                                + suffix);
                                    }
                                }
                            }
                            // A work item whose every assignee was dropped still maps to an empty
                            // list, so it stays in the map but adds no activities.
                            activities.put(cydeviaWI.getUri(), activityList);
                        }
                    }
                }
            }

            // Fill links between activities
            for (Object element : activities.values()) {
                List activityList = (List) element;
                Iterator iterator = activityList.iterator();
                while (iterator.hasNext()) {
                    IActivity activity = (IActivity)iterator.next();
                    Collection parents = activity.getParentActivities();
                    if (parents.isEmpty()) {
                        rootActivities.add(activity);
                    } else {
                        Iterator iterator2 = parents.iterator();
                        while (iterator2.hasNext()) {
                            Object next = iterator2.next();
                            try {
                                // Parents are expected to be Activity instances created above. Any
                                // other type is logged with the activity and the parent count,
                                // then rethrown.
                                Activity parent = (Activity) next;
                                parent.addSubactivity(activity);
                            }
                            catch (ClassCastException e) {
                                logger.error(next.getClass().getName() + " " + activity.getId() + " " + parents.size(), e); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                                throw e;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Filters assignees list of the work item
     * @return list of assignees without duplicates
     */
    private Collection<IUser> validateAssignees(IWorkItem wi) {
        // Duplicates are removed through a HashSet, so the order of the assignees is not kept.
        List<IUser> assignees = wi.getAssignees();
        Set<IUser> ret = new HashSet<IUser>(assignees);
        if (ret.size() != assignees.size()) {
            logger.warn("Work item " + wi.getUri() + " contains duplicated assignee(s)"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return ret;
    }

    private void readPercentualProjectAssignment(IUser assignee) {
        String assigneeId = assignee
                .getLocalId().getObjectName();
        // Each user's assignments are computed once and cached under their ID, even when empty.
        // Virtual resources are therefore registered only once per user.
        Map userPercentualProjectAssignment = (Map) percentualProjectAssignments.get(assigneeId);
        if (userPercentualProjectAssignment == null) {
            userPercentualProjectAssignment = new HashMap();
            if (trackerService.getTrackerPolicy().canUsePercentualAssignment(assigneeId)) {
                // If the current user may have percentual project assignments
                // read them from the planning manager.
                userPercentualProjectAssignment.putAll(
                        trackerService.getPlanningManager().getPercentualProjectAssignments(assigneeId));
            }
            if (userPercentualProjectAssignment.size() > 0) {
                // we have configured the user
                int sum = 0;
                for (Iterator iter = userPercentualProjectAssignment.values().iterator(); iter.hasNext();) {
                    Integer element = (Integer) iter.next();
                    sum += element.intValue();
                }
                // If the percentages add up to over 100, all of them are discarded and the user is
                // planned at 100% on every item.
                if (sum > 100) {
                    logger.error("Percent sum of percentual project assignments is more than 100 (" + sum + ") for user " + assigneeId + " it will be ignored."); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                    userPercentualProjectAssignment.clear();
                } else {
                    // Any remainder is stored under the null key. For example, 50 plus 30 leaves
                    // 20 for "other projects". With exactly 100 there is no "other" entry, and
                    // items outside the listed projects are not planned for this user.
                    if (sum != 100) {
                        // fill to 100 to create "other projects" virtual user
                        userPercentualProjectAssignment.put(null, new Integer(100 - sum));
                    }
                    // replace resource by the virtual one
                    for (Iterator iter = userPercentualProjectAssignment.entrySet().iterator(); iter.hasNext();) {
                        Map.Entry entry = (Map.Entry) iter.next();
                        String projectId = (String) entry.getKey();
                        Integer percent = (Integer) entry.getValue();
                        String virtualIdPrefix = VIRTUAL_USER_PREFIX_PROJECT + projectId;
                        if (projectId == null) {
                            // we have to create an "other projects" user for the rest of percents
                            virtualIdPrefix = VIRTUAL_USER_PREFIX_OTHER;
                        }
                        String key = getResourceKey(virtualIdPrefix, assignee);
                        String name = PlanUser.getUserName(assignee) + " (" + percent + "%)"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                        // Virtual resources use the same key scheme as getResource, so later
                        // lookups with the matching prefix find them instead of creating a plain
                        // user resource.
                        resources.put(key, PlanUser.createVirtualUserResource(assigneeId, name, virtualIdPrefix));
                    }
                }
            }
            percentualProjectAssignments.put(assigneeId, userPercentualProjectAssignment);
        }
    }

    /**
     * @see com.cydevia.alm.tracker.internal.planning.IPlan#getTimePoints()
     */
    @Override
    public Collection getTimePoints() {
        if (timepoints == null) {
            initializeTimePoints();
        }
        return timepoints.values();
    }

    /**
     * Returns the time point object that corresponds to the input
     * Cydevia <code>ITimePoint</code> objects.
     * @param tp a time point object.
     * @return a <code>IPlanTimePoint</code> object that represents
     *              the input Cydevia time point.
     */
    public IPlanTimePoint getPlanTimePoint(ITimePoint tp) {
        // The null check inside initializeTimePoints makes repeated calls cheap. An unknown time
        // point URI yields null.
        initializeTimePoints();
        return (IPlanTimePoint) timepoints.get(tp.getUri());
    }

    private void initializeTimePoints() {
        if (timepoints == null) {
            timepoints = new HashMap();

            // Loop through all the time points and fill the map.
            Collection cydeviaTPs = query("TimePoint", null); //$NON-NLS-1$
            Iterator iter = cydeviaTPs.iterator();
            while (iter.hasNext()) {
                ITimePoint cydeviaTP = (ITimePoint) iter.next();
                // Only resolvable time points are kept. Null and unresolvable ones are left out of
                // the map.
                if (cydeviaTP != null && !cydeviaTP.isUnresolvable()) {
                    // The current time point is resolved
                    // so we can add to the collections.
                    IPlanTimePoint tp = new PlanTimePoint(cydeviaTP, this);
                    timepoints.put(cydeviaTP.getUri(), tp);
                }
            }
        }
    }

    /**
     * Queries the Cydevia instances for the input query expression.
     * @param className the query type class name.
     * @param query the Cydevia query expression.
     * @return a collection of query results.
     */
    private Collection query(String className, String query) {
        IPObjectList instances = dataService.searchInstances(
                dataService.getPrototype(className), query, null);
        // Resolves all results in one pass before they are iterated, instead of resolving them one
        // by one.
        instances.resolveAll();
        return instances;
    }

    /**
     * @see com.cydevia.alm.tracker.internal.planning.IPlan#getPlannedStart()
     */
    @Override
    public long getPlannedStart() {
        return plannedStart;
    }

    /**
     * @see com.cydevia.alm.tracker.internal.planning.IPlan#setPlannedStart(long)
     */
    @Override
    public void setPlannedStart(long newValue) {
        plannedStart = newValue;
    }

    /**
     * @see com.cydevia.alm.tracker.internal.planning.IPlan#getPlannedFinish()
     */
    @Override
    public long getPlannedFinish() {
        return plannedFinish;
    }

    /**
     * @see com.cydevia.alm.tracker.internal.planning.IPlan#setPlannedFinish(long)
     */
    @Override
    public void setPlannedFinish(long newValue) {
        plannedFinish = newValue;
    }

    /**
     * Removes the input activity from the set of plan activities and the
        * other activities as predecessor or subactivity.
     * @param activity the input activity.
     */
    @Override
    public void blacklistActivity(final IActivity activity) {
        // Collect all plan activities
        // Activities are stored separately to allow changing them without concurrent modifications exceptions
        Collection<IActivity> allActivitiesReadOnly = getActivities();
        // Called for its side effect of loading activities, so that the activities and
        // rootActivities fields are not null below.
        getRootActivities();
        // First remove this activity from plan
        for (List<IActivity> wiActivities : activities.values()) {
            // Removes the activity from every work item list, not just its own, because the same
            // instance could sit in any list.
            wiActivities.remove(activity);
        }
        rootActivities.remove(activity);
        // Then remove from other activities
        for (IActivity planActivity : allActivitiesReadOnly) {
            planActivity.blacklistActivity(activity);
            // Activities left without parents after removal become roots. The contains check
            // prevents adding an existing root a second time.
            if (!planActivity.equals(activity) && planActivity.getParentActivities().isEmpty() && !rootActivities.contains(planActivity)) {
                rootActivities.add(planActivity);
            }
        }
    }

}
