package com.cydevia.alm.builder;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;
import java.util.EventListener;

/**
 * Watchable repository listener.
 */
public interface IWatchableRepositoryListener extends EventListener
{
    /**
     * Represents uncertain property changed resource.
     */
    public interface IChangedResource
    {
        /**
         * Returns changed resource location.
         * 
         * @return changed resource location
         */
        public ILocation getLocation();

        /**
         * Returns whether this change reports on created resource.
         * 
         * @return true if this change reports on created resource, false otherwise
         */
        public boolean isCreation();

        /**
         * Returns whether this change reports on removed resource.
         * 
         * @return true if this change reports on removed resource, false otherwise
         */
        public boolean isRemoval();

        /**
         * Returns whether this change reports on folder change and not file one.
         * 
         * @return true if this change reports on folder change and not file one, false otherwise
         */
        public boolean isFolder();

        /**
         * Returns last modification time of changed component or 0 if it cannot be determined.
         * 
         * @return returns last modification time of changed component if possible or 0 otherwise
         */
        public long getLastModificationTime();

        /**
         * Returns component file size in bytes or zero if it cannot be determined.
         * 
         * @return component file size in bytes if possible or zero otherwise
         */
        public long getFileSize();
    }

    /**
     * Invoked to report changed resources.
     * 
     * @param changedResources
     *            changed resources (possibly remotely)
     */
    public void resourcesChanged(Collection changedResources);
}
