/*
 * Declares a component that provides context natures and maps context objects. It also links
 * repository locations to project ids and can remove that link.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.UserProjectCreationException;
import com.cydevia.platform.context.IContextNatureProvider;
import com.cydevia.platform.persistence.spi.context.IContextObjectMapper;
import com.cydevia.subterra.base.location.ILocation;

public interface IProjectRecognizer extends IContextNatureProvider, IContextObjectMapper {
	
	/**
	 * Associates an existing location with the given project id.
	 * @param location
	 * @param id
	 */
	void markLocationAsProject(ILocation location, String id);
	
	void unmarkProject(String prjId);
	
	/**
	 * Implementations may reject the proposed id and location with the checked
	 * UserProjectCreationException.
	 */
	String checkProposedProjectIdAndLocation(String proposedProjectId, ILocation location)
			throws UserProjectCreationException;

	String hasBeenModifiedSince(String queryNamesList);
}
