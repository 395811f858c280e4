/*
 * Category object backed by persisted values for name, description and id, which can also list the
 * work items tagged with its id through the tracker service.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class Category extends UniqueObject implements ICategory {

    /**
     * Stays null until setTrackerService is called, and getWorkItemsFromCategory needs it set
     * first.
     */
    private ITrackerService trackerService;

    public Category(IDataService dataSvc, IPrototype prototype) {
        super(dataSvc, prototype);
    }

    public Category(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }

    public Category(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    @Override
    public Text getDescription() {
        return (Text) getValue("description");
    }

    @Override
    public String getName() {
        return (String) getValue("name");
    }
    
    @Override
    public IPObjectList getWorkItemsFromCategory() {
        // Builds a query such as "categories.id:bug" and sorts the results by project.
        String query = new StringBuilder("categories.id:").append(getId()).toString();
        return trackerService.queryWorkItems(query, "project");
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    @Override
    public void setDescription(Text description) {
        setValue("description", description);
    }

    @Override
    public void setName(String name) {
        setValue("name", name);
    }

    @Override
    public String getId() {
        // A persisted category takes its id from the object name of its local ID; an unsaved one
        // reads the stored "id" value.
        if (isPersisted()) {
            return getLocalId().getObjectName();
        }
        return (String) getValue("id");
    }
}
