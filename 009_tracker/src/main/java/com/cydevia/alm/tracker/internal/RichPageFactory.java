/*
 * Creates RichPage model objects for the persistence layer, whether from a prototype, an existing
 * data object or a URI. Each one receives the tracker service set through setTrackerService. That
 * setter must be called before any create method, because until then the field is null and that
 * null is passed into every new RichPage. getCommonSuperclass reports RichPage as the class of all
 * objects made here.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.RichPage;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import org.jetbrains.annotations.NotNull;

public class RichPageFactory implements IPObjectFactory {

    public RichPageFactory() {
    }

    public void setTrackerService(@NotNull final ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService persistence) {
        return new RichPage(trackerService, prototype);
    }

    @Override
    public IPObject createObjectForDAO(IDataObject dao, IDataService persistence) {
        return new RichPage(trackerService, dao);
    }

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService persistence) {
        return new RichPage(trackerService, uri);
    }

    @Override
    public Class getCommonSuperclass() {
        return RichPage.class;
    }

    private ITrackerService trackerService;
}
