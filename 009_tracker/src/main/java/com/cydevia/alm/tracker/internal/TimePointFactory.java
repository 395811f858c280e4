package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.TimePoint;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

/**
 * Creates TimePoint objects for the persistence layer from a URI, from loaded data or as a new
 * object from a prototype.
 */
public class TimePointFactory implements IPObjectFactory {

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        // All three creation paths pass through withTrackerService, so every TimePoint handed to
        // the persistence layer has its tracker service set.
        return withTrackerService(new TimePoint(persistence, uri));
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        return withTrackerService(new TimePoint(persistence, dao.getId(), dao));
    }

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        return withTrackerService(new TimePoint(persistence, prototype));
    }

    /** A time point finds its work items through the tracker service. */
    private static TimePoint withTrackerService(TimePoint timePoint) {
        // Looked up from the platform for each created object.
        timePoint.setTrackerService(PlatformContext.getPlatform().lookupService(ITrackerService.class));
        return timePoint;
    }

    @Override
    public Class getCommonSuperclass() {
        // Every object this factory creates is a TimePoint.
        return TimePoint.class;
    }

}
