/*
 * Builds a RepoBrowserData snapshot with two parts: a map from each project's object name to its
 * location path, and an ordered set of project group paths. Group paths come from a depth-first
 * walk of the group tree. The callback variant runs the synchronous builder inside a transaction
 * and passes the result to the RPC callback. Every stored path goes through normalizePath, which
 * prefixes "/" to the output of JSSharedUtil.removeSlashes.
 */
package com.cydevia.alm.projects.web.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.web.shared.RepoBrowserData;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.internal.server.navigation.ProjectTreeProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;

public class RepoBrowserDataProvider {

	/**
	 * Looked up once when the class loads and shared by every call.
	 */
	private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
	
	public static void getProjectPaths(final IJSRPCCallback callback) {
		TransactionalExecuter.executeInTransaction(new Runnable() {
			@Override
			public void run() {
				callback.callback(getProjectPaths());
			}
		});
	}

	public static RepoBrowserData getProjectPaths() {
	    RepoBrowserData result = new RepoBrowserData();
	    LinkedHashMap<String, String> projectPaths = new LinkedHashMap<String, String>();
	    IPObjectList projects = projectService.getRootProjectGroup().getDeepContainedProjects();
	    Iterator iter = projects.iterator();
	    while (iter.hasNext()) {
	    	IProject project = (IProject) iter.next();
	    	ILocation location = null;
	    	// A project whose getLocation throws IllegalArgumentException is left out of the map,
	    	// the same as a project with no location.
	    	try {
	            location = project.getLocation();
            } catch (IllegalArgumentException e) {
            }
	    	if (location != null) {
	    		String path = normalizePath(location.getLocationPath());
	    		// LinkedHashMap keeps the order of the project list; a repeated object name
	    		// replaces the earlier path but keeps the earlier position.
	    		projectPaths.put(project.getLocalId().getObjectName(), path);
	    	}
	    }
	    
	    result.projectPaths = projectPaths;
		
	    List list = new ArrayList();
		// Passing a null parent path means the root group adds no entry of its own, and its
		// children are prefixed with the empty string.
		processGroups(list, ProjectTreeProvider.getRootProjectGroup(), null);
		// Groups are collected parent-first; reversing puts children before parents, e.g. ["/A",
		// "/A/B"] becomes ["/A/B", "/A"]. The LinkedHashSet then keeps the first occurrence of any
		// duplicate.
		Collections.reverse(list);
	    result.groupPaths = new LinkedHashSet(list);
	    
	    return result;
	}

	private static void processGroups(List list, IProjectGroup group, String parentPath) {
		String path = "";
		// Only the root call has a null parent path.
		if (parentPath != null) {
			path = parentPath + normalizePath(group.getName());
			list.add(path);
		}
		Iterator iter = group.getContainedGroups().iterator();
		while (iter.hasNext()) {
			IProjectGroup child = (IProjectGroup) iter.next();
			processGroups(list, child, path);
		}
    }

	private static String normalizePath(String path) {
		path = JSSharedUtil.removeSlashes(path);
	    return "/" + path;
    }

}
