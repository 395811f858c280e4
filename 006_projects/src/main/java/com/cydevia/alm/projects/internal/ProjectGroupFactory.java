/*
 * Builds ProjectGroup persistence objects from a URI, from a loaded data object and its id, or as
 * new objects from a prototype, and reports ProjectGroup as their common class; unlike the project
 * factory it needs no context service.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.internal.model.ProjectGroup;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class ProjectGroupFactory implements IPObjectFactory {

	public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
		return new ProjectGroup(persistence, uri);
	}

	public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
		return new ProjectGroup(persistence, dao.getId(), dao);
	}

	public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
		return new ProjectGroup(persistence, prototype);
	}

	public Class getCommonSuperclass() {
		return ProjectGroup.class;
	}

}
