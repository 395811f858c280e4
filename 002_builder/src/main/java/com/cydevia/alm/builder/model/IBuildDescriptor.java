package com.cydevia.alm.builder.model;

import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.util.List;
import java.util.Properties;

/**
 * Descriptor of a build for a single artifact.
 *
 */
public interface IBuildDescriptor {
    
    public String getName();
    public String getDescription();
        
    public String getBuildTag();
    
    public IBuildDefinition getBuildDefinition();

    public List getBuildDeploymentDefinitions();

    /**
     * Build settings of a descriptor: whether everything is rebuilt by default, the build
     * properties and the upstream dependency definitions.
     */
    public interface IBuildDefinition {
    	
        public boolean isRebuildingAllByDefault();
        
        /**
         * Returns the associated build properties object.
         * 
         * @return Properties
         */
        public Properties getBuildProperties();
        
        public List getBuildDependencyDefinitions();    	
    }
    
    /**
     * An upstream dependency; a null artifact selector together with a project name marks an
     * external dependency in another project. Build name and project may contain wildcards.
     */
    public interface IBuildDependencyDefinition {

    	/**
    	 * Returns the {@link IBuildArtifactSelector} used to select upstream artifacts which should be built.
    	 * 
    	 * @return IBuildArtifactSelector or <code>null</code> in case of an external dependency
    	 */
    	public IBuildArtifactSelector getBuildArtifactSelector();

    	/**
    	 * Returns a flag specifying if this dependency should be rebuilt.
    	 * 
		 * @return boolean
		 */
		public boolean isToBeRebuilt();

    	/**
    	 * Returns the build name of the upstream build.
    	 * May include wildcards.
    	 * 
    	 * @return String
    	 */
    	public String getBuildName();


    	/**
    	 * Returns the name of a project in which upstream project is located. If this element is specified then an external dependency is considered.
    	 * May include wildcards.
    	 * 
    	 * @return String
    	 */
    	public String getProject();

		
    }
    
    /**
     * Where a build result is deployed; isMove applies only to derived deployments.
     */
    public interface IBuildDeploymentDefinition {

    	/**
    	 * Returns a label of the deployed artifact.
    	 * 
    	 * @return String (optional element)
    	 */
    	public String getLabel();
    	
    	/**
    	 * Returns a target folder (deployment space) the artifact is deployed to.
    	 * 
    	 * @return ILocation
    	 */
    	public ILocation getTargetFolder();
    	
    	/**
    	 * Returns a flag specifying if the build results are first copied to be then deleted,
    	 * or if they are moved - available only for derived deployments.
    	 * 
    	 * @return boolean
    	 */
    	public boolean isMove();
    }
    
    /**
     * A deployment that works on the results of the named dependency rather than on local files.
     */
    public interface IDerivedBuildDeploymentDefinition extends IBuildDeploymentDefinition {

    	/**
    	 * Returns the name of the dependency upon whose build results this deployment works.
    	 * @return String
    	 */
    	public String getName();
    	
    }
    
    /**
     * A deployment that takes files from a local directory, filtered by inclusion and exclusion
     * patterns.
     */
    public interface ISimpleBuildDeploymentDefinition extends IBuildDeploymentDefinition {

    	/**
    	 * Returns the local directory used for deploying - either relative to the
    	 * build environment or relative to the Cydevia server.
    	 * 
    	 * @return File
    	 */
    	public File getLocalDirectory();
    	
    	/**
    	 * Returns the pattern used to determine the files deployed from the local directory.
    	 * 
    	 * @return String
    	 */
    	public String getInclusionPatterns();
    	
    	/**
    	 * Returns the pattern used to determine the files NOT to be deployed from the local directory.
    	 * 
    	 * @return String
    	 */
    	public String getExclusionPatterns();
        
        /**
         * Returns <code>true</code> if the file matching is based on default patterns.
         * 
         * @return boolean
         */
        public boolean isUsingDefaultExcludes();
    }
}
