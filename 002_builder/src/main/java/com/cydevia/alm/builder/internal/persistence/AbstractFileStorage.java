/*
 * Gives the file storage interface a base whose methods throw UnsupportedOperationException
 * without looking at their arguments. A subclass picks the operations its storage can serve and
 * overrides just those. The methods fall into several groups: revision ordering, change listeners,
 * existence and type checks, structural changes such as create, delete, move and copy,
 * sub-location listing, content streams, revision metadata and custom properties. Overriding one
 * member of a group does not supply the others, since each method throws on its own.
 */
package com.cydevia.alm.builder.internal.persistence;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.file.IFileChangesListener;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.file.IResourceProperties;
import com.cydevia.subterra.persistence.file.IRevisionMetaData;

import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * Base implementation that rejects every operation with UnsupportedOperationException;
 * subclasses override only what they support.
 *
 */
public abstract class AbstractFileStorage implements IFileStorage {

    /**
     * compareRevisions and getRevisionComparator are separate methods. Overriding one leaves the
     * other throwing, so a subclass that orders revisions supplies both.
     */
    @Override
    public int compareRevisions(String revision1, String revision2) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Comparator getRevisionComparator() {
        throw new UnsupportedOperationException();
    }
    

    /**
     * Revision naming and URI-to-location mapping have no default either.
     */
    @Override
    public String getOldestRevisionName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ILocation getLocationForAccessibleURI(String uri) {
        throw new UnsupportedOperationException();
    }

    /**
     * isConnected throws rather than returning false. A connection check on this base fails
     * instead of reporting the storage offline.
     */
    @Override
    public boolean isConnected() {
        throw new UnsupportedOperationException();
    }

    /**
     * The listener methods throw independently. Adding, adding for given locations, removing and
     * stuffing each need their own override.
     */
    @Override
    public void addFileChangesListener(IFileChangesListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addFileChangesListener(IFileChangesListener l, Collection locations) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeFileChangesListener(IFileChangesListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stuffFileChangesListener(IFileChangesListener l, Collection locations, String fromRevision) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * exists, isFolder and isFile throw instead of answering false. None of them can be used to
     * probe a location on this base.
     */
    @Override
    public boolean exists(ILocation loc) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isFolder(ILocation loc) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isFile(ILocation loc) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * makeFolders, create, delete, move and copy all throw before touching any location, so no
     * partial change can result.
     */
    @Override
    public void makeFolders(ILocation loc) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void create(ILocation loc) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void delete(ILocation loc) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void move(ILocation oldLoc, ILocation newLoc) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void copy(ILocation oldLoc, ILocation newLoc) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * The two getSubLocations overloads are separate. The one with foldersOnly does not fall back
     * to the two-argument form, so each must be overridden where it is called.
     */
    @Override
    public Collection getSubLocations(ILocation location, boolean recurse) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection getSubLocations(ILocation loc, boolean recurse, boolean foldersOnly) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IResourceProperties getResourceProperties(ILocation loc) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * The current and last-changed revision queries, and the per-revision location changes, all
     * throw.
     */
    @Override
    public String getCurrentRevision(ILocation location) throws PersistenceException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String getLastChangedRevision(ILocation loc) throws PersistenceException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public List getRevisionLocationChanges(ILocation location, String rev) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * The three-argument setContent, which takes locExists, is its own method. Overriding only
     * this form leaves the other throwing.
     */
    @Override
    public void setContent(ILocation loc, InputStream content) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setContent(ILocation loc, InputStream content, Boolean locExists) throws PersistenceException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * getContent throws before any stream is opened, so a caller has nothing to close.
     */
    @Override
    public InputStream getContent(ILocation loc) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * Metadata for a single revision and for a list of revisions up to toRevision are separate
     * calls. Each throws whatever the extended flag says.
     */
    @Override
    public IRevisionMetaData getRevisionMetaData(ILocation loc, boolean extended) throws PersistenceException {
        throw new UnsupportedOperationException();
    }


    @Override
    public List getRevisionsMetaData(ILocation loc, String toRevision, boolean extended) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * Setting, reading, listing and removing custom properties all throw. Each of the four needs
     * its own override.
     */
    @Override
    public void setCustomProperty(ILocation loc, String name, String value) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getCustomProperty(ILocation loc, String name) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Map getCustomProperties(ILocation loc) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeCustomProperty(ILocation loc, String name) throws PersistenceException {
        throw new UnsupportedOperationException();
    }
}
