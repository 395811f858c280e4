/*
 * Lets the persistence layer build Module objects in three cases: new from a prototype, backed by
 * an existing data object, or for a URI. Each Module receives the tracker service given to
 * setTrackerService, so that setter must run before objects are created, or they get null.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.Module;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class ModuleFactory implements IPObjectFactory
{

    private ITrackerService trackerService;

    public void setTrackerService(ITrackerService trackerService)
    {
        this.trackerService = trackerService;
    }
    public IPObject createNewObject(IPrototype prototype, IDataService persistence)
    {
        return new Module(prototype, trackerService);
    }

    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence)
    {
        return new Module(dao, trackerService);
    }

    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence)
    {
        return new Module(uri, trackerService);
    }

    public Class getCommonSuperclass()
    {
        return Module.class;
    }

}
