package com.cydevia.alm.builder;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.platform.jobs.IJobUnit;

import java.io.File;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Master build job.
 */
public interface IMasterBuildJobUnit extends IJobUnit
{
    /**
     * Sets build artifact for which to run build.
     * 
     * @param buildArtifact
     *            build artifact
     */
    public void setBuildArtifact(IBuildArtifact buildArtifact);

    /**
     * Returns build artifact for which to run build.
     * 
     * @return build artifact
     */
    public @NotNull IBuildArtifact getBuildArtifact();

    /**
     * Sets build descriptor name to be used for build.
     * 
     * @param buildDescriptorName
     *            build descriptor name to be used for build
     */
    public void setBuildDescriptorName(String buildDescriptorName);

    /**
     * Returns build descriptor name to be used for build.
     * 
     * @return build descriptor name to be used for build
     */
    public @Nullable String getBuildDescriptorName();

    /**
     * Sets calculation descriptor name to be used for build.
     * 
     * @param calculationDeploymentNameParam
     *            calculation descriptor name to be used for build
     */
    public void setCalculationDescriptorName(String calculationDeploymentNameParam);

    /**
     * Returns calculation descriptor name to be used for build.
     * 
     * @return calculation descriptor name to be used for build
     */
    public @Nullable String getCalculationDescriptorName();

    /**
     * Sets build tag to be used for build.
     * If this is not a tagged build, then it should be null, otherwise it should be non-null.
     * 
     * @param buildTag
     *            build tag to be used for build
     */
    public void setBuildTag(String buildTag);

    /**
     * Sets local deployment name to be used for build.
     * 
     * @param deployName
     *            local deployment space name to be used
     */
    public void setLocalDeploymentSpaceName(String deployName);

    /**
     * Sets properties to be used for building.
     * Properties previously specified are forgotten.
     * 
     * @param properties
     *            properties
     */
    public void setProperties(Properties properties);

    /**
     * Returns associated build object.
     * 
     * @return associated build object
     */
    public IBuild getBuild();

    /**
     * Registers output file to be added to build report.
     * 
     * @param buildArtifact
     *            artifact to which output file belongs
     * @param outputFile
     *            output file to be added to build report
     */
    public void registerOutputFile(IBuildArtifact buildArtifact, File outputFile);
}
