package com.cydevia.alm.builder;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.location.ILocation;

import java.io.IOException;
import java.util.Collection;

/**
 * Repository for build information.
 */
@SuppressWarnings({ "deprecation", "rawtypes" })
public interface IBuildInformationRepository extends IReadableRepository, IWritableRepository, IWatchableRepository
{
    /**
     * Returns folder location in build information repository which is used for storing build for given build artifact, build name
     * (build descriptor name plus calculation descriptor name plus some optional tag).
     * Whether returned location exists, depends on fact whether build with such combination of name and tag has been running.
     * 
     * @param buildArtifact
     *            build artifact
     * @param buildName
     *            build name
     * 
     * @return folder location in build information repository
     */
    public ILocation getProjectBuildLocation(IBuildArtifact buildArtifact, String buildName);

    /**
     * Returns build location in build information repository for specified build.
     * 
     * @param buildId
     *            build identification
     * 
     * @return build location in build information repository for specified build or null if identification does not belong to any build
     * 
     * @throws IOException
     *             if there is any problem during loading internal project for build repository
     */
    public ILocation getBuildLocation(IObjectId buildId) throws IOException;

    /**
     * Returns context id for specified location.
     * This method is reverse function to {@link #getBuildLocation(IObjectId)} method.
     * If specified location could be interpreted as build artifact, then context corresponding to this build artifact is returned.
     * 
     * @param location
     *            location of type build
     * 
     * @return context id for specified location
     */
    public IContextId getContextIdForLocation(ILocation location);

    /**
     * Adds build listener capable of listening to builds for given project locations.
     * 
     * @param lis
     *            build listener
     * @param projectLocations
     *            project locations
     */
    public void addProjectBuildsListener(IWatchableRepositoryListener lis, Collection projectLocations);

    /**
     * Uses specified listener to update all current builds for given project locations including all nested locations (recursively).
     * 
     * @param lis
     *            repository listener
     * @param projectLocations
     *            relative project locations
     * @param delay
     *            delay in milliseconds
     */
    public void stuffProjectBuildsListener(IWatchableRepositoryListener lis, Collection projectLocations, long delay);
}
