/*
 * Gives the document persistence module interface a base that a subclass extends to override only
 * the calls its module answers. Lifecycle, storage lookups, listeners, the engine link and the
 * object create, read, update and remove calls all throw UnsupportedOperationException by default.
 * Two methods answer instead of throwing: getHistoryRevisions returns null and
 * internalCheckNewObjectId returns true. Callers of those two get a result rather than an
 * exception.
 */
package com.cydevia.alm.builder.internal.persistence;

import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.HistoryRevision;
import com.cydevia.subterra.persistence.IObjectPersistenceListener;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocumentFactory;
import com.cydevia.subterra.persistence.document.IDocumentLayouter;
import com.cydevia.subterra.persistence.document.IDocumentPersistenceModule;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.identification.ObjectConflictException;
import com.cydevia.subterra.persistence.identification.UnknownContextException;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base implementation that rejects most operations with UnsupportedOperationException;
 * subclasses override only what they support.
 *
 */
public abstract class AbstractDocumentPersistenceModule implements IDocumentPersistenceModule {

    /**
     * Even disposal throws. A module shut down through dispose must override it, or the call fails
     * with UnsupportedOperationException.
     */
    @Override
    public void dispose() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IDocumentFactory getDocumentFactory() {
        throw new UnsupportedOperationException();
    }

    @Override
    public IDocumentLayouter getDocumentLayouter() {
        throw new UnsupportedOperationException();
    }

    /**
     * The storage lookups by context id, by location and in full are three separate methods.
     * Overriding one leaves the other two still throwing.
     */
    @Override
    public Collection getDocumentStorages(IContextId id) throws UnknownContextException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection getDocumentStorages() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection getDocumentStoragesForLocation(ILocation location) {
        throw new UnsupportedOperationException();
    }

    @Override
    public IPersistenceEngine getPersistenceEngine() {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection getRevisionMetaObjects(SubterraURI uri) throws UnknownObjectException, PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns null, which the Nullable annotation allows, rather than throwing. Callers must check
     * for null before iterating the history.
     */
    @Override
    @Nullable
    public List<HistoryRevision> getHistoryRevisions(@NotNull SubterraURI uri) {
        return null;
    }

    /**
     * Initialisation throws as well. A subclass reached through initModule has to override it
     * whatever cleanInit says.
     */
    @Override
    public void initModule(boolean cleanInit) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isManagingLocation(ILocation location) {
        throw new UnsupportedOperationException();
    }

    /**
     * The URI and data-object overloads are separate methods, so overriding one leaves the other
     * still throwing.
     */
    @Override
    public boolean isManagingObject(SubterraURI uri) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean isManagingObject(IDataObject obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeDocumentStorage(IDocumentStorage ds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeObjects(Collection ids) throws UnknownObjectException, PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addDocumentStorage(IDocumentStorage ds) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void addObjectPersistenceListener(IObjectPersistenceListener l) {
        throw new UnsupportedOperationException();
    }

    /**
     * Overriding the one-argument listener registration leaves this overload with ids still
     * throwing, and the reverse.
     */
    @Override
    public void addObjectPersistenceListener(IObjectPersistenceListener l, Collection ids) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void removeObjectPersistenceListener(IObjectPersistenceListener l) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void setPersistenceEngine(IPersistenceEngine engine) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void stuffObjectPersistenceListener(IObjectPersistenceListener l, String fromRevision) throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * createObjects, getObjects and updateObjects throw before any work is done. A caller's
     * handlers for the declared UnknownObjectException or PersistenceException never run against
     * this base.
     */
    @Override
    public Collection createObjects(Collection c) throws UnknownObjectException, PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public Collection getObjects(Collection c) throws UnknownObjectException, PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void updateObjects(Collection c) throws ObjectConflictException, UnknownObjectException, PersistenceException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void saveState() throws PersistenceException {
        throw new UnsupportedOperationException();
    }

    /**
     * Accepts every new object id without checking it, whatever skipObjectIdGapsCheck says. A
     * subclass that must refuse ids needs to override this.
     */
    @Override
    public boolean internalCheckNewObjectId(@NotNull IObjectId objectId, boolean skipObjectIdGapsCheck) {
        return true;
    }

}
