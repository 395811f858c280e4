/*
 * Unique object that exposes its groupEntity value as a group entity; each of the four
 * constructors passes straight to the matching UniqueObject constructor, built from a URI, a
 * prototype, a URI with data object, or a data object.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IGroupUniqueObject;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class GroupUniqueObject extends UniqueObject implements IGroupUniqueObject {

    public GroupUniqueObject(IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
    }

    public GroupUniqueObject(IDataService dataSvc, IPrototype prototype) {
        super(dataSvc, prototype);
    }

    public GroupUniqueObject(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
    }

    public GroupUniqueObject(IDataService dataSvc, IDataObject dao) {
        super(dataSvc, dao);
    }

    @Override
    public IGroupEntity getGroupEntity() {
        return (IGroupEntity) getValue("groupEntity");
    }

}
