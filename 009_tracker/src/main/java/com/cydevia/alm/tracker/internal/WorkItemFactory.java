/*
 * Creates WorkItem objects for the persistence layer in three ways: from a URI, from a stored data
 * object (using its id) or as a new object from a prototype. Each path passes the tracker service
 * and repository config service that were set through the setters. Both setters must therefore be
 * called before the factory is used; otherwise the work items receive null services.
 * getCommonSuperclass tells callers that every object created here is a WorkItem.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.WorkItem;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class WorkItemFactory implements IPObjectFactory {

    private ITrackerService trackerService;
    private IRepositoryConfigService repositoryConfigService;

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    public void setRepositoryConfigService(IRepositoryConfigService repositoryConfigService) {
        this.repositoryConfigService = repositoryConfigService;
    }

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        WorkItem object = new WorkItem(uri, this.trackerService, this.repositoryConfigService);
        return object;
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        // The id is read from the data object and passed along with it.
        WorkItem object = new WorkItem(dao.getId(), dao, this.trackerService, this.repositoryConfigService);
        return object;
    }

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        WorkItem object = new WorkItem(prototype, this.trackerService, this.repositoryConfigService);
        return object;
    }

    @Override
    public Class getCommonSuperclass() {
        return WorkItem.class;
    }

}
