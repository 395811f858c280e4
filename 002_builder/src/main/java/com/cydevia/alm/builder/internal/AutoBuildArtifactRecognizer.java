/*
 * Recognizer for the "auto" type. It names no file to look for and recognizes artifacts only
 * together with source directories. It writes nothing into the configuration, which matches the
 * auto engineer reading nothing from it.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.alm.builder.spi.AbstractNonMavenBuildArtifactRecognizer;
import com.cydevia.subterra.base.location.ILocation;

import org.w3c.dom.Element;

/**
 * Auto (no-processing) build artifact recognizer.
 */
public class AutoBuildArtifactRecognizer extends AbstractNonMavenBuildArtifactRecognizer
{
    @Override
    protected void fillConfiguration(ISourceRepository repo, ILocation fileLoc, ILocation rootFolder, Element configElem)
    {
        // nothing to do
    }

    @Override
    protected String getBuildArtifactType()
    {
        return AutoBuildArtifactEngineer.BUILD_ARTIFACT_TYPE;
    }

    /**
     * Returns null, meaning no marker file is matched. Recognition for this type therefore rests
     * on source directories, as the two methods below declare.
     */
    @Override
    protected String getRecognizedFileName()
    {
        return null;
    }

    @Override
    protected boolean requiresSourceDirectoriesRecognition()
    {
        return true;
    }

    @Override
    protected boolean recognizedOnlyWithSourceDirectories()
    {
        return true;
    }
}
