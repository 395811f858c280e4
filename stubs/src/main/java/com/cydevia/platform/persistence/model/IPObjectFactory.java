// Stand-in for the host's factory of the objects of one prototype.
package com.cydevia.platform.persistence.model;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public interface IPObjectFactory {

    IPObject createObjectForURI(SubterraURI uri, IDataService persistence);

    IPObject createObjectForDAO(IDataObject dao, IDataService persistence);

    IPObject createNewObject(IPrototype prototype, IDataService persistence);

    Class getCommonSuperclass();
}
