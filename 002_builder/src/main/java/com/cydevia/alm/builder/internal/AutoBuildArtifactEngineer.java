/*
 * Engineer for the "auto" type, which processes nothing: amendment and Ant plugin filling leave
 * everything unchanged, the POM folder is the local directory itself, and no Ant plugin is
 * requested.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.spi.AbstractNonMavenBuildArtifactEngineer;
import com.cydevia.alm.builder.spi.IBuildArtifactEngineer;

import java.io.File;

import org.codehaus.plexus.util.xml.Xpp3Dom;

/**
 * Auto (no-processing) build artifact engineer.
 */
public class AutoBuildArtifactEngineer extends AbstractNonMavenBuildArtifactEngineer
{
    /**
     * Auto build artifact type.
     */
    public static final String BUILD_ARTIFACT_TYPE = "auto";

    /**
     * Nothing is stored on the prepared artifact, so unlike the Ant engineer no type-specific
     * value is needed later.
     */
    @Override
    protected void amendBuildArtifactInternal(IBuildArtifactEngineer.IEngineeringContext context) throws GenericBuilderException
    {
        // nothing to do
    }

    @Override
    protected void fillAntPluginConfiguration(IBuildArtifactEngineer.IEngineeringContext context, String buildDescriptorName,
	    String calculationDescriptorName, File localDir, Xpp3Dom antPluginConfig)
    {
        // nothing to do
    }

    @Override
    protected String getBuildArtifactType()
    {
        return BUILD_ARTIFACT_TYPE;
    }

    /**
     * There is no build file whose folder could differ from the checkout, so the local directory
     * itself is returned.
     */
    @Override
    protected File getPOMFileFolder(IBuildArtifactEngineer.IEngineeringContext context, String buildDescriptorName, String calculationDescriptorName,
	    File localDir) throws GenericBuilderException
    {
        return localDir;
    }

    /**
     * Returns false, so this type does not ask for the Ant plugin that the Ant engineer requires.
     */
    @Override
    protected boolean requiresAntPlugin()
    {
        return false;
    }
}
