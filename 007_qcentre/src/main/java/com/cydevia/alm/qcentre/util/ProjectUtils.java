package com.cydevia.alm.qcentre.util;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

/**
 * Static helpers that resolve projects, project groups and users through the platform services,
 * looked up again on each call.
 */
public class ProjectUtils {
	public static ITrackerProject getProject(String id) {
		if (id == null) {
			throw new NullPointerException("Project id cannot be null");
		}
		return getTrackerService().getTrackerProject(id);
	}
	
	public static IProjectGroup getProjectGroup(String path) {
		if (path == null) {
			// The message names a project id even though this method takes a group path.
			throw new NullPointerException("Project id cannot be null");
		}
		// The path is resolved in the repository named "default" only.
		return getPrjService().getProjectGroupAtLocation(Location.getLocation("default", path, null));
	}
	
	/**
	 * Returns null when no project sits exactly at this location, for example when it points at a
	 * group.
	 */
	public static String getProjectIdForPath(ILocation repoPath) {
		IProject project = getPrjService().getProjectAtLocation(repoPath);
		if (project != null) {
			return project.getLocalId().getObjectName();
		} else {
			return null;
		}
	}

	/**
	 * Returns the project id at the given location, or the ids of all projects
	 * contained in the group at that location.
	 */
	public static final String[] getProjectIds(ILocation repoPath) {
		String projectId = getProjectIdForPath(repoPath);
		if (projectId != null) {
			return new String[] { projectId };
		} else {
			return getProjectIdsForPath(repoPath);
		}
	}

	/**
	 * Collects every project nested at any depth under the group; an unknown location gives an
	 * empty array, never null.
	 */
	public static String[] getProjectIdsForPath(ILocation path) {
		IProjectGroup group = getPrjService().getProjectGroupAtLocation(path);
		if (group != null) {
			Collection projects = group.getDeepContainedProjects();
			// The array is sized from the collection first, so the loop fills every slot exactly
			// once.
			String[] projectIds = new String[projects.size()];
			int i = 0;
			Iterator iter = projects.iterator();
			while (iter.hasNext()) {
				IProject project = (IProject) iter.next();
				projectIds[i] = project.getLocalId().getObjectName();
				i++;
			}
			return projectIds;
		} else {
			return new String[0];
		}
	}

	/**
	 * Same walk as getProjectIdsForPath but keeps the project objects; the array name is reused
	 * from there.
	 */
	public static IProject[] getProjectsForPath(ILocation path) {
		IProjectGroup group = getPrjService().getProjectGroupAtLocation(path);
		if (group != null) {
			Collection projects = group.getDeepContainedProjects();
			IProject[] projectIds = new IProject[projects.size()];
			int i = 0;
			Iterator iter = projects.iterator();
			while (iter.hasNext()) {
				IProject project = (IProject) iter.next();
				projectIds[i] = project;
				i++;
			}
			return projectIds;
		} else {
			return new IProject[0];
		}
	}
	
	public static List getUserIds() {
		Collection users = getPrjService().getUsers();
		List usersIds = new ArrayList(users.size());
		Iterator iter = users.iterator();
		while (iter.hasNext()) {
			IUser user = (IUser) iter.next();
			usersIds.add(user.getLocalId().getObjectName());
		}
		return usersIds;
	}
	
	public static IUser getUser(String id) {
		return getPrjService().getUser(id);
	}
	
	/**
	 * Builds "project/" plus the id; a null id yields "project/null".
	 */
	public static String getScope(String projectId) {
		return new StringBuilder("project/").append(projectId).toString();
	}

	/**
	 * A project location gives "project/<id>"; any other location gives "group" followed by its
	 * path, with no separator added.
	 */
	public static String getScope(ILocation path) {
		String projectId = ProjectUtils.getProjectIdForPath(path);
		if (projectId != null) {
			return new StringBuilder("project/").append(projectId).toString();
		} else { 
			return new StringBuilder("group").append(path.getLocationPath()).toString();
		}
	}

	public static IProjectService getPrjService() {
		return (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
	}
	
	public static ITrackerService getTrackerService() {
		return (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
	}
	
}
