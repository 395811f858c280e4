/*
 * Creates User objects for the persistence layer in three ways: from a URI, from a stored data
 * object whose id it reuses, or as a new object from a prototype. Each call builds a fresh User
 * bound to the given data service. getCommonSuperclass reports User as the type shared by all
 * created objects.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.internal.model.User;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class UserFactory implements IPObjectFactory {

    @Override
    public IPObject createObjectForURI(final SubterraURI uri, final IDataService persistence) {
        final User object = new User(persistence, uri);
        return object;
    }

    @Override
    public IPObject createObjectForDAO(final IDataObject dao, final IDataService persistence) {
        final User object = new User(persistence, dao.getId(), dao);
        return object;
    }

    @Override
    public IPObject createNewObject(final IPrototype prototype, final IDataService persistence) {
        final User object = new User(persistence, prototype);
        return object;
    }

    @Override
    public Class getCommonSuperclass() {
        return User.class;
    }

}
