package com.cydevia.alm.builder.model;

import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.subterra.base.location.ILocation;

/**
 * Model interface for a build artifact deployed by a build to a deployment space or to some location.
 * 
 */
public interface IBuildDeploymentArtifact extends IStructure {

	/**
	 * Structure type id; the two keys below name its label and location fields.
	 */
	public static final String TYPE_ID = "BuildDeploymentArtifact";

    public static final String KEY_LABEL = "label";
    public static final String KEY_LOCATION = "location";

    public String getLabel();
    public void setLabel(String label);
    
    public ILocation getLocation();
    public void setLocation(ILocation location);

}
