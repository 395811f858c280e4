/*
 * Creates TestRun objects for the persistence layer from a URI, a stored data object or a
 * prototype. The IDataService argument is ignored; every path passes the tracker service instead,
 * so it has to be set before objects are created.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.TestRun;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class TestRunFactory implements IPObjectFactory {

    /**
     * Null until setTrackerService is called; TestRun objects created before that receive null.
     */
    private ITrackerService trackerService;

    @Override
    public Class getCommonSuperclass() {
        return TestRun.class;
    }

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        return new TestRun(uri, trackerService);
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        return new TestRun(dao, trackerService);
    }

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        // The prototype goes first and the tracker service last, the same order as the URI and
        // data object paths.
        return new TestRun(prototype, trackerService);
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

}
