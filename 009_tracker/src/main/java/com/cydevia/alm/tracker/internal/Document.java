/*
 * Wraps a structured document at a repository location as an IDocument, converting persistence
 * objects to their raw data objects and back. The document is read lazily: the first accessor call
 * asks the DocumentsManager for the storage at the location and reads the document once. A failed
 * read is logged and leaves the document null, and it is not retried, because the parsed flag is
 * set either way. The second constructor takes an already parsed document and no manager, so those
 * instances depend on the format passed in. Persistence failures in add, get, merge, move and
 * remove are logged and rethrown as WrapperException.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.IDocument;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IPrototypeService;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;
import com.cydevia.subterra.persistence.location.UnknownResourceException;

import java.util.List;

import org.apache.log4j.Logger;

public class Document implements IDocument {

    private static final Logger log = Logger.getLogger(Document.class);

    private final IDataService dataService;
    private final IPrototypeService prototypeService;

    private DocumentsManager documentsManager;
    private ILocation        location;
    private String           format;

    /**
     * Set once a read has been attempted, whether or not it succeeded; it guards the lazy load in
     * getDocument(boolean).
     */
    private boolean                         parsed = false;
    private IStructuredDocument             document;

    public Document(ILocation location, DocumentsManager documentsManager) {
        dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        prototypeService = (IPrototypeService) PlatformContext.getPlatform().lookupService(IPrototypeService.class);
        this.documentsManager = documentsManager;
        this.location = location;
    }

    public Document(IStructuredDocument document, String format, ILocation location) {
        dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        prototypeService = (IPrototypeService) PlatformContext.getPlatform().lookupService(IPrototypeService.class);
        this.document = document;
        this.format = format;
        this.parsed = true;
        this.documentsManager = null;
        this.location = location;
    }

    private IStructuredDocument getDocument() {
        return getDocument(true);
    }

    /**
     * Loads the document on first use and returns null if the read failed. logMessage chooses
     * error or debug logging for the read failure, which lets isValid probe quietly.
     */
    private IStructuredDocument getDocument(boolean logMessage) {
        if (!parsed) {
            try {
                document = (IStructuredDocument) documentsManager.getDocumentStorage(location).readDocument(location);
            } catch (UnknownResourceException e) {
                if (logMessage) {
                    log.error(e.getLocalizedMessage(), e);
                } else {
                    log.debug(e.getLocalizedMessage(), e);
                }
            } catch (PersistenceException e) {
                if (logMessage) {
                    log.error(e.getLocalizedMessage(), e);
                } else {
                    log.debug(e.getLocalizedMessage(), e);
                }
            }
            parsed = true;
        }
        return document;
    }

    @Override
    public ILocalId addObject(IPObject object) {
        PObject obj = (PObject) object;
        try {
            ILocalId locId = getDocument().addContainedObject(obj.getData());
            // When the document hands back a temporary local id, the storage's id generator is
            // asked for an id for this document, and that id is returned instead.
            if (locId.isTemporary()) {
                locId = getDocument().getDocumentStorage().getIdGenerator().generateObjectId(getDocument(), locId);
            }
            return locId;
        } catch (Exception e) {
            log.error("Can't add object", e);
            throw new WrapperException(e);
        }
    }

    @Override
    public boolean canContainObject(IPObject object) {
        PObject obj = (PObject) object;
        IDataObject data = obj.getData();
        // An unresolved object has no data yet; resolving it loads the data so the document has
        // something to check.
        if (data == null) {
            obj.resolve();
            data = obj.getData();
        }
        return getDocument().canContainObject(data);
    }

    @Override
    public boolean canContainPrototype(IPrototype proto) {
        return getDocument().canContainPrototype(proto.getName());
    }

    @Override
    public boolean containsObject(ILocalId id) {
        return getDocument().isContainedObject(id);
    }

    @Override
    public List getObjectIds() {
        return getDocument().getContainedObjectIds(false);
    }

    @Override
    public String getDocumentFormat() {
        // The format is looked up from the manager once and cached. If the manager knows none,
        // "unknown" is cached so the lookup is not repeated.
        if (format == null) {
            format = documentsManager.getDocumentFormat(location);
            if (format == null) {
                format = "unknown";
            }
        }
        return format;
    }

    @Override
    public String getDocumentName() {
        return location.getLastComponent();
    }

    @Override
    public ILocation getLocation() {
        return location;
    }

    @Override
    public IPObject getObject(ILocalId localId) {
        try {
            // The second argument is true only when the local id carries a revision.
            IDataObject containedObject = getDocument().getContainedObject(localId, localId.getRevision() != null);
            // The data service's instance for that id is rebound with setDao to the data object
            // just read from this document.
            PObject instance = (PObject) dataService.getInstance(containedObject.getId());
            instance.setDao(containedObject);
            return instance;
        } catch (UnknownObjectException e) {
            log.error("Can't get the object: " + localId, e);
            throw new WrapperException(e);
        }
    }

    @Override
    public List getObjectIds(IPrototype prototype) {
        // The persistence prototype is mapped by name to a data prototype before the document is
        // asked for matching ids.
        IDataPrototype dataPrototype = prototypeService.getDataPrototype(prototype.getName());
        return getDocument().getContainedObjectIds(dataPrototype);
    }

    @Override
    public List getTemporaryLocalIds() {
        return getDocument().getTemporaryLocalIds();
    }

    @Override
    public boolean hasTemporaryLocalIds() {
        return getDocument().hasTemporaryLocalIds();
    }

    @Override
    public boolean isIdUsed(ILocalId localId) {
        try {
            // A missing id surfaces as UnknownObjectException, which is turned into false here.
            return (getDocument().getContainedObject(localId, false) != null);
        } catch (UnknownObjectException e) {
            return false;
        }
    }

    @Override
    public boolean isModified() {
        return getDocument().isModified();
    }

    @Override
    public boolean isValid() {
        // Forces a quiet load first, so a missing or unreadable document is logged only at debug
        // level. After that, getDocument() no longer reads or logs. A document that could not be
        // read counts as invalid.
        if (!parsed) {
            try {
                getDocument(false);
            } catch (Exception e) {
                log.debug(e.getLocalizedMessage(), e);
            }
        }
        return !(getDocument() == null || getDocument().isInvalid());
    }

    @Override
    public void mergeObject(ILocalId localId, IPObject object) {
        PObject obj = (PObject) object;
        try {
            getDocument().mergeContainedObject(localId, obj.getData());
        } catch (UnknownObjectException e) {
            log.error("Can't merge the objects: " + e.getLocalizedMessage());
            throw new WrapperException(e);
        }
    }

    @Override
    public void moveObjectFrom(IDocument doc, ILocalId localId) {
        // The source must be another Document, because its structured document is obtained through
        // a cast; the object then moves between the two underlying documents.
        IStructuredDocument stDoc = ((Document) doc).getStructuredDocument();
        try {
            getDocument().moveContainedObjectFrom(stDoc, localId);
        } catch (UnknownObjectException e) {
            log.error("Can't move the object: " + e.getLocalizedMessage());
            throw new WrapperException(e);
        }
    }

    @Override
    public void removeObject(ILocalId localId, boolean moved) {
        try {
            // The moved flag selects the document's as-moved removal instead of a plain removal.
            if (moved) {
                getDocument().removeContainedObjectAsMoved(localId);
            } else {
                getDocument().removeContainedObject(localId);
            }
        } catch (UnknownObjectException e) {
            log.error("Can't remove the object: " + e.getLocalizedMessage(), e);
            throw new WrapperException(e);
        }
    }

    @Override
    public boolean setObject(ILocalId localId, IPObject object) {
        PObject obj = (PObject) object;
        // Unlike the other mutators, this returns the document's boolean result directly and does
        // not wrap failures.
        return getDocument().setContainedObject(localId, obj.getData());
    }

    /**
     * Exposes the lazily loaded document; moveObjectFrom reads it from the source document.
     */
    public IStructuredDocument getStructuredDocument() {
        return getDocument();
    }

}
