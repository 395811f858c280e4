/*
 * Model for a build artifact object: its grouping identifiers, repository tag, type, label and
 * description, contained artifacts, build and calculation descriptors, locations, resources,
 * dependencies and type-specific values. The string constants name the object's fields, one per
 * getter.
 */
package com.cydevia.alm.builder.model;

import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.List;

public interface IBuildArtifact extends IPObject {

    /**
     * Prototype name that ObjectRegistry compares with each resolved object id to tell build
     * artifacts apart from other registered objects, so changing it changes which objects those
     * filters select.
     */
    public static final String PROTO = "BuildArtifact";

    public static final String GROUP_ID = "groupId";

    public static final String ARTIFACT_ID = "artifactId";
    
    public static final String REPOSITORY_TAG = "repositoryTag";
    
    public static final String TYPE = "type";
    
    public static final String LABEL = "label";
    
    public static final String DESCRIPTION = "description";
    
    public static final String CONTAINED_ARTIFACTS = "containedArtifacts";
    
    public static final String GROUP_ENTITY = "groupEntity";
    
    public static final String BUILD_DESCRIPTORS = "buildDescriptors";
    
    public static final String CALCULATION_DESCRIPTORS = "calculationDescriptors";
    
    public static final String BASE_LOCATION = "baseLocation";
    
    public static final String RESOURCES = "resources";
    
    public static final String AGGREGATION_RESOURCES = "aggregationResources";
    
    public static final String BUILD_DEPENDENCIES = "buildDependencies";
    
    /**
     * Field name of the type-specific data, whose entries use the key and value field names that
     * follow; getTypeSpecificValue takes such a key.
     */
    public static final String TYPE_SPECIFIC_DATA = "typeSpecificData";
    public static final String TYPE_SPECIFIC_DATA_KEY = "key";
    public static final String TYPE_SPECIFIC_DATA_VALUE = "value";


	public IGroupEntity getGroupEntity();

    public String getGroupId();
    
    public String getArtifactId();

    public String getRepositoryTag();
    
    public String getType();
    
    public String getLabel();
    
    public String getDescription();

    public List getContainedArtifacts();
    
    public Collection getBuildDescriptors();
    
    public Collection getCalculationDescriptors();
        
    public IBuildDescriptor getBuildDescriptor(String name);
    
    public ICalculationDescriptor getCalculationDescriptor(String name);

    public ICalculationDescriptor getCalculationDescriptorWithExtensions(String name);
    
    public ILocation getBaseLocation();
    
    public List getResources();
    
    public List getAggregationResources();

    public List getBuildDependencies();

    public String getTypeSpecificValue(String key);
}
