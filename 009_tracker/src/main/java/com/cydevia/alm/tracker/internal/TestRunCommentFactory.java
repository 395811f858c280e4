/*
 * Creates TestRunComment objects from a URI, a stored data object or a prototype. Unlike the
 * attachment factory, it ignores the IDataService it is given and passes the tracker service
 * instead, so setTrackerService has to be called before any create method.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.testing.TestRunComment;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import org.jetbrains.annotations.NotNull;

public class TestRunCommentFactory implements IPObjectFactory {
    /**
     * Stays null until setTrackerService is called; the create methods pass it on as it is.
     */
    private ITrackerService trackerService;

    public TestRunCommentFactory() {
    }

    public void setTrackerService(@NotNull ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        return new TestRunComment(trackerService, uri);
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        // The id is read from the data object and passed separately alongside the object itself.
        return new TestRunComment(trackerService, dao.getId(), dao);
    }

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        return new TestRunComment(trackerService, prototype);
    }

    @Override
    public Class getCommonSuperclass() {
        return TestRunComment.class;
    }
}
