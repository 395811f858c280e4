package com.cydevia.alm.ws.services;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObjectList;

/**
 * Thin web service wrapper around the builder service; every query result is fully resolved before
 * it is returned as an array.
 */
public class BuilderWebService {

	public static final String TYPE_NAMESPACE = "http://ws.cydevia.com/BuilderWebService-types";

	private IBuilderService builderService = (IBuilderService) PlatformContext.getPlatform().lookupService(IBuilderService.class);

	/**
	 * Gets all builds.
	 * 
	 * @return all builds
	 */
	public IBuild[] getAllBuilds() {
		IPObjectList builds = builderService.getBuilds();
		return getBuildsFromList(builds);
	}

	/**
	 * Gets all builds for a given project.
	 * 
	 * @param project
	 *            the project to get builds from
	 * @return builds from the specified project
	 */
	public IBuild[] getBuilds(IProject project) {
		IPObjectList builds = builderService.getBuilds(project);
		return getBuildsFromList(builds);
	}

	/**
	 * Gets all builds for a given project that match the query, sorted as
	 * specified.
	 * 
	 * @param project
	 *            project to get the builds from
	 * @param query
	 *            the query string
	 * @param sort
	 *            the sort expression
	 * @return the list of builds
	 */
	public IBuild[] queryBuilds(IProject project, String query, String sort) {
		IPObjectList builds = builderService.queryBuilds(project, query, sort);
		return getBuildsFromList(builds);
	}

	private IBuild[] getBuildsFromList(IPObjectList builds) {
		// Objects are resolved before conversion so that the returned builds carry their data when
		// serialized rather than being lazy proxies.
		builds.resolveAll();
		// An array of exactly the list size is passed, so the list fills it and the cast to
		// IBuild[] holds.
		return (IBuild[]) builds.toArray(new IBuild[builds.size()]);
	}
}
