/*
 * Recognizes Ant artifacts by the default Ant file name and writes into the new artifact's
 * configuration an antFile element. That element holds the found file's path relative to the root
 * folder, and AntBuildArtifactEngineer reads the same element back as its Ant file. Source
 * directories are also recognized, but an artifact is not limited to those found with them.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.ISourceRepository;
import com.cydevia.alm.builder.spi.AbstractNonMavenBuildArtifactRecognizer;
import com.cydevia.subterra.base.location.ILocation;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Text;

/**
 * Ant build artifact recognizer.
 */
public class AntBuildArtifactRecognizer extends AbstractNonMavenBuildArtifactRecognizer
{
    @Override
    protected void fillConfiguration(ISourceRepository repo, ILocation fileLoc, ILocation rootFolder, Element configElem)
    {
        Document doc = configElem.getOwnerDocument();

        Element antFileElem = doc.createElement("antFile");
        configElem.appendChild(antFileElem);

        // The stored path is relative to the root folder rather than absolute, which keeps the
        // configuration independent of where the repository is located.
        Text pomText = doc.createTextNode(fileLoc.getRelativeLocation(rootFolder).getLocationPath());
        antFileElem.appendChild(pomText);
    }

    @Override
    protected String getBuildArtifactType()
    {
        return AntBuildArtifactEngineer.BUILD_ARTIFACT_TYPE;
    }

    @Override
    protected String getRecognizedFileName()
    {
        return AntBuildArtifactEngineer.DEFAULT_ANT_FILE;
    }

    @Override
    protected boolean requiresSourceDirectoriesRecognition()
    {
        return true;
    }

    @Override
    protected boolean recognizedOnlyWithSourceDirectories()
    {
        return false;
    }
}
