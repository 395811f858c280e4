package com.cydevia.alm.builder;

import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * Readable repository.
 */
public interface IReadableRepository
{
    /**
     * Returns whether or not specified location exists in this repository.
     * 
     * @param location
     *            location to be tested
     * 
     * @return true if specified location exists in this repository, false otherwise.
     */
    public boolean exists(ILocation location);

    /**
     * Returns whether or not file at specified location in this repository is a directory.
     * 
     * @param location
     *            location to be tested
     * 
     * @return true if file at specified location in this repository is a directory, false otherwise.
     */
    public boolean isFolder(ILocation location);

    /**
     * Returns whether or not file at specified location in this repository is a normal file.
     * 
     * @param location
     *            location to be tested
     * 
     * @return true if file at specified location in this repository is a normal file, false otherwise.
     */
    public boolean isFile(ILocation location);

    /**
     * Returns file modification time in milliseconds at specified location in this repository.
     * 
     * @param location
     *            location to be tested
     * 
     * @return file modification time in milliseconds at specified location in this repository
     */
    public long getLastModificationTime(ILocation location);

    /**
     * Returns file size in bytes at specified location in this repository.
     * 
     * @param location
     *            location to be tested
     * 
     * @return file size in bytes at specified location in this repository or zero in case of folder
     */
    public long getFileSize(ILocation location);

    /**
     * Returns input stream for accessing file content at specified location in this repository.
     * Returned input stream should be closed by client when not needed anymore.
     * 
     * @param location
     *            location to be tested
     * 
     * @return input stream for accessing file content at specified location in this repository or null if location does not exist or is not a file
     * 
     * @throws IOException
     *             if there is any problem during reading from file
     */
    public InputStream readFile(ILocation location) throws IOException;

    /**
     * Returns list (of ILocation objects) of all files under specified folder path in this repository.
     * If specified location is not a folder, empty list is returned.
     * Returned list is not modifiable, but if client wants to modify it anyway, for it an independent instance must be returned.
     * 
     * @param location
     *            location of folder for which all folders under it should be listed
     * @param recursive
     *            whether folders should be listed recursively
     * 
     * @return list (of ILocation objects) of all files under specified folder path in this repository
     * 
     * @throws IOException
     *             if there is any problem during listing
     */
    public List listFolder(ILocation location, boolean recursive) throws IOException;

    /**
     * Copies file or directory (recursively) to specified location in local file system.
     * Any existing local file at given location is overridden.
     * 
     * @param location
     *            location in this repository of file or directory (recursively) to be copied
     * @param localFile
     *            local file system location to which to copy file or directory (recursively)
     * 
     * @throws IOException
     *             if there is any problem during copying
     */
    public void copyToLocalFile(ILocation location, File localFile) throws IOException;
}
