package com.cydevia.maven.builder;

import java.util.List;

import org.apache.maven.plugin.AbstractMojo;
import org.apache.maven.project.MavenProject;

/**
 * Adds source directories to the project's compile source roots: the POM of a non-Maven build names its first source
 * directory as the build's source directory and the others through this goal.
 *
 * @goal add-sources
 */
public class AddSourcesMojo extends AbstractMojo {

    /**
     * Absolute paths of the source directories to add.
     *
     * @parameter
     * @required
     */
    private List<String> sourceDirectories;

    /**
     * @parameter expression="${project}"
     * @required
     * @readonly
     */
    private MavenProject project;

    public void execute() {
        // The parameter is required, so Maven stops before execute when it is unset; an empty list
        // adds nothing.
        for (String sourceDirectory : sourceDirectories) {
            // Paths are added as given and not resolved against the project folder, so they must
            // be absolute.
            project.addCompileSourceRoot(sourceDirectory);
            getLog().debug("Added source directory " + sourceDirectory);
        }
    }
}
