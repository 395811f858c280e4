package com.cydevia.alm.builder;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;

/**
 * Watchable repository.
 */
@SuppressWarnings({ "rawtypes" })
public interface IWatchableRepository
{
    /**
     * Represents location and its modification time since 1970 of uncertain repository component.
     */
    public static interface ILocationWithTime
    {
        /**
         * Returns changed resource location.
         * 
         * @return changed resource location.
         */
        public ILocation getLocation();

        /**
         * Returns last modification time of component.
         * 
         * @return returns last modification time of component if possible or 0 otherwise.
         */
        public long getLastModificationTime();
    }

    /**
     * Repository component wildcards which match any repository component.
     */
    public static final String COMPONENT_MATCH_ALL = "*";

    /**
     * Adds repository component listener.
     * 
     * @param lis
     *            listener to be added
     * @param componentExpressions
     *            matching component expressions (list of strings) to be listened for
     */
    public void addWatchableRepositoryListener(IWatchableRepositoryListener lis, Collection componentExpressions);

    /**
     * Removes repository component listener for specified matching components.
     * 
     * @param lis
     *            listener to be removed
     * @param componentExpressions
     *            matching component expressions (list of strings) previously registered with this listener
     */
    public void removeWatchableRepositoryListener(IWatchableRepositoryListener lis, Collection componentExpressions);

    /**
     * Removes repository component listener for all matching components.
     * 
     * @param lis
     *            listener to be removed
     */
    public void removeWatchableRepositoryListener(IWatchableRepositoryListener lis);

    /**
     * Uses specified listener to get all current components matching specified regular expressions.
     * 
     * @param lis
     *            repository listener
     * @param componentExpressions
     *            matching component expressions (list of strings) to match
     * @param delay
     *            delay in milliseconds
     */
    public void stuffWatchableRepositoryListener(IWatchableRepositoryListener lis, Collection componentExpressions, long delay);
}
