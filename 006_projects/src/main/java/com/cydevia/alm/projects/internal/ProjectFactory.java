/*
 * Builds Project persistence objects for the three ways the data layer requests them: from a URI,
 * from a loaded data object and its id, or as a new object from a prototype. Each one receives the
 * context service set through the setter, so that setter must run before any object is created.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.internal.model.Project;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class    ProjectFactory implements IPObjectFactory
{
    private IContextService contextService;

    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        Project object = new Project(contextService, persistence, uri);
        return object;
    }

    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        Project object = new Project(contextService, persistence, dao.getId(), dao);
        return object;
    }

    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        Project object = new Project(contextService, persistence, prototype);
        return object;
    }

    /**
     * Project is reported as the common class of every object this factory returns.
     */
    public Class getCommonSuperclass() {
        return Project.class;
    }

    public void setContextService(IContextService contextService)
    {
        this.contextService = contextService;
    }
    
}
