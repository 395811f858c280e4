// Stand-in for the host's document of an attached file: the file's bytes as they are, holding one attachment object (its name the file name, its fileName the name after the "attachment…-" prefix).
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AttachmentDocument implements IStructuredDocument {

    private static final String DEFAULT_PROTOTYPE = "Attachment";

    private final IDocumentStorage documentStorage;
    private final ILocation location;
    private byte[] content = new byte[0];
    private ILocalId id;
    private IDataObject object;
    private boolean temporary;
    private boolean invalid;
    private boolean modified;

    public AttachmentDocument(IDocumentStorage documentStorage, ILocation location) {
        this.documentStorage = documentStorage;
        this.location = location;
    }

    private IPersistenceEngine engine() {
        return documentStorage.getDocumentPersistenceModule().getPersistenceEngine();
    }

    /** The attached file's name: the document's file name without an "attachment…-" prefix. */
    private String fileName() {
        String name = location.getLastComponent();
        int dash = name.indexOf('-');
        return name.startsWith("attachment") && dash > 0 ? name.substring(dash + 1) : name;
    }

    @Override
    public ILocation getLocation() {
        return location;
    }

    @Override
    public IDocumentStorage getDocumentStorage() {
        return documentStorage;
    }

    @Override
    public void init(InputStream in, boolean isRevision) throws PersistenceException {
        try {
            content = in.readAllBytes();
        } catch (IOException e) {
            invalid = true;
            throw new PersistenceException("Cannot read " + location, e);
        }
        String protoName = object != null ? id.getPrototypeName() : DEFAULT_PROTOTYPE;
        IDataPrototype proto = engine().getDataPrototypeProvider().getDataPrototype(protoName);
        IDataObject obj = DataObjectUtils.createDataObject(proto.getId());
        obj.setValue("fileName", fileName());
        obj.setValue("length", Long.valueOf(content.length));
        ILocalId localId = LocalId.getLocalId(protoName, location.getLastComponent());
        IObjectResolver resolver = engine().getObjectResolver();
        IObjectId oid = ObjectId.getCrossContextObjectId(documentStorage.getContextId(), localId);
        DataObjectUtils.setDataObjectId(obj, resolver.getSubterraURIForObjectId(oid), resolver, engine().getDataPrototypeProvider());
        id = localId;
        object = obj;
        temporary = false;
        invalid = false;
        modified = false;
    }

    @Override
    public boolean isInvalid() {
        return invalid;
    }

    @Override
    public List getContainedObjectIds(boolean includeRemoved) {
        return object == null ? new ArrayList<ILocalId>() : new ArrayList<ILocalId>(Collections.singletonList(id));
    }

    @Override
    public IDataObject getContainedObject(ILocalId localId, boolean isRevision) throws UnknownObjectException {
        return isContainedObject(localId) ? object : null;
    }

    @Override
    public boolean setContainedObject(ILocalId localId, IDataObject obj) {
        boolean held = isContainedObject(localId);
        id = localId;
        object = obj;
        modified = true;
        return held;
    }

    /** Writes the attached file's bytes. */
    @Override
    public void store(IFileStorage storage, ILocation target) throws PersistenceException {
        storage.setContent(target, new ByteArrayInputStream(content));
        modified = false;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public ILocalId addContainedObject(IDataObject obj) {
        String protoName = engine().getObjectResolver().getDataPrototypeNameForSubterraURI(obj.getPrototypeId());
        setContainedObject(LocalId.getLocalId(protoName, "new-1"), obj);
        temporary = true;
        return id;
    }

    /** An attachment document holds a single object. */
    @Override
    public boolean canContainObject(IDataObject obj) {
        return object == null;
    }

    @Override
    public boolean canContainPrototype(String prototypeName) {
        return object == null || id.getPrototypeName().equals(prototypeName);
    }

    @Override
    public boolean isContainedObject(ILocalId localId) {
        return object != null && id.equals(localId);
    }

    @Override
    public List getContainedObjectIds(IDataPrototype prototype) {
        List<ILocalId> result = new ArrayList<ILocalId>();
        if (object != null && prototype.getId().equals(object.getPrototypeId())) {
            result.add(id);
        }
        return result;
    }

    @Override
    public List getTemporaryLocalIds() {
        List<ILocalId> result = new ArrayList<ILocalId>();
        if (object != null && temporary) {
            result.add(id);
        }
        return result;
    }

    @Override
    public boolean hasTemporaryLocalIds() {
        return object != null && temporary;
    }

    @Override
    public void mergeContainedObject(ILocalId localId, IDataObject obj) throws UnknownObjectException {
        held(localId).getValues().putAll(obj.getValues());
        modified = true;
    }

    @Override
    public void moveContainedObjectFrom(IStructuredDocument from, ILocalId localId) throws UnknownObjectException {
        IDataObject obj = from.getContainedObject(localId, false);
        if (obj == null) {
            throw new UnknownObjectException("No object " + localId + " in " + from.getLocation());
        }
        from.removeContainedObjectAsMoved(localId);
        setContainedObject(localId, obj);
    }

    @Override
    public void removeContainedObject(ILocalId localId) throws UnknownObjectException {
        held(localId);
        object = null;
        id = null;
        temporary = false;
        modified = true;
    }

    @Override
    public void removeContainedObjectAsMoved(ILocalId localId) throws UnknownObjectException {
        removeContainedObject(localId);
    }

    /** The attached file's new bytes. */
    @Override
    public void setContent(InputStream in) throws IOException {
        content = in.readAllBytes();
        if (object != null) {
            object.setValue("length", Long.valueOf(content.length));
        }
        modified = true;
    }

    @Override
    public InputStream getContent() {
        return new ByteArrayInputStream(content);
    }

    /** Keeps a new object's temporary state when the id generator renames it. */
    @Override
    public void assignObjectId(ILocalId oldLocalId, ILocalId newLocalId) throws UnknownObjectException {
        held(oldLocalId);
        id = newLocalId;
        temporary = false;
        modified = true;
    }

    private IDataObject held(ILocalId localId) throws UnknownObjectException {
        if (!isContainedObject(localId)) {
            throw new UnknownObjectException("No object " + localId + " in " + location);
        }
        return object;
    }
}
