/*
 * Persistence factory that builds Comment objects in three ways: from a URI, from a loaded data
 * object using that object's id, or from a prototype for a new object. Every Comment receives the
 * tracker service stored by the setter. The setter must therefore run before any create call, or
 * the comments are built with a null service.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.Comment;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class CommentFactory implements IPObjectFactory {

    private ITrackerService trackerService;

    public void setTrackerService(ITrackerService trackerService) {
       this.trackerService = trackerService;
    }

    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        Comment object =  new Comment(trackerService, uri);
        return object;
    }

    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        Comment object = new Comment(trackerService, dao.getId(), dao);
        return object;
    }

    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        Comment object = new Comment(trackerService, prototype);
        return object;
    }

    /**
     * Reports Comment as the class shared by every object this factory creates.
     */
    public Class getCommonSuperclass() {
        return Comment.class;
    }

}
