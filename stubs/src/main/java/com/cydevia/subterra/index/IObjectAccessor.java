// Stand-in for the host index's access to the stored data of objects.
package com.cydevia.subterra.index;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.List;

public interface IObjectAccessor {

    /** The object's data, null if there is no such object. */
    IDataObject getObject(SubterraURI uri);

    /** The objects' data in the order of the URIs, null for each one that does not exist. */
    List<IDataObject> getObjects(List<SubterraURI> uris);
}
