// Stand-in for the host's contributor of fields computed for persistent objects rather than stored with them.
package com.cydevia.subterra.persistence;

import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

public interface IDerivedFieldsContributor {

    /** The ids of the objects whose derived fields change because the given objects were updated. */
    Set getObjectsToInvalidate(Collection updatedObjects);

    /** The derived field values of the object, or null when it has none. */
    Map getDerivedFields(IObjectId objectId, IDataObject dao);

    /** The ids of the fields this contributor derives for the object. */
    Set<String> getDerivedFieldIds(IObjectId objectId, IDataObject dao);
}
