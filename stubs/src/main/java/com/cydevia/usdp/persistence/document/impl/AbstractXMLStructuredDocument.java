// Stand-in for the host's XML document of objects: <objects><object prototype="P" name="N"><field id="key" type="...">value</field>…</object></objects>; subclasses decide ids and what is stored.
package com.cydevia.usdp.persistence.document.impl;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.StructureRegistry;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.IObjectResolver;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.IDataPrototype;
import com.cydevia.subterra.base.data.model.IDataPrototypeProvider;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;
import com.cydevia.subterra.persistence.IPersistenceEngine;
import com.cydevia.subterra.persistence.PersistenceException;
import com.cydevia.subterra.persistence.document.IDocumentStorage;
import com.cydevia.subterra.persistence.document.IStructuredDocument;
import com.cydevia.subterra.persistence.file.IFileStorage;
import com.cydevia.subterra.persistence.identification.UnknownObjectException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public abstract class AbstractXMLStructuredDocument implements IStructuredDocument {

    private final IDocumentStorage documentStorage;
    private final ILocation location;
    private final String documentFormat;
    private boolean modified;
    private final String permittedPrototype;
    private final Map<ILocalId, IDataObject> objects = new LinkedHashMap<>();
    private boolean invalid;
    private final List<ILocalId> temporaryIds = new ArrayList<>();

    protected AbstractXMLStructuredDocument(IDocumentStorage documentStorage, ILocation location, String documentFormat, boolean modified,
            String permittedPrototype) {
        this.documentStorage = documentStorage;
        this.location = location;
        this.documentFormat = documentFormat;
        this.modified = modified;
        this.permittedPrototype = permittedPrototype;
    }

    protected abstract AbstractXMLStructuredDocument cloneAsEmptyDocument();

    /** Whether objects of the prototype get their id from their content (deriveDataObjectId) rather than from the document. */
    protected abstract boolean isDerivingObjectIdFromContent(String prototypeName);

    protected abstract IObjectId deriveDataObjectId(String prototypeName, ILocation location, IDataObject dataObject, boolean isRevision);

    protected abstract void fillContainedReferences(ILocalId parentId, IDataObject dataObject) throws PersistenceException;

    protected abstract void finishDeserialization(IObjectId objectId, IDataPrototype prototype, IDataObject dataObject, boolean isRevision)
            throws PersistenceException;

    /** Called on a copy of each object before it is written. */
    protected abstract void prepareForSerialization(IDataPrototype prototype, IDataObject dataObject);

    protected abstract void finishAddition(ILocalId parentId, IDataObject dataObject);

    @Override
    public IDocumentStorage getDocumentStorage() {
        return documentStorage;
    }

    @Override
    public ILocation getLocation() {
        return location;
    }

    public String getDocumentFormat() {
        return documentFormat;
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    /** The only prototype whose objects the document may hold (null: any). */
    public String getPermittedPrototype() {
        return permittedPrototype;
    }

    @Override
    public boolean isInvalid() {
        return invalid;
    }

    private IPersistenceEngine engine() {
        return documentStorage.getDocumentPersistenceModule().getPersistenceEngine();
    }

    @Override
    public void init(InputStream in, boolean isRevision) throws PersistenceException {
        objects.clear();
        try {
            Element root = DOMHelper.parseDocument(in, null).getDocumentElement();
            IObjectResolver resolver = engine().getObjectResolver();
            IDataPrototypeProvider provider = engine().getDataPrototypeProvider();
            for (Element el : DOMHelper.getContainedElements(root, "object")) {
                String protoName = el.getAttribute("prototype");
                if (permittedPrototype != null && !permittedPrototype.equals(protoName)) {
                    throw new PersistenceException("Objects of " + protoName + " are not permitted in " + location);
                }
                IDataPrototype proto = provider.getDataPrototype(protoName);
                IDataObject obj = DataObjectUtils.createDataObject(proto.getId());
                for (Element field : DOMHelper.getContainedElements(el, "field")) {
                    obj.setValue(field.getAttribute("id"), decode(field));
                }
                IObjectId oid = isDerivingObjectIdFromContent(protoName) ? deriveDataObjectId(protoName, location, obj, isRevision)
                        : ObjectId.getCrossContextObjectId(documentStorage.getContextId(), LocalId.getLocalId(protoName, el.getAttribute("name")));
                DataObjectUtils.setDataObjectId(obj, resolver.getSubterraURIForObjectId(oid), resolver, provider);
                finishDeserialization(oid, proto, obj, isRevision);
                fillContainedReferences(oid.getLocalId(), obj);
                objects.put(oid.getLocalId(), obj);
            }
            invalid = false;
        } catch (Exception e) {
            objects.clear();
            invalid = true;
        }
        modified = false;
    }

    @Override
    public List getContainedObjectIds(boolean includeRemoved) {
        return new ArrayList<>(objects.keySet());
    }

    @Override
    public IDataObject getContainedObject(ILocalId id, boolean isRevision) throws UnknownObjectException {
        return objects.get(id);
    }

    @Override
    public boolean setContainedObject(ILocalId id, IDataObject object) {
        boolean held = objects.put(id, object) != null;
        finishAddition(id, object);
        modified = true;
        return held;
    }

    @Override
    public void store(IFileStorage storage, ILocation target) throws PersistenceException {
        try {
            storage.setContent(target, new ByteArrayInputStream(writeObjects()));
            modified = false;
        } catch (PersistenceException e) {
            throw e;
        } catch (Exception e) {
            throw new PersistenceException("Cannot write " + target, e);
        }
    }

    private static Element encode(Document doc, String tag, Object v) {
        Element el = doc.createElement(tag);
        if (v instanceof String) {
            el.setTextContent((String) v);
        } else if (v instanceof Boolean || v instanceof Integer || v instanceof Long || v instanceof Double) {
            el.setAttribute("type", v.getClass().getSimpleName().toLowerCase());
            el.setTextContent(v.toString());
        } else if (v instanceof com.cydevia.core.util.types.Text) {
            el.setAttribute("type", "text");
            el.setAttribute("contentType", ((com.cydevia.core.util.types.Text) v).getType());
            el.setTextContent(((com.cydevia.core.util.types.Text) v).getContent());
        } else if (v instanceof com.cydevia.core.util.types.duration.DurationTime) {
            el.setAttribute("type", "duration");
            el.setTextContent(v.toString());
        } else if (v instanceof com.cydevia.core.util.types.DateOnly) {
            el.setAttribute("type", "dateonly");
            el.setTextContent(v.toString());
        } else if (v instanceof Date) {
            el.setAttribute("type", "date");
            el.setTextContent(Long.toString(((Date) v).getTime()));
        } else if (v instanceof SubterraURI) {
            el.setAttribute("type", "uri");
            el.setTextContent(v.toString());
        } else if (v instanceof ILocation) {
            el.setAttribute("type", "location");
            el.setTextContent(((ILocation) v).serialize());
        } else if (v instanceof Enum) {
            el.setAttribute("type", "enum");
            el.setAttribute("class", ((Enum<?>) v).getDeclaringClass().getName());
            el.setTextContent(((Enum<?>) v).name());
        } else if (v instanceof List) {
            el.setAttribute("type", "list");
            for (Object o : (List<?>) v) {
                el.appendChild(encode(doc, "item", o));
            }
        } else if (v instanceof IStructure || v instanceof Map) {
            Map<?, ?> data = v instanceof IStructure ? ((IStructure) v).getRawData() : (Map<?, ?>) v;
            el.setAttribute("type", v instanceof IStructure ? "struct" : "map");
            if (v instanceof IStructure) {
                el.setAttribute("struct", ((IStructure) v).getPrototype().getStructTypeId());
            }
            for (Map.Entry<?, ?> e : data.entrySet()) {
                if (e.getValue() != null) {
                    Element field = encode(doc, "field", e.getValue());
                    field.setAttribute("id", String.valueOf(e.getKey()));
                    el.appendChild(field);
                }
            }
        } else if (v instanceof com.cydevia.platform.persistence.model.IPObject && ((com.cydevia.platform.persistence.model.IPObject) v).getUri() != null) {
            // values of structures hold objects and options: kept as the URI and the id (as the data service keeps them)
            return encode(doc, tag, ((com.cydevia.platform.persistence.model.IPObject) v).getUri());
        } else if (v instanceof com.cydevia.platform.persistence.IEnumOption) {
            return encode(doc, tag, ((com.cydevia.platform.persistence.IEnumOption) v).getId());
        } else {
            throw new IllegalArgumentException("Cannot store a value of type " + v.getClass().getName());
        }
        return el;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    private static Object decode(Element el) throws Exception {
        String type = el.getAttribute("type");
        String text = el.getTextContent();
        switch (type) {
            case "":
                return text;
            case "boolean":
                return Boolean.valueOf(text);
            case "integer":
                return Integer.valueOf(text);
            case "long":
                return Long.valueOf(text);
            case "double":
                return Double.valueOf(text);
            case "text":
                return new com.cydevia.core.util.types.Text(el.getAttribute("contentType"), text);
            case "duration":
                return com.cydevia.core.util.types.duration.DurationTime.fromString(text);
            case "dateonly":
                return new com.cydevia.core.util.types.DateOnly(java.time.LocalDate.parse(text));
            case "date":
                return new Date(Long.parseLong(text));
            case "uri":
                return SubterraURI.getSubterraURI(text);
            case "location":
                return Location.deserializeLocation(text);
            case "enum":
                return Enum.valueOf((Class) Class.forName(el.getAttribute("class")), text);
            case "list":
                List<Object> list = new ArrayList<>();
                for (Node n = el.getFirstChild(); n != null; n = n.getNextSibling()) {
                    if (n instanceof Element) {
                        list.add(decode((Element) n));
                    }
                }
                return list;
            case "struct":
            case "map":
                Map<String, Object> data = new LinkedHashMap<>();
                for (Element field : DOMHelper.getContainedElements(el, "field")) {
                    data.put(field.getAttribute("id"), decode(field));
                }
                return "map".equals(type) ? data : StructureRegistry.createStructure(null, el.getAttribute("struct"), data);
            default:
                throw new IllegalStateException("Unknown stored type " + type);
        }
    }

    private IDataObject held(ILocalId id) throws UnknownObjectException {
        IDataObject object = objects.get(id);
        if (object == null) {
            throw new UnknownObjectException("No object " + id + " in " + location);
        }
        return object;
    }

    /** The temporary id is "new-N" of the object's prototype; the document storage's id generator gives the final one. */
    @Override
    public ILocalId addContainedObject(IDataObject object) {
        String protoName = engine().getObjectResolver().getDataPrototypeNameForSubterraURI(object.getPrototypeId());
        ILocalId id = new TemporaryLocalId(protoName, "new-" + (temporaryIds.size() + 1));
        temporaryIds.add(id);
        setContainedObject(id, object);
        return id;
    }

    @Override
    public boolean canContainObject(IDataObject object) {
        return canContainPrototype(engine().getObjectResolver().getDataPrototypeNameForSubterraURI(object.getPrototypeId()));
    }

    @Override
    public boolean canContainPrototype(String prototypeName) {
        return permittedPrototype == null || permittedPrototype.equals(prototypeName);
    }

    @Override
    public boolean isContainedObject(ILocalId id) {
        return objects.containsKey(id);
    }

    @Override
    public List getContainedObjectIds(IDataPrototype prototype) {
        List<ILocalId> result = new ArrayList<>();
        for (Map.Entry<ILocalId, IDataObject> e : objects.entrySet()) {
            if (prototype.getId().equals(e.getValue().getPrototypeId())) {
                result.add(e.getKey());
            }
        }
        return result;
    }

    @Override
    public List getTemporaryLocalIds() {
        List<ILocalId> result = new ArrayList<>(temporaryIds);
        result.retainAll(objects.keySet());
        return result;
    }

    @Override
    public boolean hasTemporaryLocalIds() {
        return !getTemporaryLocalIds().isEmpty();
    }

    @Override
    public void mergeContainedObject(ILocalId id, IDataObject object) throws UnknownObjectException {
        held(id).getValues().putAll(object.getValues());
        modified = true;
    }

    @Override
    public void moveContainedObjectFrom(IStructuredDocument from, ILocalId id) throws UnknownObjectException {
        IDataObject object = from.getContainedObject(id, false);
        if (object == null) {
            throw new UnknownObjectException("No object " + id + " in " + from.getLocation());
        }
        from.removeContainedObjectAsMoved(id);
        setContainedObject(id, object);
    }

    @Override
    public void removeContainedObject(ILocalId id) throws UnknownObjectException {
        held(id);
        objects.remove(id);
        modified = true;
    }

    @Override
    public void removeContainedObjectAsMoved(ILocalId id) throws UnknownObjectException {
        removeContainedObject(id);
    }

    @Override
    public void setContent(InputStream content) throws java.io.IOException {
        try {
            init(content, false);
        } catch (PersistenceException e) {
            throw new java.io.IOException(e);
        }
        modified = true;
    }

    /** The objects as written by store. */
    @Override
    public InputStream getContent() {
        try {
            return new ByteArrayInputStream(writeObjects());
        } catch (Exception e) {
            throw new IllegalStateException("Cannot write " + location, e);
        }
    }

    /** The objects as an XML document of objects: an "object" element for each object, a "field" element for each set value. */
    private byte[] writeObjects() throws Exception {
        Document doc = DOMHelper.createDocument();
        Element root = doc.createElement("objects");
        doc.appendChild(root);
        IDataPrototypeProvider provider = engine().getDataPrototypeProvider();
        IObjectResolver resolver = engine().getObjectResolver();
        for (Map.Entry<ILocalId, IDataObject> e : objects.entrySet()) {
            IDataObject copy = DataObjectUtils.cloneDataObject(e.getValue());
            String protoName = resolver.getDataPrototypeNameForSubterraURI(copy.getPrototypeId());
            prepareForSerialization(provider.getDataPrototype(protoName), copy);
            Element el = doc.createElement("object");
            el.setAttribute("prototype", protoName);
            el.setAttribute("name", e.getKey().getObjectName());
            for (Map.Entry<String, Object> v : copy.getValues().entrySet()) {
                if (v.getValue() != null) {
                    Element field = encode(doc, "field", v.getValue());
                    field.setAttribute("id", v.getKey());
                    el.appendChild(field);
                }
            }
            root.appendChild(el);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DOMHelper.writeDocument(doc, out);
        return out.toByteArray();
    }

    /** A local id of an object added since reading, until the id generator gives it its final one. */
    private static final class TemporaryLocalId implements ILocalId {
        private final ILocalId id;

        TemporaryLocalId(String prototypeName, String name) {
            this.id = LocalId.getLocalId(prototypeName, name);
        }

        @Override
        public String getPrototypeName() {
            return id.getPrototypeName();
        }

        @Override
        public String getObjectName() {
            return id.getObjectName();
        }

        @Override
        public ILocalId getContainerId() {
            return null;
        }

        @Override
        public String getRevision() {
            return null;
        }

        @Override
        public ILocalId setRevision(String revision) {
            return revision == null ? this : LocalId.getLocalIdWithRevision(getPrototypeName(), getObjectName(), revision);
        }

        @Override
        public ILocalId removeRevision() {
            return this;
        }

        @Override
        public boolean isTemporary() {
            return true;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof TemporaryLocalId && id.equals(((TemporaryLocalId) o).id);
        }

        @Override
        public int hashCode() {
            return id.hashCode();
        }

        @Override
        public String toString() {
            return id.toString();
        }
    }
}
