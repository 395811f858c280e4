package com.cydevia.alm.builder;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.alm.builder.security.IBuildsPolicy;
import com.cydevia.alm.builder.spi.IBuildArtifactEngineerRepository;
import com.cydevia.alm.builder.spi.IBuildArtifactRecognizerRepository;
import com.cydevia.alm.builder.spi.IBuildExtenderRepository;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builder services. Represents data model and entry point for running builds and getting build informations.
 */
public interface IBuilderService
{
    /**
     * Deployment name used as a local deployment name under server deployments.
     * It can be used for referencing non-standard local deployment name.
     */
    public static final String DEFAULT_LOCAL_DEPLOYMENT_SPACE = "_default";

    /**
     * Default build descriptor name.
     */
    public static final String DEFAULT_BUILD_DESCRIPTOR_NAME = "_default";

    /**
     * Default calculation descriptor name.
     */
    public static final String DEFAULT_CALCULATION_DESCRIPTOR_NAME = "_default";

    /**
     * Master build job name.
     */
    public static final String MASTER_BUILD_JOB_NAME = "master.build";

    /**
     * Clean job name.
     */
    public static final String CLEAN_JOB_NAME = "build.clean";

    /**
     * Returns list of build artifacts applicable for given project.
     * 
     * @param project
     *            project
     * 
     * @return list of build artifacts applicable for given project
     */
    public @NotNull IPObjectList getBuildArtifactsForProject(@NotNull IProject project);

    /**
     * Returns build artifact which is associated with given context.
     * 
     * @param context
     *            group entity for which to get associated build artifact
     * 
     * @return build artifact which is associated with given context or null if there is no such artifact
     */
    public IBuildArtifact getBuildArtifactForGroupEntity(@NotNull IGroupEntity context);

    /**
     * Returns list of build artifacts for specified selector.
     * 
     * @param selector
     *            build artifact selector
     * 
     * @return list of build artifacts for specified selector
     */
    public @NotNull IPObjectList findBuildArtifacts(@Nullable IBuildArtifactSelector selector);

    /**
     * Starts running new build.
     * 
     * @param buildArtifact
     *            build artifact for which to run build
     * @param buildDescriptorName
     *            name of build descriptor to be used for build, if it is null, default name will be used (if there is such named descriptor in
     *            build artifact)
     * @param calculationDescriptorName
     *            name of calculation descriptor to be used for build, if it is null, default name will be used (if there is such named
     *            descriptor in build artifact)
     * @param buildTag
     *            tag for build (if this build is not a tagged build, then it should be null, otherwise it should be non-null)
     * @param localDeploymentSpaceNameParam
     *            local deployment space name to be used, if it is null, default name will be used (if there is such local deployment space)
     * @param properties
     *            properties to be used for running this build
     * 
     * @return started build object, if build is already running, null is returned
     * 
     * @throws GenericBuilderException
     *             if there is any problem during creating build
     */
    public @Nullable IBuild runBuild(@NotNull IBuildArtifact buildArtifact, @Nullable String buildDescriptorName, @Nullable String calculationDescriptorName,
            @Nullable String buildTag, @Nullable String localDeploymentSpaceNameParam, Properties properties) throws GenericBuilderException;

    /**
     * Checks whether build for given build artifact and given build descriptor name (and given calculation descriptor name) is running.
     * 
     * @param buildArtifact
     *            build artifact
     * @param buildDescriptorName
     *            build descriptor name for running build, if it is null, default name will be used (if there is such named descriptor in build
     *            artifact)
     * @param calculationDescriptorName
     *            name of calculation descriptor, if it is null, default name will be used (if there is such named descriptor in build artifact)
     * 
     * @return build object for running build, null if build is not running
     */
    public @Nullable IBuild isBuildRunning(@NotNull IBuildArtifact buildArtifact, @Nullable String buildDescriptorName,
            @Nullable String calculationDescriptorName);

    /**
     * Returns running job scheduled to execute running build.
     * 
     * @param buildArtifact
     *            build artifact
     * @param buildDescriptorName
     *            build descriptor name, if it is null, default build descriptor name is used
     * @param calculationDescriptorName
     *            calculation descriptor name, if it is null, default calculation descriptor name is used
     * 
     * @return running job scheduled to execute running build
     */
    public @Nullable IJob getRunningBuildJob(@NotNull IBuildArtifact buildArtifact, @Nullable String buildDescriptorName,
            @Nullable String calculationDescriptorName);

    /**
     * Runs clean job to clean any build information residues (if there are any) from local deployment space.
     * 
     * @param localDeploymentSpaceNameParam
     *            local deployment space name, if it is null, default name will be used (if there is such local deployment space)
     * 
     * @return running clean job
     * 
     * @throws GenericBuilderException
     *             if there is any problem during starting clean job
     */
    public @NotNull IJob runCleanJob(@Nullable String localDeploymentSpaceNameParam) throws GenericBuilderException;

