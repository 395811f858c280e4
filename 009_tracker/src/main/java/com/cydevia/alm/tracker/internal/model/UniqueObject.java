/*
 * Persistent object exposing a string id and its owning project. Once the object is persisted, the
 * project comes from the context name of its context id, looked up through the platform's project
 * service; before that it is read from the object's own "project" property. getProjectId follows
 * the same split, so for a persisted object the "project" property is never consulted.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUniqueObject;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

@SuppressWarnings("nls")
public class UniqueObject extends PObject implements IUniqueObject {

	public UniqueObject(final IDataService dataSvc, final IPrototype prototype)
	{
		super(dataSvc, prototype);
	}

	public UniqueObject(final IDataService dataSvc, final SubterraURI contextId)
	{
		super(dataSvc, contextId);
	}

	public UniqueObject(final IDataService dataSvc, final SubterraURI contextId, final IDataObject dao)
	{
		super(dataSvc, contextId, dao);
	}

	public UniqueObject(final IDataService dataSvc, final IDataObject dao)
    {
		super(dataSvc, dao);
    }

	@Override
	public String getId() {
		return (String) getValue("id");
	}

	@Override
	public IProject getProject()
	{
		if (isPersisted())
		{
			IProjectService ps = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
			String projectId = getContextId().getContextName();
			// A persisted object whose context has no name yields null without querying the
			// service.
			return projectId != null ? ps.getProject(projectId) : null;
		}
		return (IProject) getValue("project");
	}

	@Override
	public String getProjectId() {
		// Read straight from the context name here, avoiding the project service lookup that
		// getProject would make.
		if (isPersisted()) {
			return getContextId().getContextName();
		}
		IProject project = getProject();
		if (project != null) {
			return project.getId();
		}
		return null;
	}

}
