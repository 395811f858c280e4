package com.cydevia.alm.builder;

import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.IOException;
import java.util.Collection;

/**
 * Repository locally synchronizable with files in local file system.
 */
@SuppressWarnings({ "rawtypes" })
public interface ILocallySynchronizableRepository
{
    /**
     * Synchronizes repository folder to specified local folder.
     * 
     * @param remoteFolder
     *            remote repository folder
     * @param localFolder
     *            local folder to synchronize to
     * @param removeNonExisting
     *            remove local non-existing entries in the remote folder
     * @param keyExclusions
     *            key exclusions
     * 
     * @throws IOException
     *             if there is any problem during synchronizing
     */
    public void synchronizeLocal(ILocation remoteFolder, File localFolder, boolean removeNonExisting, Collection keyExclusions) throws IOException;

    /**
     * Reverts specified local folder if it is changed.
     * 
     * @param remoteLocation
     *            remote repository location
     * @param localFolder
     *            local folder to revert to
     * @param revertBeforeSynchronize
     *            whether to revert repository local changes before synchronizing
     * @param keepLocalChanges
     *            whether to keep all local changes possible after reverting
     * 
     * @throws IOException
     *             if there is any problem during reverting
     */
    public void revertLocal(ILocation remoteLocation, File localFolder, boolean revertBeforeSynchronize, boolean keepLocalChanges) throws IOException;
}
