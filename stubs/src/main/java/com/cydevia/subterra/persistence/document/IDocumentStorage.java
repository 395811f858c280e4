// Stand-in for the host persistence's storage of documents (files holding objects) of a context.
package com.cydevia.subterra.persistence.document;

import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.UnsupportedOperationException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.location.ResourceConflictException;
import com.cydevia.subterra.persistence.location.UnknownResourceException;
import java.util.Collection;
import java.util.List;

public interface IDocumentStorage {

    IContextId getContextId();
    Collection getDocumentStorageLocations();
    IDocumentPersistenceModule getDocumentPersistenceModule();
    IIdGenerator getIdGenerator();
    boolean isMyLocation(ILocation loc);
    void addObjectPersistenceListener(IObjectPersistenceListener l);
    void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids);
    void removeObjectPersistenceListener(IObjectPersistenceListener l);
    void stuffObjectPersistenceListener(IObjectPersistenceListener l, String fromRevision) throws PersistenceException;
    boolean existsDocument(ILocation location) throws PersistenceException;
    int getAutoPromotion();
    void setAutoPromotion(int autoPromotion) throws UnsupportedOperationException;
    IDocument readDocument(ILocation location) throws PersistenceException, UnknownResourceException;
    IDocument readLastPromotedDocument(ILocation location) throws PersistenceException, UnknownResourceException;
    void promoteDocument(ILocation location) throws PersistenceException, UnknownResourceException;
    boolean hasUnpromotedRevisions(ILocation location) throws PersistenceException, UnknownResourceException;
    String getLastPromotedRevision(ILocation loc);
    void deleteDocument(ILocation location) throws PersistenceException, UnknownResourceException, ResourceConflictException;
    void moveDocument(ILocation oldLocation, ILocation newLocation) throws PersistenceException, UnknownResourceException, ResourceConflictException;
    void writeDocument(IDocument doc) throws PersistenceException, UnknownResourceException, ResourceConflictException;
    void fixupDocument(IDocument document) throws PersistenceException;
    ILocation getPrimaryObjectLocation(ILocalId id) throws UnknownObjectException;
    Collection getPrimaryObjectLocations(ILocalId id) throws UnknownObjectException;
    Collection getObjectIdsForLocation(ILocation location);
    Collection getObjectIdsForLocation(ILocation location, IDataPrototype prototype);
    Collection getAllPrimaryObjects(String revision, IDataPrototype prototype);
    String getDocumentFormatForLocation(ILocation location);
    Object[] getPrimaryObjectProperty(ILocalId id, String propertyName);
    IStructuredDocument getDocumentForNewObject(IDataObject obj) throws PersistenceException;
    void setDocumentPersistenceModule(IDocumentPersistenceModule mod);
    void loadInternalState(boolean reload) throws PersistenceException;
    void saveInternalState(boolean resync, boolean flush) throws PersistenceException;
    void reinit(boolean allowAutoFix, boolean full, boolean omitHistoryOnFull) throws PersistenceException;
    void shutdownPermanently();
    List<HistoryRevision> getHistoryRevisions(ILocalId localId);
    ILocation absolutizeLocation(ILocation location);
    ILocation relativizeLocationWithNull(ILocation location);
    boolean internalCheckNewObjectId(ILocalId objectId, boolean skipObjectIdGapsCheck);
}
