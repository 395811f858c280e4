/*
 * Deployment artifact held as a structure inside a persisted object, exposing a label and a
 * location that are read and written by key through the Structure base. Both setters reject null
 * with IllegalArgumentException before writing, so these methods can replace a value but never
 * clear it.
 */
package com.cydevia.alm.builder.internal.model;

import com.cydevia.alm.builder.model.IBuildDeploymentArtifact;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Map;

public class BuildDeploymentArtifact extends Structure implements IBuildDeploymentArtifact {
    public BuildDeploymentArtifact(final IPObject pobject, final IStructType prototype, final boolean readOnly, final Map data) {
        super(pobject, prototype, readOnly, data);
    }

    @Override
    public String getLabel()
    {
        return (String) getValue("label");
    }

    @Override
    public ILocation getLocation() {
        return (ILocation) getValue("location");
    }

    @Override
    public void setLabel(final String label)
    {
        if (label == null)
        {
            throw new IllegalArgumentException("label is null");
        }
        setValue("label", label);
    }

    @Override
    public void setLocation(final ILocation location) {
        if (location == null)
        {
            throw new IllegalArgumentException("location is null");
        }
        setValue("location", location);
    }
}
