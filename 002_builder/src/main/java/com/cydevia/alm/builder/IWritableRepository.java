package com.cydevia.alm.builder;

import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Writable repository.
 */
public interface IWritableRepository
{
    /**
     * Writes all data from given source input stream to location in this repository.
     * Any existing file at given location is overridden.
     * Given input stream is not closed by client when done with reading from it.
     * 
     * @param location
     *            location to write data to
     * @param source
     *            source input stream to read data from
     * 
     * @throws IOException
     *             if there is any problem during writing to file
     */
    public void writeFile(ILocation location, InputStream source) throws IOException;

    /**
     * Creates directory at specified location in this repository.
     * If specified location exists, no operation is done.
     * 
     * @param location
     *            location of directory to be created
     * 
     * @throws IOException
     *             if there is any problem during writing to repository
     */
    public void makeFolder(ILocation location) throws IOException;

    /**
     * Removes data from specified location in this repository.
     * Any existing file or directory (recursively) is removed.
     * If specified location does not exist, no operation is done.
     * 
     * @param location
     *            location to remove data from
     * 
     * @throws IOException
     *             if there is any problem during removing from file
     */
    public void removeLocation(ILocation location) throws IOException;

    /**
     * Copies file or folder to specified location to this repository.
     * Any existing file or directory (recursively) at given location is overridden.
     * 
     * @param localFile
     *            local file or folder (recursively) to be copied
     * @param location
     *            location in this repository to which to copy file or directory (recursively)
     * 
     * @throws IOException
     *             if there is any problem during copying
     */
    public void copyFromLocalFile(File localFile, ILocation location) throws IOException;

    /**
     * Moves file or folder to specified location to this repository.
     * Any existing file or directory (recursively) at given location is overridden.
     * 
     * @param localFile
     *            local file or folder (recursively) to be moved
     * @param location
     *            location in this repository to which to move file or directory (recursively)
     * 
     * @throws IOException
     *             if there is any problem during moving
     */
    public void moveFromLocalFile(File localFile, ILocation location) throws IOException;
}
