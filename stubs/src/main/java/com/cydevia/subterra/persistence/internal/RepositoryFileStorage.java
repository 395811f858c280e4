// Stand-in for the host persistence's file storage: the platform's repository service; what it offers besides reading and writing files (listeners, custom properties, revision metadata) is not offered here.
package com.cydevia.subterra.persistence.internal;

import com.cydevia.platform.service.repository.IRepositoryConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.UnsupportedOperationException;
import com.cydevia.subterra.persistence.file.IFileChangesListener;
import com.cydevia.subterra.persistence.file.IResourceProperties;
import com.cydevia.subterra.persistence.file.IRevisionMetaData;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

public class RepositoryFileStorage implements IFileStorage {

    private final IRepositoryService repositoryService;

    public RepositoryFileStorage(IRepositoryService repositoryService) {
        this.repositoryService = repositoryService;
    }

    private IRepositoryConnection conn(ILocation loc) {
        return repositoryService.getConnection(loc);
    }

    private static UnsupportedOperationException unsupported(String what) {
        return new UnsupportedOperationException(what + " is not offered by the file storage stand-in");
    }

    /** Revisions are numbers; null (no revision) comes first. */
    @Override
    public int compareRevisions(String revision1, String revision2) {
        if (revision1 == null || revision2 == null) {
            return revision1 == null ? (revision2 == null ? 0 : -1) : 1;
        }
        return Long.compare(Long.parseLong(revision1), Long.parseLong(revision2));
    }

    @Override
    public Comparator getRevisionComparator() {
        return (a, b) -> compareRevisions((String) a, (String) b);
    }

    @Override
    public String getOldestRevisionName() {
        throw unsupported("getOldestRevisionName");
    }

    @Override
    public ILocation getLocationForAccessibleURI(String uri) {
        throw unsupported("getLocationForAccessibleURI");
    }

    @Override
    public boolean isConnected() {
        return true;
    }

    @Override
    public void addFileChangesListener(IFileChangesListener l) {
        throw unsupported("addFileChangesListener");
    }

    @Override
    public void addFileChangesListener(IFileChangesListener l, Collection locations) {
        throw unsupported("addFileChangesListener");
    }

    @Override
    public void removeFileChangesListener(IFileChangesListener l) {
        throw unsupported("removeFileChangesListener");
    }

    @Override
    public void stuffFileChangesListener(IFileChangesListener l, Collection locations, String fromRevision) throws PersistenceException {
        throw unsupported("stuffFileChangesListener");
    }

    @Override
    public boolean exists(ILocation loc) throws PersistenceException {
        return conn(loc).exists(loc);
    }

    @Override
    public boolean isFolder(ILocation loc) throws PersistenceException {
        return conn(loc).isFolder(loc);
    }

    @Override
    public boolean isFile(ILocation loc) throws PersistenceException {
        return conn(loc).isFile(loc);
    }

    @Override
    public void makeFolders(ILocation loc) throws PersistenceException {
        conn(loc).makeFolders(loc);
    }

    @Override
    public void create(ILocation loc) throws PersistenceException {
        conn(loc).create(loc, new ByteArrayInputStream(new byte[0]));
    }

    @Override
    public void delete(ILocation loc) throws PersistenceException {
        conn(loc).delete(loc);
    }

    @Override
    public void move(ILocation oldLoc, ILocation newLoc) throws PersistenceException {
        conn(oldLoc).move(oldLoc, newLoc, true);
    }

    @Override
    public void copy(ILocation oldLoc, ILocation newLoc) throws PersistenceException {
        try (InputStream in = conn(oldLoc).getContent(oldLoc)) {
            conn(newLoc).create(newLoc, in);
        } catch (IOException e) {
            throw new PersistenceException("Unable to copy " + oldLoc + " to " + newLoc, e);
        }
    }

    @Override
    public Collection getSubLocations(ILocation location, boolean recurse) throws PersistenceException {
        return conn(location).getSubLocations(location, recurse);
    }

    @Override
    public Collection getSubLocations(ILocation loc, boolean recurse, boolean foldersOnly) throws PersistenceException {
        List<ILocation> result = new ArrayList<>();
        for (ILocation sub : conn(loc).getSubLocations(loc, recurse)) {
            if (!foldersOnly || conn(sub).isFolder(sub)) {
                result.add(sub);
            }
        }
        return result;
    }

    @Override
    public IResourceProperties getResourceProperties(ILocation loc) throws PersistenceException {
        throw unsupported("getResourceProperties");
    }

    /** The revision of the location's last change. */
    @Override
    public String getCurrentRevision(ILocation location) throws PersistenceException {
        return conn(location).getLastRevision(location);
    }

    @Override
    public String getLastChangedRevision(ILocation loc) throws PersistenceException {
        return conn(loc).getLastRevision(loc);
    }

    @Override
    public List getRevisionLocationChanges(ILocation location, String rev) throws PersistenceException {
        throw unsupported("getRevisionLocationChanges");
    }

    @Override
    public void setContent(ILocation loc, InputStream content) throws PersistenceException {
        IRepositoryConnection c = conn(loc);
        if (c.exists(loc)) {
            c.setContent(loc, content);
        } else {
            c.create(loc, content);
        }
    }

    @Override
    public void setContent(ILocation loc, InputStream content, Boolean locExists) throws PersistenceException {
        setContent(loc, content);
    }

    @Override
    public InputStream getContent(ILocation loc) throws PersistenceException {
        return conn(loc).getContent(loc);
    }

    @Override
    public IRevisionMetaData getRevisionMetaData(ILocation loc, boolean extended) throws PersistenceException {
        throw unsupported("getRevisionMetaData");
    }

    @Override
    public List getRevisionsMetaData(ILocation loc, String toRevision, boolean extended) throws PersistenceException {
        throw unsupported("getRevisionsMetaData");
    }

    @Override
    public void setCustomProperty(ILocation loc, String name, String value) throws PersistenceException {
        throw unsupported("setCustomProperty");
    }

    @Override
    public String getCustomProperty(ILocation loc, String name) throws PersistenceException {
        throw unsupported("getCustomProperty");
    }

    @Override
    public Map getCustomProperties(ILocation loc) throws PersistenceException {
        throw unsupported("getCustomProperties");
    }

    @Override
    public void removeCustomProperty(ILocation loc, String name) throws PersistenceException {
        throw unsupported("removeCustomProperty");
    }
}
