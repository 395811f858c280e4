package com.cydevia.alm.builder;

import com.cydevia.alm.builder.model.IBuildArtifactSelector;
import com.cydevia.platform.jobs.IJobUnit;

/**
 * Clean job for build information repository.
 */
public interface ICleanJobUnit extends IJobUnit
{
    /**
     * Sets local deployment space name for cleaning.
     * 
     * @param name
     *            local deployment space name
     */
    public void setLocalDeploymentSpaceName(String name);

    /**
     * Sets maximal build age in days.
     * If less than 1, no limitation is applied, which is a default.
     * 
     * @param age
     *            maximal build age in days
     */
    public void setMaxBuildAgeDays(int age);

    /**
     * Sets build artifact selector for cleaned build artifacts.
     * If null, no limitation is applied, which is a default.
     * 
     * @param buildArtifactSelector
     *            artifact selector
     */
    public void setBuildArtifacts(IBuildArtifactSelector ... buildArtifactSelector);

    /**
     * Sets minimal required successful oldest build count.
     * If less than 1, no limitation is applied, which is a default.
     * 
     * @param count
     *            minimal required successful oldest build count
     */
    public void setMinSuccessfulBuildsCount(int count);
}
