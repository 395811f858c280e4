package com.cydevia.alm.builder.model;

import com.cydevia.subterra.base.location.ILocation;

import java.io.File;

/**
 * Definition of the relationship between the location in a source repository
 * and file location in a file system where the location's content will be downloaded to.
 */
public interface ILocalDeploymentDefinition {
    /**
     * Returns the location in the source repository where to download resources from.
     * @return source location
     */
    ILocation getSourceLocation();
    /**
     * Returns the target directory where to download the resources to.
     * @return target directory.
     */
    File getTargetDirectory();

    /**
     * Tells if the files will be downloaded recursively from the source location.  
     * If true, artifact builder will download all files from the source location recursively to the target directory.
     * If false, artifact builder will download only files directly under in the source location to the target directory (no downloads of source subfolders will happen).
     * @return true if downloaded files should be recursive from source location, false otherwise
     */
    boolean isRecursive();

}
