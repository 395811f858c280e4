// Stand-in for the host's persistence module whose objects live in documents of document storages.
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IObjectPersistenceModule;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import java.util.Collection;
import java.util.List;

public interface IDocumentPersistenceModule extends IObjectPersistenceModule {

    void dispose();
    IDocumentFactory getDocumentFactory();
    IDocumentLayouter getDocumentLayouter();
    Collection getDocumentStorages(IContextId id) throws UnknownContextException;
    Collection getDocumentStorages();
    Collection getDocumentStoragesForLocation(ILocation location);
    IPersistenceEngine getPersistenceEngine();
    Collection getRevisionMetaObjects(SubterraURI uri) throws UnknownObjectException, PersistenceException;
    List<HistoryRevision> getHistoryRevisions(SubterraURI uri);
    void initModule(boolean cleanInit) throws PersistenceException;
    boolean isManagingLocation(ILocation location);
    boolean isManagingObject(SubterraURI uri);
    boolean isManagingObject(IDataObject obj);
    void removeDocumentStorage(IDocumentStorage ds);
    void removeObjects(Collection ids) throws UnknownObjectException, PersistenceException;
    void addDocumentStorage(IDocumentStorage ds);
    void addObjectPersistenceListener(IObjectPersistenceListener l);
    void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids);
    void removeObjectPersistenceListener(IObjectPersistenceListener l);
    void setPersistenceEngine(IPersistenceEngine engine);
    void stuffObjectPersistenceListener(IObjectPersistenceListener l, String fromRevision) throws PersistenceException;
    Collection createObjects(Collection c) throws UnknownObjectException, PersistenceException;
    Collection getObjects(Collection c) throws UnknownObjectException, PersistenceException;
    void updateObjects(Collection c) throws ObjectConflictException, UnknownObjectException, PersistenceException;
    void saveState() throws PersistenceException;
    boolean internalCheckNewObjectId(IObjectId objectId, boolean skipObjectIdGapsCheck);
}
