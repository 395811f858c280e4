/*
 * Gives the document storage interface a base that a subclass extends, overriding only what its
 * storage handles. Reading, writing, moving and promoting documents, object-id lookups, listener
 * registration and internal state handling all throw UnsupportedOperationException. A few methods
 * answer instead: getHistoryRevisions returns null, internalCheckNewObjectId accepts every id, and
 * both location conversions hand the given location back through ObjectUtils.notNull. The link to
 * the document persistence module has a getter and a setter, and both throw. A storage attached to
 * a module therefore needs both overridden.
 */
package com.cydevia.alm.builder.internal.persistence;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocument;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.IIdGenerator;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.location.ResourceConflictException;
import com.cydevia.subterra.persistence.location.UnknownResourceException;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base implementation that rejects most operations with UnsupportedOperationException;
 * subclasses override only what they support.
 *
 */
public abstract class AbstractDocumentStorage implements IDocumentStorage {

    /**
     * Even the context id is unsupported, so a subclass has to supply it before getContextId is
     * called.
     */
    @Override
    public IContextId getContextId() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection getDocumentStorageLocations() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IDocumentPersistenceModule getDocumentPersistenceModule() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IIdGenerator getIdGenerator() {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isMyLocation(ILocation loc) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Each listener method throws independently. Overriding the one-argument registration leaves
     * the overload with ids, removal and stuffing still throwing.
     */
    @Override
    public void addObjectPersistenceListener(IObjectPersistenceListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeObjectPersistenceListener(IObjectPersistenceListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stuffObjectPersistenceListener(IObjectPersistenceListener l, String fromRevision) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * existsDocument throws rather than answering false, so it cannot be used to probe for
     * documents on this base.
     */
    @Override
    public boolean existsDocument(ILocation location) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * Both auto-promotion calls throw. setAutoPromotion declares UnsupportedOperationException in
     * its signature while getAutoPromotion throws it undeclared, which Java allows because the
     * exception is unchecked.
     */
    @Override
    public int getAutoPromotion() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setAutoPromotion(int autoPromotion) throws UnsupportedOperationException {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Plain reads and reads of the last promoted document are separate. A subclass that serves
     * documents has to override each read it expects to be called.
     */
    @Override
    public IDocument readDocument(ILocation location) throws PersistenceException, UnknownResourceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public IDocument readLastPromotedDocument(ILocation location) throws PersistenceException, UnknownResourceException{
        throw new UnsupportedOperationException();
    }

    /**
     * None of the promotion calls has a working default here: promoting, checking for unpromoted
     * revisions and asking for the last promoted revision all throw. Each one must be overridden
     * where promotion is used.
     */
    @Override
    public void promoteDocument(ILocation location) throws PersistenceException, UnknownResourceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasUnpromotedRevisions(ILocation location) throws PersistenceException, UnknownResourceException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String getLastPromotedRevision(ILocation loc) {
        throw new UnsupportedOperationException();
    }
    
    /**
     * Delete, move, write and fixup all throw before touching the location. No partial change can
     * come out of this base.
     */
    @Override
    public void deleteDocument(ILocation location) throws PersistenceException, UnknownResourceException, ResourceConflictException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void moveDocument(ILocation oldLocation, ILocation newLocation) throws PersistenceException, UnknownResourceException, ResourceConflictException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeDocument(IDocument doc) throws PersistenceException, UnknownResourceException, ResourceConflictException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void fixupDocument(IDocument document) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * Lookups from a local id to its primary location or locations throw. So do the reverse
     * lookups from a location to object ids, with or without a prototype filter.
     */
    @Override
    public ILocation getPrimaryObjectLocation(ILocalId id) throws UnknownObjectException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection getPrimaryObjectLocations(ILocalId id) throws UnknownObjectException {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Collection getObjectIdsForLocation(ILocation location) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Collection getObjectIdsForLocation(ILocation location, IDataPrototype prototype) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public Collection getAllPrimaryObjects(String revision, IDataPrototype prototype) {
        throw new UnsupportedOperationException();
    }
    
    @Override
    public String getDocumentFormatForLocation(ILocation location) {
        throw new UnsupportedOperationException();
    }    

    /**
     * Reading a single property of a primary object throws instead of returning an empty array.
     */
    @Override
    public Object[] getPrimaryObjectProperty(ILocalId id, String propertyName) {
        throw new UnsupportedOperationException();
    }

    /**
     * Placing a new object into a document is unsupported, so creating objects needs this
     * override.
     */
    @Override
    public IStructuredDocument getDocumentForNewObject(IDataObject obj) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setDocumentPersistenceModule(IDocumentPersistenceModule mod) {
        throw new UnsupportedOperationException();
    }

    /**
     * Loading, saving, reinitialising and permanent shutdown all throw, whatever the reload,
     * resync, flush or reinit flags say.
     */
    @Override
    public void loadInternalState(boolean reload) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveInternalState(boolean resync, boolean flush) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void reinit(boolean allowAutoFix, boolean full, boolean omitHistoryOnFull) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void shutdownPermanently() {
        throw new UnsupportedOperationException();
    }
    

    /**
     * Returns null, which the Nullable annotation allows, instead of a list. Callers have to check
     * for null before reading history.
     */
    @Override
    @Nullable
    public List<HistoryRevision> getHistoryRevisions(@NotNull ILocalId localId) {
        return null;
    }

    /**
     * Does not resolve the location against any base. It hands back the argument passed through
     * ObjectUtils.notNull.
     */
    @NotNull
    @Override
    public ILocation absolutizeLocation(@Nullable ILocation location) {
        return ObjectUtils.notNull(location);
    }

    /**
     * Uses the same pass-through as absolutizeLocation, so relativizing and absolutizing a
     * location give matching results.
     */
    @Nullable
    @Override
    public ILocation relativizeLocationWithNull(@Nullable ILocation location) {
        return ObjectUtils.notNull(location);
    }

    /**
     * Accepts every local id without checking, whatever skipObjectIdGapsCheck says. A subclass
     * that has to refuse ids overrides this.
     */
    @Override
    public boolean internalCheckNewObjectId(@NotNull ILocalId objectId, boolean skipObjectIdGapsCheck) {
        return true;
    }
}
