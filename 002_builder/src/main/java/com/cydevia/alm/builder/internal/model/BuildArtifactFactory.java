/*
 * Factory the persistence layer calls to create build artifacts. Requests for a new object from a
 * prototype, for an existing data object or for a URI each map onto the matching BuildArtifact
 * constructor with the supplied data service. getCommonSuperclass reports BuildArtifact as the
 * type all results share.
 */
package com.cydevia.alm.builder.internal.model;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectFactory;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

public class BuildArtifactFactory implements IPObjectFactory {

    @Override
    public IPObject createNewObject(final IPrototype prototype, final IDataService persistence) {

        return new BuildArtifact(persistence, prototype);
    }

    @Override
    public IPObject createObjectForDAO(final IDataObject dao, final IDataService persistence) {

        return new BuildArtifact(persistence, dao);
    }

    @Override
    public IPObject createObjectForURI(final SubterraURI uri, final IDataService persistence) {

        return new BuildArtifact(persistence, uri);
    }

    @Override
    public Class getCommonSuperclass() {

        return BuildArtifact.class;
    }
}
