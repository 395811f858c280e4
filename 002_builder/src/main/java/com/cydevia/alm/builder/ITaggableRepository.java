package com.cydevia.alm.builder;

import com.cydevia.subterra.base.location.ILocation;

import java.util.Collection;

/**
 * Repository capable of staff tagging.
 */
@SuppressWarnings({ "rawtypes" })
public interface ITaggableRepository
{
    /**
     * Tags staff from given location using given tag.
     * 
     * @param location
     *            location to tag
     * @param tag
     *            tag to be applied, use null to untag
     * 
     * @return tagged location
     */
    public ILocation tagLocation(ILocation location, String tag);

    /**
     * Removes any tag present in given location.
     * 
     * @param location
     *            location to untag
     * 
     * @return original untagged location
     */
    public ILocation untagLocation(ILocation location);

    /**
     * Returns tag currently applied to given location.
     * 
     * @param location
     *            location to test for tag
     * 
     * @return tag currently applied to given location or null if location is untagged
     */
    public String getLocationTag(ILocation location);

    /**
     * Returns list of all tags available to be used in specified location.
     * Returned list is not modifiable, but if client wants to modify it anyway, for it an independent instance must be returned.
     * 
     * @param location
     *            location to list for available tags
     * 
     * @return list of all tags available to be used in specified location
     */
    public Collection getAvailableTags(ILocation location);
}
