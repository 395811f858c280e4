/*
 * Persistence factory that builds ModuleComment objects from a URI, a stored data object or a
 * prototype. Each object receives the tracker service set on this factory rather than the data
 * service, so setTrackerService must be called before any object is created, or the objects get
 * null.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.ModuleComment;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class ModuleCommentFactory implements IPObjectFactory {

    private ITrackerService trackerService;

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        ModuleComment object = new ModuleComment(trackerService, uri);
        return object;
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        // The comment is built around the existing stored data and takes its id from that data.
        ModuleComment object = new ModuleComment(trackerService, dao.getId(), dao);
        return object;
    }

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        ModuleComment object = new ModuleComment(trackerService, prototype);
        return object;
    }

    @Override
    public Class getCommonSuperclass() {
        // Every object this factory builds is a ModuleComment, so that class is reported as their
        // common superclass.
        return ModuleComment.class;
    }

}
