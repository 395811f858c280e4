// Stand-in for the host persistence's versioned file storage.
package com.cydevia.subterra.persistence.file;

import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public interface IFileStorage {

    int compareRevisions(String revision1, String revision2);
    Comparator getRevisionComparator();
    String getOldestRevisionName();
    ILocation getLocationForAccessibleURI(String uri);
    boolean isConnected();
    void addFileChangesListener(IFileChangesListener l);
    void addFileChangesListener(IFileChangesListener l, Collection locations);
    void removeFileChangesListener(IFileChangesListener l);
    void stuffFileChangesListener(IFileChangesListener l, Collection locations, String fromRevision) throws PersistenceException;
    boolean exists(ILocation loc) throws PersistenceException;
    boolean isFolder(ILocation loc) throws PersistenceException;
    boolean isFile(ILocation loc) throws PersistenceException;
    void makeFolders(ILocation loc) throws PersistenceException;
    void create(ILocation loc) throws PersistenceException;
    void delete(ILocation loc) throws PersistenceException;
    void move(ILocation oldLoc, ILocation newLoc) throws PersistenceException;
    void copy(ILocation oldLoc, ILocation newLoc) throws PersistenceException;
    Collection getSubLocations(ILocation location, boolean recurse) throws PersistenceException;
    Collection getSubLocations(ILocation loc, boolean recurse, boolean foldersOnly) throws PersistenceException;
    IResourceProperties getResourceProperties(ILocation loc) throws PersistenceException;
    String getCurrentRevision(ILocation location) throws PersistenceException;
    String getLastChangedRevision(ILocation loc) throws PersistenceException;
    List getRevisionLocationChanges(ILocation location, String rev) throws PersistenceException;
    void setContent(ILocation loc, InputStream content) throws PersistenceException;
    void setContent(ILocation loc, InputStream content, Boolean locExists) throws PersistenceException;
    InputStream getContent(ILocation loc) throws PersistenceException;
    IRevisionMetaData getRevisionMetaData(ILocation loc, boolean extended) throws PersistenceException;
    List getRevisionsMetaData(ILocation loc, String toRevision, boolean extended) throws PersistenceException;
    void setCustomProperty(ILocation loc, String name, String value) throws PersistenceException;
    String getCustomProperty(ILocation loc, String name) throws PersistenceException;
    Map getCustomProperties(ILocation loc) throws PersistenceException;
    void removeCustomProperty(ILocation loc, String name) throws PersistenceException;
}
