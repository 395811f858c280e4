/*
 * Supplies Build objects to the persistence layer along three creation paths: a new object from a
 * prototype, an object wrapping stored data, and an object addressed by URI. Each one is bound to
 * the data service passed in.
 */
package com.cydevia.alm.builder.internal.model;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class BuildFactory implements IPObjectFactory {

    @Override
    public IPObject createNewObject(IPrototype prototype, IDataService model) {
        return new Build(model, prototype);
    }

    @Override
    public IPObject createObjectForDAO(IDataObject data, IDataService model) {
        return new Build(model, data);
    }

    @Override
    public IPObject createObjectForURI(SubterraURI uri, IDataService model) {
        return new Build(model, uri);
    }

    /**
     * Reports Build as the class shared by every object that the three create methods return.
     */
    @Override
    public Class getCommonSuperclass() {
        return Build.class;
    }
}
