// Stand-in for the host platform's read access to a repository.
package com.cydevia.platform.service.repository;

import com.cydevia.subterra.base.location.ILocation;

import java.io.InputStream;
import java.util.List;

public interface IRepositoryReadOnlyConnection {

    boolean exists(ILocation location);

    boolean isFolder(ILocation location);

    boolean isFile(ILocation location);

    /** The content (of the location's revision, if it has one). */
    InputStream getContent(ILocation location);

    /** The locations in the folder (and below, where recursive), sorted by path. */
    List<ILocation> getSubLocations(ILocation location, boolean recursive);

    /** The revisions in which the file changed, oldest first. */
    List<IRevisionMetaData> getRevisionsMetaData(ILocation location, boolean descending);

    /** The revision of the location's last change. */
    String getLastRevision(ILocation location);

    /** The revision the repository was at on the date ("0" before its first revision). */
    String getRepositoryState(java.util.Date date);

    /** Kind ("file" or "dir"), size and last change date of the resource; null where it does not exist. */
    default IResourceProperties getResourceProperties(final ILocation location) {
        if (!exists(location)) {
            return null;
        }
        final boolean file = isFile(location);
        long size = 0;
        if (file) {
            try (InputStream in = getContent(location)) {
                byte[] buf = new byte[8192];
                int n;
                while ((n = in.read(buf)) > 0) {
                    size += n;
                }
            } catch (java.io.IOException e) {
                throw new RepositoryException("Cannot read " + location, e);
            }
        }
        final long fileSize = size;
        return new IResourceProperties() {
            @Override
            public String getResourceKind() {
                return file ? "file" : "dir";
            }

            @Override
            public long getFileSize() {
                return fileSize;
            }

            /** The stand-in keeps no dates of changes. */
            @Override
            public java.util.Date getLastChangedDate() {
                return null;
            }
        };
    }

    /** The repository's last revision. */
    default String getCurrentRepositoryState() {
        return getRepositoryState(new java.util.Date(Long.MAX_VALUE));
    }

    /** The revisions merged into the revision; the stand-in repository records no merges. */
    default java.util.List<IRevisionMetaData> getMergedRevisionsMetaData(String revision) {
        return new java.util.ArrayList<>();
    }

    /** The data of the location's revision (its last one where it names none); null where the repository has no such revision. */
    IRevisionMetaData getRevisionMetaData(ILocation location, boolean extended);

    /** The date of the revision; null where the repository has no such revision. */
    default java.util.Date getRepositoryStateDate(String revision) {
        IRevisionMetaData metaData = getRevisionMetaData(com.cydevia.subterra.base.location.Location.getLocation("/").setRevision(revision), false);
        return metaData == null ? null : metaData.getDate();
    }

    /** The revision before the revision; the repository's revisions are numbers counted up from 1 ("0" is before the first). */
    default String getPreviousState(String revision) {
        return Long.toString(Math.max(0, Long.parseLong(revision) - 1));
    }

    /** The description of the connection's repository. */
    default IRepositoryInfo getRepositoryInfo() {
        throw new UnsupportedOperationException("The connection does not name its repository");
    }

    /**
     * The revisions (IRevisionMetaData) of the location from the location's revision (none: the first) up to toRevision
     * (null: the last); without a location, the changes of the revision toRevision itself, an IExtendedRevisionMetaData
     * a changed location.
     */
    @SuppressWarnings("rawtypes")
    List getRevisionsMetaData(ILocation location, String toRevision, boolean descending);

    /** The revisions committed from the one date to the other (both included), oldest first, each with the locations it changed. */
    java.util.Map<IRevisionMetaData, java.util.Collection<ILocationChangeMetaData>> getChanges(java.util.Date from, java.util.Date to);
}
