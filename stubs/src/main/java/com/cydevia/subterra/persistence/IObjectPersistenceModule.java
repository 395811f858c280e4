// Stand-in for the host's persistence module: supplies the data of the objects it manages.
package com.cydevia.subterra.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.Collection;

public interface IObjectPersistenceModule extends IPersistenceModule {

    void setPersistenceEngine(IPersistenceEngine engine);

    void initModule(boolean cleanInit) throws PersistenceException;

    boolean isManagingObject(SubterraURI uri);

    /** IDataObjects for the URIs, in order. */
    Collection getObjects(Collection uris) throws UnknownObjectException, PersistenceException;

    void addObjectPersistenceListener(IObjectPersistenceListener listener);

    /** Whether the module manages objects like this one (of its prototypes). */
    boolean isManagingObject(IDataObject object);

    /** Stores new objects (without id); returns their URIs, in order. */
    Collection createObjects(Collection objects) throws UnknownObjectException, PersistenceException;

    /** Stores changed objects (with id). */
    void updateObjects(Collection objects) throws ObjectConflictException, UnknownObjectException, PersistenceException;

    /** Removes the objects with the URIs. */
    void removeObjects(Collection uris) throws UnknownObjectException, PersistenceException;
}
