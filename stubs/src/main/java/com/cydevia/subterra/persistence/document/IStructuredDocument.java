// Stand-in for the host persistence's document of objects by local id, read from and stored to a file storage.
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public interface IStructuredDocument extends IDocument {

    /** Reads the document's objects from the stream; a document that cannot be read is marked invalid. */
    void init(InputStream in, boolean isRevision) throws PersistenceException;

    boolean isInvalid();

    /** The local ids of the objects held (with includeRemoved, also those removed since reading). */
    List getContainedObjectIds(boolean includeRemoved);

    IDataObject getContainedObject(ILocalId id, boolean isRevision) throws UnknownObjectException;

    /** @return whether the object was already held (it is replaced). */
    boolean setContainedObject(ILocalId id, IDataObject object);

    /** Writes the document to the location of the file storage. */
    void store(IFileStorage storage, ILocation location) throws PersistenceException;

    boolean isModified();

    /** Adds a new object under a temporary local id, which it returns. */
    ILocalId addContainedObject(IDataObject object);

    boolean canContainObject(IDataObject object);

    boolean canContainPrototype(String prototypeName);

    boolean isContainedObject(ILocalId id);

    /** The local ids of the held objects of the prototype. */
    List getContainedObjectIds(IDataPrototype prototype);

    /** The temporary local ids of objects added since reading. */
    List getTemporaryLocalIds();

    boolean hasTemporaryLocalIds();

    /** Sets the object's values onto the held object with the id. */
    void mergeContainedObject(ILocalId id, IDataObject object) throws UnknownObjectException;

    /** Takes the object with the id over from the other document. */
    void moveContainedObjectFrom(IStructuredDocument from, ILocalId id) throws UnknownObjectException;

    void removeContainedObject(ILocalId id) throws UnknownObjectException;

    /** Removes the object that moved to another document. */
    void removeContainedObjectAsMoved(ILocalId id) throws UnknownObjectException;

    /** Replaces the held objects by those of the content. */
    void setContent(InputStream content) throws IOException;

    /** The held objects as the document's content. */
    InputStream getContent();

    /** Gives the held object under the old (temporary) id the new id. */
    default void assignObjectId(ILocalId oldLocalId, ILocalId newLocalId) throws UnknownObjectException {
        IDataObject object = getContainedObject(oldLocalId, false);
        removeContainedObject(oldLocalId);
        setContainedObject(newLocalId, object);
    }
}
