// Stand-in for the host persistence's document of objects by local id, read from and stored to a file storage.
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.file.IFileStorage;

import java.io.InputStream;
import java.util.Collection;

public interface IStructuredDocument extends IDocument {

    /** Reads the document's objects from the stream; a document that cannot be read is marked invalid. */
    void init(InputStream in, boolean isRevision) throws PersistenceException;

    boolean isInvalid();

    /** The local ids of the objects held (with includeRemoved, also those removed since reading). */
    Collection getContainedObjectIds(boolean includeRemoved);

    IDataObject getContainedObject(ILocalId id, boolean isRevision) throws PersistenceException;

    void setContainedObject(ILocalId id, IDataObject object) throws PersistenceException;

    /** Writes the document to the location of the file storage. */
    void store(IFileStorage storage, ILocation location) throws PersistenceException;
}
