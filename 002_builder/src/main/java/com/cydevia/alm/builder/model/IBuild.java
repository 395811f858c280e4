package com.cydevia.alm.builder.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Model interface for single build object.
 * 
 */
public interface IBuild extends IPObject {

    /**
     * Prototype name compared against object ids by the registry to recognize build objects.
     */
    public static final String PROTO = "Build";

    /**
     * Field names of the build object, used as keys when reading or writing its properties.
     */
    public static final String AUTHOR = "author";
    public static final String BUILD_ARTIFACT = "buildArtifact";
    
    public static final String BUILD_DESCRIPTOR_NAME = "buildDescriptorName";
    public static final String CALCULATION_DESCRIPTOR_NAME = "calculationDescriptorName";
    
    public static final String BUILD_TAG = "buildTag";
    public static final String LOCAL_DEPLOYMENT_SPACE_NAME = "localDeploymentSpaceName";
    public static final String BUILD_STAMP = "buildStamp";
    
    /**
     * Location of the BIR (Build Intermediate Representation), returned by getBIRLocation.
     */
    public static final String BIR_LOCATION = "birLocation";	

    /**
     * The creation time is set when queued; start and finish times may be null until the build
     * runs and ends.
     */
    public static final String CREATION_TIME = "creationTime";
    public static final String START_TIME = "startTime";
    public static final String FINISH_TIME = "finishTime";
    
    public static final String BUILD_STATUS = "buildStatus";
    public static final String REPORT_LOCATION = "reportLocation";
    public static final String LOG_FILES = "logFiles";
    public static final String BUILD_EVENTS = "buildEvents";
    public static final String DEPLOYED_ARTIFACTS = "deployedArtifacts";
    public static final String BUILD_TEST_RESULTS = "buildTestResults";

    /**
     * Identifies the Cydevia job executing this build, as returned by getJobId.
     */
    public static final String JOB_ID = "jobId";
    
    /**
     * Returns the user currently responsible for the build.
     * 
     * @return IUser
     */
    public IUser getAuthor();

    /**
     * Returns the aggregation artifact to be built by this build.
     * 
     * @return IBuildArtifact
     */
    public IBuildArtifact getBuildArtifact();

    /**
     * Returns the name of a build descriptor used for this build.
     * 
     * @return String
     */
    public String getBuildDescriptorName();

    /**
     * Returns the name of a calculation descriptor to be executed by this build.
     * 
     * @return String
     */
    public String getCalculationDescriptorName();

    /**
     * Returns the tag associated with this build
     * 
     * @return String
     */
    public String getBuildTag();

    /**
     * Returns the name of the local deployment space where the deployment
     * should take place.
     * 
     * @return String
     */
    public String getLocalDeploymentSpaceName();

    /**
     * Returns the build stamp generated for this build
     * 
     * @return String
     */
    public String getBuildStamp();

    /**
     * Returns the location of the BIR (Build Intermediate Representation)
     * 
     * @return ILocation
     */
    public ILocation getBIRLocation();
    
    /**
     * Returns the time when the build object has been created and placed in the build queue.
     * 
     * @return Date
     */
    public Date getCreationTime();
    
    /**
     * Returns the time when the build started (may be <code>null</code>).
     * 
     * @return Date
     */
    public Date getStartTime();

    /**
     * Returns the time when the build finished (may be <code>null</code>).
     * 
     * @return Date
     */
    public Date getFinishTime();

    /**
     * Returns the duration of the build or an empty string if the build is
     * either not started or not finished yet.
     * 
     * @return String
     */
    public String getDurationAsString();

    /**
     * Returns the build status.
     * 
     * @return IBuildStatus
     */
    public IBuildStatus getBuildStatus();

    /**
     * Returns a Collection of the log files generated during a build.
     * 
     * @return Collection
     */
    public Collection getLogFiles();

    /**
     * Returns the build events.
     * 
     * @return IBuildEvents
     */
    @NotNull
    public IBuildEvents getBuildEvents();

    /**
     * Returns the deployed artifacts as BuildDeploymentArtifacts
     * 
     * @return Collection
     */
    public Collection getDeployedArtifacts();
      
    /**
     * Returns the test results for this build.
     * 
     * @return IBuildTestResults
     */
    @Nullable
    public IBuildTestResults getBuildTestResults();
    
    /**
     * Returns the ID of the Cydevia job which executes this build.
     * 
     * @return String
     */
    public String getJobId();
    
}
