/*
 * Structure factory that has the persistence layer build BuildDeploymentArtifact instances. It
 * passes the owning object, structure type, read-only flag and data map straight through.
 */
package com.cydevia.alm.builder.internal.model;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class BuildDeploymentArtifactFactory extends DefaultStructureFactory {
    @Override
    public IStructure createStructure(final IPObject pobject, final IStructType prototype, final boolean readOnly, final Map data) {
        return new BuildDeploymentArtifact(pobject, prototype, readOnly, data);
    }
}