    /**
     * Returns build information repository to be used for storing build reports, log file and runtime build information records.
     * 
     * @return build information repository to be used for storing build reports, log file and runtime build information records
     */
    public @NotNull IBuildInformationRepository getBuildInformationRepository();

    /**
     * Returns reports repository.
     * 
     * @return reports repository
     */
    public @NotNull IReportsRepository getReportsRepository();

    /**
     * Returns list of all builds build information repository.
     * 
     * @return list of all builds known in build information repository
     */
    public @NotNull IPObjectList getBuilds();

    /**
     * Returns list of all builds for specified project (including builds of sub-project build artifacts).
     * 
     * @param project
     *            context for which to get builds
     * 
     * @return list of all builds for specified project (including builds of sub-project build artifacts)
     */
    public @NotNull IPObjectList getBuilds(@NotNull IProject project);

    /**
     * Returns list of all builds for specified build artifact.
     * 
     * @param buildArtifact
     *            build artifact for which to get builds
     * 
     * @return list of all builds for specified build artifact
     */
    public @NotNull IPObjectList getBuilds(@NotNull IBuildArtifact buildArtifact);

    /**
     * Searches for builds for given query returning ones sorted by given order.
     * 
     * @param searchQuery
     *            query
     * @param orderBy
     *            order by attribute expression (including optional ascending/descending ordering suffix)
     * 
     *            if null, builds are returned for current project context and sorted by creation date descending
     * 
     * @return builds for given context sorted by creation date descending
     */
    public @NotNull IPObjectList queryBuilds(@Nullable String searchQuery, @Nullable String orderBy);

    /**
     * Searches for builds for specified project and context id returning ones sorted by given order.
     * 
     * @param project
     *            context of builds (which might be empty - empty string (never null)) to search in
     * 
     *            if null, builds are returned for current project context
     * @param searchQuery
     *            query
     * @param orderBy
     *            order by attribute expression (including optional ascending/descending ordering suffix)
     * 
     *            if null, builds are returned for current project context and sorted by creation date descending
     * 
     * @return builds for given context sorted by creation date descending
     */
    public @NotNull IPObjectList queryBuilds(@Nullable IProject project, @Nullable String searchQuery, @Nullable String orderBy);

    /**
     * Searches for builds for specified build artifact.
     * 
     * @param buildArtifact
     *            build artifact
     * @param searchQuery
     *            query
     * @param orderBy
     *            order by attribute expression (including optional ascending/descending ordering suffix)
     * 
     *            if null, builds are returned for current project context and sorted by creation date descending
     * 
     * @return builds for given context sorted by creation date descending
     */
    public @NotNull IPObjectList queryBuilds(@NotNull IBuildArtifact buildArtifact, @Nullable String searchQuery, @Nullable String orderBy);

    /**
     * To be used to clean finished build.
     * It is also possible to use this method for already removed persistent build objects, which should do no harm.
     * 
     * @param build
     *            build to be removed
     */
    public void removeFinishedBuild(@NotNull IBuild build);

    /**
     * Returns job associated with running build.
     * Returns null if specified build is not running, no matter whether corresponding running job actually exists or not.
     * 
     * @param build
     *            build for which to return associated job
     * 
     * @return job associated with running build, null if specified build is not running
     */
    public @Nullable IJob getJobForBuild(@NotNull IBuild build);

    /**
     * Forces forced reload of all build artifacts configurations for specified project stuff.
     * Always return without doing anything if no builds configuration is changeable.
     * It is assumed that project location will be loaded by given integration to current user.
     * 
     * @param context
     *            project stuff for which to force configuration reload
     * 
     * @throws GenericBuilderException
     *             if there is any problem during configuration reloading
     */
    public void forceConfigurationReload(@NotNull IGroupEntity context) throws GenericBuilderException;

    /**
     * Returns repository for build artifact engineers.
     * 
     * @return repository for build artifact engineers
     */
    public @NotNull IBuildArtifactEngineerRepository getBuildArtifactEngineerRepository();

    /**
     * Returns repository for build artifact recognizers.
     * 
     * @return repository for build artifact recognizers
     */
    public @NotNull IBuildArtifactRecognizerRepository getBuildArtifactRecognizerRepository();

    /**
     * Returns repository for build extenders.
     * 
     * @return repository for build extenders
     */
    public @NotNull IBuildExtenderRepository getBuildExtenderRepository();

    /**
     * Returns builds policy to be used for security.
     * 
     * @return builds policy to be used for security
     */
    public @NotNull IBuildsPolicy getBuildsPolicy();

    /**
     * Checks whether job for build it still running.
     * 
     * @param build
     *            running build
     * 
     * @return true if build is running, false otherwise
     */
    public boolean checkIsBuildRunning(@NotNull IBuild build);
}
