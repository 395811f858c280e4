/*
 * Loads and resolves the project list once at construction, then has Guice inject the index
 * database used for SQL counts. Callers create an instance, call getAllProjectsRoles or
 * addPercentualAssignmentInfo, and then close it. Both methods iterate the loaded projects, so
 * they must run between construction and close. getAllProjectsRoles pairs each resolvable project
 * with the user's roles in its context and with all roles of that context.
 * addPercentualAssignmentInfo fills a user's split-assignment field from planning percentages and
 * from per-project work item counts returned by two grouped queries.
 */
package com.cydevia.alm.projects.web.server;

import com.google.inject.Inject;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.projects.web.shared.JSPercentualAssignment;
import com.cydevia.alm.projects.web.shared.JSProjectRoles;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.ListAllowedValues;
import com.cydevia.subterra.index.IDb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AllProjectsDataProvider implements AutoCloseable {
	
	private static final Logger logger = Logger.getLogger(AllProjectsDataProvider.class);
	
	/**
	 * Counts, per project id, the work items assigned to the user whose id is bound to the single
	 * placeholder; a project with no such items produces no row at all.
	 */
	private static final String TOTAL_ITEM_COUNT_QUERY =
			"SELECT p.c_id, COUNT(w.*)" +
			" FROM workitem w, project p, rel_workitem_user_assignee a, user u" +
			" WHERE w.fk_project = p.c_pk AND" +
				" a.fk_workitem = w.c_pk AND" +
				" a.fk_user = u.c_pk AND" +
				" u.c_id = ?" +
			" GROUP BY p.c_id";
	
	/**
	 * Uses the same joins as the total query but keeps only items without a resolution, so a
	 * project's count here is never above its total.
	 */
	private static final String UNRESOLVED_ITEM_COUNT_QUERY =
			"SELECT p.c_id, COUNT(w.*)" +
			" FROM workitem w, project p, rel_workitem_user_assignee a, user u" +
			" WHERE w.fk_project = p.c_pk AND" +
				" a.fk_workitem = w.c_pk AND" +
				" a.fk_user = u.c_pk AND" +
				" u.c_id = ? AND" +
				" w.c_resolution IS NULL" +
			" GROUP BY p.c_id";
	
	/**
	 * The platform services are looked up once, when the class loads, and every instance shares
	 * them.
	 */
	private static ISecurityService securityService = (ISecurityService)PlatformContext.getPlatform().lookupService(ISecurityService.class);
	private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
	private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
	private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	
	/**
	 * Set by the constructor and set to null by close; both public methods iterate it, so they
	 * cannot be called after close.
	 */
	private IPObjectList<IProject> projects;
	
	/**
	 * Holds the two counts for one project; a count stays 0 when its query returns no row for that
	 * project.
	 */
	private static class ItemCount {
		public int totalCount;
		public int unresolvedCount;
	}
	
	/**
	 * One row of a count query, with the project id from column 1 and the count from column 2.
	 */
	private static class ProjectItemCount {
		public String projectId;
		public int itemCount;
	}
	
	/**
	 * Binds the user id and turns a grouped result set into rows; one instance serves both count
	 * queries because each has exactly one placeholder.
	 */
	private static class ProjectItemCountWorker implements IDb.DbWorkerEx<List<ProjectItemCount>> {
		
		private String userId;
		
		public ProjectItemCountWorker(@NotNull String userId) {
			this.userId = userId;
		}
		
		public void setParams(@NotNull PreparedStatement preparedStatement) throws Exception {
			preparedStatement.setString(1, userId);
		}
		
		@Override
		@NotNull
		public List<ProjectItemCount> run(@NotNull ResultSet resultSet) throws Exception {
			// Rows are kept in result order; an empty result set gives an empty list, never null.
			List<ProjectItemCount> resultList = new LinkedList<>();
			while (resultSet.next()) {
				ProjectItemCount projectItemsCount = new ProjectItemCount();
				projectItemsCount.projectId = resultSet.getString(1);
				projectItemsCount.itemCount = resultSet.getInt(2);
				resultList.add(projectItemsCount);
			}
			return resultList;
		}
	}
	
	/**
	 * Stays null until setDB runs, which happens during construction.
	 */
	private IDb cydeviaDb = null;
	
	/**
	 * Projects must be loaded before the database is injected. setDB is the injection point, so
	 * cydeviaDb is set only once injectPolationDb has run.
	 */
	public AllProjectsDataProvider() {
		resolveAllProjects();
		injectPolationDb();
	}
	
	@SuppressWarnings("deprecation")
	private void resolveAllProjects() {
		// Searches with an empty query sorted by "name" and resolves the whole list at once, so
		// later loops read already loaded objects.
		projects = projectService.searchProjects("", "name");
		projects.resolveAll();
	}
	
	@Override
	public void close() {
		forgetAllProjects();
	}
	
	/**
	 * Each project's forget runs in its own try, so a failure is logged and the remaining projects
	 * are still released; nulling the list makes a second close do nothing.
	 */
	private void forgetAllProjects() {
		if (projects != null) {
			for (IProject project : projects) {
				try {
					project.forget();
				} catch (Exception ex) {
					logger.error("Error in forget project: " + project.getId(), ex);
				}
			}
			projects = null;
		}
	}
	
	private void injectPolationDb() {
		// Guice injects the @Inject members of this instance, which calls setDB with the bound
		// IDb.
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}
	
	@Inject
	public void setDB(IDb db) {
		cydeviaDb = db;
	}
	
	@NotNull
	public List<JSProjectRoles> getAllProjectsRoles(@Nullable String userId) {
		List<JSProjectRoles> result = new ArrayList<JSProjectRoles>();
		for (IProject project : projects) {
			try {
				if (!project.isUnresolvable()) {
					JSProjectRoles projectRoles = new JSProjectRoles();
					// The entry is added before its fields are set, so if a later step throws, the
					// project stays in the result with only the fields set so far.
					result.add(projectRoles);
					projectRoles.setProject((JSProject) PObjectDataProvider.transformInstance(project, null, true, null, null, true, false, null));
					// Without a user id the user's roles are an empty list, but the context's
					// allowed roles are still filled in.
					if (userId != null) {
						projectRoles.setRoles(UsersDataProvider.getInstance().convertRoles(
								securityService.getContextRolesForUser(userId, project.getContextId())
						));
					} else {
						projectRoles.setRoles(new ArrayList<String>());
					}
					projectRoles.setAllowedValues("roles", new ListAllowedValues(UsersDataProvider.getInstance().convertRoles(
							securityService.getContextRoles(project.getContextId())
					)));
				}
			} catch (Exception ex) {
				logger.error("Error reading project: " + project.getUri(), ex);
			}
		}
		return result;
	}
	
	public void addPercentualAssignmentInfo(@Nullable JSUser jsUser, boolean readOtherProjectTotals, boolean addModification) {
		// A null or unresolvable user, or a null id, is left unchanged; any exception after this
		// point is logged, and the user keeps whatever was set before it.
		if (jsUser != null && !jsUser.isUnresolvable()) {
			String userId = jsUser.getId();
			if (userId != null) {
				try {
					IUser user = projectService.getUser(userId);
					boolean showLicenseRestricted = dataService.getPersistencePolicy().canReadKey(user, "time-splitAssignments");
					boolean hasPercentualAssignments = trackerService.getTrackerPolicy().canUsePercentualAssignement();
					// If the persistence policy denies reading the key for this user, or the
					// tracker policy disallows percentual assignment, the field is hidden and
					// locked; with addModification set, the user is left untouched.
					if (!showLicenseRestricted || !hasPercentualAssignments) {
						if (!addModification) {
							jsUser.setCannotRead("time-splitAssignments");
							jsUser.setReadOnly("time-splitAssignments");
							jsUser.setCannotAdd("time-splitAssignments");
							jsUser.setCannotRemove("time-splitAssignments");
						}
						return;
					}
					List<JSPercentualAssignment> assignedValues = new ArrayList<JSPercentualAssignment>();
					List<JSPercentualAssignment> allowedValues = new ArrayList<JSPercentualAssignment>();
					Map<String, Integer> projectAssignmentMap = trackerService.getPlanningManager().getPercentualProjectAssignments(userId);
					// Returns an empty map unless readOtherProjectTotals is set, in which case
					// every project reads 0 total and 0 unresolved.
					Map<String, ItemCount> projectItemCountMap = getProjectItemCountMap(userId, readOtherProjectTotals);
					for (IProject project : projects) {
						if (!project.isUnresolvable()) {
							JSProject jsProject = (JSProject) PObjectDataProvider.transformInstance(project, null, true, null, null, true, false, null);
							Integer projectAssignment = projectAssignmentMap.get(project.getId());
							// -1 marks a project that has no percentage entry.
							int assignment = (projectAssignment != null) ? projectAssignment : -1;
							ItemCount itemCount = projectItemCountMap.get(project.getId());
							int totalCount = (itemCount != null) ? itemCount.totalCount : 0;
							int unresolvedCount = (itemCount != null) ? itemCount.unresolvedCount : 0;
							JSPercentualAssignment item = new JSPercentualAssignment(jsProject, assignment, totalCount, unresolvedCount);
							// A project becomes an allowed choice only when it has no positive
							// percentage and no assigned items. For example, assignment -1 with
							// total 0 is allowed, while assignment 0 with total 3, or 25 with
							// total 0, is listed as assigned.
							if (assignment <= 0 && totalCount <= 0) {
								allowedValues.add(item);
							} else {
								assignedValues.add(item);
							}
						}
					}
					jsUser.setValue("time-splitAssignments", assignedValues);
					if (!addModification) {
						// When the user may modify the key, the unassigned projects become the
						// allowed values; otherwise the field is locked against editing, adding
						// and removing.
						if (dataService.getPersistencePolicy().canModifyKey(user, "time-splitAssignments")) {
							jsUser.setAllowedValues("time-splitAssignments", new ListAllowedValues(allowedValues));
						} else {
							jsUser.setReadOnly("time-splitAssignments");
							jsUser.setCannotAdd("time-splitAssignments");
							jsUser.setCannotRemove("time-splitAssignments");
						}
					}
				} catch (Exception ex) {
					logger.error("Error getting Percentual Assignment Info for: " + jsUser.getUri(), ex);
				}
			}
		}
	}
	
	@NotNull
	private Map<String, ItemCount> getProjectItemCountMap(@NotNull String userId, boolean readOtherProjectTotals) {
		Map<String, ItemCount> projectItemCountMap = new HashMap<>();
		if (!readOtherProjectTotals) {
			return projectItemCountMap;
		}
		// Seeding a zero entry for each loaded project means rows for other project ids are
		// ignored and projects without a row keep 0/0. For example, rows (P1,5) and unresolved
		// (P1,2) give P1 a total of 5 and an unresolved count of 2.
		for (IProject project : projects) {
			projectItemCountMap.put(project.getId(), new ItemCount());
		}
		ProjectItemCountWorker worker = new ProjectItemCountWorker(userId);
		List<ProjectItemCount> projectTotalList = cydeviaDb.executeQuery(TOTAL_ITEM_COUNT_QUERY, worker, null, false);
		// A null query result is treated like an empty one.
		if (projectTotalList != null) {
			for (ProjectItemCount projectTotal : projectTotalList) {
				ItemCount projectItemCount = projectItemCountMap.get(projectTotal.projectId);
				if (projectItemCount != null) {
					projectItemCount.totalCount = projectTotal.itemCount;
				}
			}
		}
		List<ProjectItemCount> projectUnresolvedList = cydeviaDb.executeQuery(UNRESOLVED_ITEM_COUNT_QUERY, worker, null, false);
		if (projectUnresolvedList != null) {
			for (ProjectItemCount projectUnresolved : projectUnresolvedList) {
				ItemCount projectItemCount = projectItemCountMap.get(projectUnresolved.projectId);
				if (projectItemCount != null) {
					projectItemCount.unresolvedCount = projectUnresolved.itemCount;
				}
			}
		}
		return projectItemCountMap;
	}
}
