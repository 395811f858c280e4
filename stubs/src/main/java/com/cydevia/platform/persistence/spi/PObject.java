// Stand-in for the host's base persistent object: values by name, loaded from the data service on first use; references to other objects are kept as their URIs.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.PObjectPermissions;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPObjectPermissions;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.io.Serializable;
import com.cydevia.platform.persistence.model.ITypedList;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.object.DataObject;
import com.cydevia.subterra.base.location.ILocation;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.Set;

public class PObject implements IPObject, Serializable, com.cydevia.platform.persistence.model.IAdaptable {

    private static final long serialVersionUID = 1L;

    private final transient IDataService dataSvc;
    private IPrototype prototype;
    private SubterraURI uri;
    private Map<String, Object> values;
    private boolean loaded;
    private boolean unresolvable;
    private String revision;
    /** Where the revision of the loaded object is read from once asked for. */
    private transient DataService.Stored revisionSource;
    private boolean modified;
    private boolean bypassModificationCheck;

    /** The new objects of the current thread that are not saved yet. */
    protected static final ThreadLocal<List<PObject>> objectsCreatedInTx = ThreadLocal.withInitial(ArrayList::new);

    /** A new object of the prototype. */
    protected PObject(IDataService dataSvc, IPrototype prototype) {
        this.dataSvc = dataSvc;
        this.prototype = prototype;
        this.values = new LinkedHashMap<>();
        this.loaded = true;
        objectsCreatedInTx.get().add(this);
    }

    /** A stored object with its data. */
    protected PObject(IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        this.dataSvc = dataSvc;
        this.uri = uri;
        this.values = new LinkedHashMap<>(dao.getValues());
        this.loaded = true;
    }

    /** A stored object whose data is read on first use. */
    protected PObject(IDataService dataSvc, SubterraURI uri) {
        this.dataSvc = dataSvc;
        this.uri = uri;
    }

    /** An object with the data (the host lets callers make a plain one, e.g. as the target of a permission check). */
    public PObject(IDataService dataSvc, IDataObject dao) {
        this(dataSvc, dao.getId(), dao);
    }

    private DataService ds() {
        return (DataService) dataSvc;
    }

    private void load() {
        if (loaded) {
            return;
        }
        DataService.Stored stored = ds().load(uri);
        if (stored == null) {
            values = new LinkedHashMap<>();
            unresolvable = true;
        } else {
            values = stored.values;
            revision = null;
            revisionSource = stored;
            ds().putContentUrl(uri, values);
        }
        loaded = true;
    }

    /** The stored form of the values (references as URIs). */
    Map<String, Object> rawValues() {
        load();
        return values;
    }

    /** Called by the data service once the object is saved. */
    void saved(SubterraURI newUri, String newRevision) {
        this.uri = newUri;
        this.revision = newRevision;
        this.revisionSource = null;
        this.unresolvable = false;
        this.modified = false;
        objectsCreatedInTx.get().remove(this);
    }

    @Override
    public IDataService getDataSvc() {
        return dataSvc;
    }

    @Override
    public IPrototype getPrototype() {
        if (prototype == null) {
            prototype = dataSvc.getPrototype(getLocalId().getPrototypeName());
        }
        return prototype;
    }

    @Override
    public SubterraURI getUri() {
        return uri;
    }

    @Override
    public IObjectId getObjectId() {
        return uri == null ? null : ds().getObjectIdForSubterraURI(uri);
    }

    @Override
    public IContextId getContextId() {
        if (uri == null) {
            // not saved yet: the context its first save gives it, its project's
            Object project = getValue("project");
            return project instanceof IPObject ? ((IPObject) project).getContextId() : null;
        }
        return getObjectId().getContextId();
    }

    @Override
    public ILocalId getLocalId() {
        return uri == null ? null : getObjectId().getLocalId();
    }

    @Override
    public Object getValue(String key) {
        load();
        IPObjectList<IPObject> referrers = ds().backReferences(this, key);
        if (referrers != null) {
            return referrers;
        }
        String structType = StructureRegistry.findStructTypeId(getPrototype().getName(), key);
        if (StructureRegistry.isListField(getPrototype().getName(), key)) {
            // a list of plain values or structures, read and changed in place
            Object held = values.get(key);
            if (!(held instanceof ITypedList)) {
                held = new TypedList(held == null ? List.of() : (List<?>) held);
                values.put(key, held);
            }
            List<Object> list = (List<Object>) held;
            if (structType != null) {
                for (int i = 0; i < list.size(); i++) {
                    list.set(i, StructureRegistry.wrap(this, structType, list.get(i)));
                }
            }
            if (listItemType(key) instanceof com.cydevia.subterra.base.data.model.IEnumType) {
                // enumeration options are stored as their ids
                for (int i = 0; i < list.size(); i++) {
                    if (list.get(i) instanceof String) {
                        list.set(i, getEnumerationOptionForField(key, (String) list.get(i)));
                    }
                }
            }
            return list;
        }
        if (structType != null) {
            // structures are stored as maps of their values
            return StructureRegistry.wrap(this, structType, values.get(key));
        }
        Object stored = values.get(key);
        if (stored instanceof String && getPrototype().getKeyType(key) instanceof com.cydevia.subterra.base.data.model.IEnumType) {
            // enumeration options are stored as their ids
            return getEnumerationOptionForField(key, (String) stored);
        }
        if (stored instanceof List && listItemType(key) instanceof com.cydevia.subterra.base.data.model.IEnumType) {
            // a list of enumeration options is stored as their ids; read as the options, the field's own list
            List<Object> options = new EnumList(key);
            for (Object option : (List<?>) stored) {
                options.add(option instanceof String ? getEnumerationOptionForField(key, (String) option) : option);
            }
            values.put(key, options);
            return options;
        }
        if (stored == null && listItemType(key) instanceof com.cydevia.subterra.base.data.model.IReferenceType) {
            // an unset list of references is an empty list
            return new FieldObjectList(key, new ArrayList<IPObject>());
        }
        if (stored == null && listItemType(key) != null && !(listItemType(key) instanceof com.cydevia.subterra.base.data.model.IStructType)) {
            // an unset list of values is an empty list, the field's own (changed in place)
            List<Object> list = listItemType(key) instanceof com.cydevia.subterra.base.data.model.IEnumType ? new EnumList(key) : new ArrayList<>();
            values.put(key, list);
            return list;
        }
        Object value = fromStored(stored);
        // a list of references is changed in place, as the field's own list
        return value instanceof PObjectList ? new FieldObjectList(key, (PObjectList<IPObject>) value) : value;
    }

    /** The type of the items of the field where it is a list field of the prototype, else null. */
    private com.cydevia.subterra.base.data.model.IType listItemType(String key) {
        com.cydevia.subterra.base.data.model.IType type = getPrototype().getKeyType(key);
        return type instanceof com.cydevia.subterra.base.data.model.IListType
                ? ((com.cydevia.subterra.base.data.model.IListType) type).getItemType() : null;
    }

    /** A field's list of enumeration options, which also finds and adds options by their ids. */
    @SuppressWarnings({ "rawtypes", "unchecked" })
    private final class EnumList extends ArrayList implements IEnumList {
        private static final long serialVersionUID = 1L;
        private final String key;

        EnumList(String key) {
            this.key = key;
        }

        @Override
        public boolean containsOption(String optionId) {
            return stream().anyMatch(option -> option instanceof IEnumOption && ((IEnumOption) option).getId().equals(optionId));
        }

        @Override
        public boolean addOption(String optionId) {
            return !containsOption(optionId) && add(getEnumerationOptionForField(key, optionId));
        }
    }

    /** A field's list of references: its changes are written back to the field (kept as URIs). */
    private final class FieldObjectList extends PObjectList<IPObject> {
        private static final long serialVersionUID = 1L;
        private final String key;

        FieldObjectList(String key, List<IPObject> objects) {
            super(dataSvc, objects);
            this.key = key;
        }

        private <R> R changed(R result) {
            setValue(key, new ArrayList<IPObject>(this));
            return result;
        }

        @Override
        public boolean add(IPObject object) {
            return changed(super.add(object));
        }

        @Override
        public void add(int index, IPObject object) {
            super.add(index, object);
            changed(null);
        }

        @Override
        public boolean addAll(java.util.Collection<? extends IPObject> objects) {
            return changed(super.addAll(objects));
        }

        @Override
        public IPObject remove(int index) {
            return changed(super.remove(index));
        }

        @Override
        public boolean remove(Object object) {
            return changed(super.remove(object));
        }

        @Override
        public IPObject set(int index, IPObject object) {
            return changed(super.set(index, object));
        }

        @Override
        public void clear() {
            super.clear();
            changed(null);
        }
    }

    private Object fromStored(Object v) {
        if (v instanceof byte[]) {
            // binary content is kept as its bytes
            return new java.io.ByteArrayInputStream((byte[]) v);
        }
        if (v instanceof SubterraURI) {
            return dataSvc.getInstance((SubterraURI) v);
        }
        if (v instanceof List) {
            List<?> list = (List<?>) v;
            boolean refs = true;
            for (Object o : list) {
                refs &= o instanceof SubterraURI || o instanceof IPObject;
            }
            if (refs) {
                List<IPObject> result = new ArrayList<>();
                for (Object o : list) {
                    result.add(o instanceof IPObject ? (IPObject) o : dataSvc.getInstance((SubterraURI) o));
                }
                return new PObjectList<>(dataSvc, result);
            }
        }
        return v;
    }

    private static Object toStored(Object v) {
        if (v instanceof IPObject && ((IPObject) v).getUri() != null) {
            return ((IPObject) v).getUri();
        }
        if (v instanceof IEnumOption) {
            return ((IEnumOption) v).getId();
        }
        if (v instanceof java.io.InputStream) {
            try (java.io.InputStream in = (java.io.InputStream) v) {
                return in.readAllBytes();
            } catch (java.io.IOException e) {
                throw new IllegalStateException("Cannot read the content", e);
            }
        }
        if (v instanceof List) {
            List<Object> result = new ArrayList<>();
            for (Object o : (List<?>) v) {
                result.add(toStored(o));
            }
            return result;
        }
        return v;
    }

    @Override
    public void setValue(String key, Object value) {
        load();
        modified = true;
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, toStored(value));
        }
    }

    @Override
    public boolean isPersisted() {
        return uri != null;
    }

    @Override
    public boolean isUnresolvable() {
        if (uri == null) {
            return false;
        }
        load();
        return unresolvable;
    }

    /** The revision a historical instance was read in; null for the current object. */
    @Override
    public String getRevision() {
        return uri == null ? null : getLocalId().getRevision();
    }

    @Override
    public String getLastRevision() {
        load();
        if (revisionSource != null) {
            revision = revisionSource.revision();
            revisionSource = null;
        }
        return revision;
    }

    @Override
    public void save() {
        load();
        ds().save(this);
    }

    @Override
    public IPObjectPermissions can() {
        return new PObjectPermissions(this);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        return uri != null && o instanceof IPObject && uri.equals(((IPObject) o).getUri());
    }

    @Override
    public int hashCode() {
        return uri != null ? uri.hashCode() : System.identityHashCode(this);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + (uri != null ? uri : "new") + "]";
    }

    // ---- state, custom fields, enumerations, copying, adapters

    @Override
    public void forget() {
        if (uri != null) {
            disposeStructures();
            values = null;
            loaded = false;
            modified = false;
        }
    }

    @Override
    public boolean isResolved() {
        return loaded;
    }

    @Override
    public void resolve() {
        load();
    }

    @Override
    public boolean isModified() {
        return modified;
    }

    @Override
    public void markChanged() {
        modified = true;
    }

    @Override
    public String getDataRevision() {
        return getLastRevision();
    }

    @Override
    public Object getCustomField(String key) {
        return getValue(key);
    }

    @Override
    public void setCustomField(String key, Object value) {
        setValue(key, value);
    }

    @Override
    public ICustomField getCustomFieldPrototype(String key) {
        return dataSvc.getCustomFieldsService().getCustomField(key, getPrototype().getName(), getContextId(), getValue("type"));
    }

    @Override
    public Collection<String> getCustomFieldsList() {
        return dataSvc.getCustomFieldsService().getValidCustomFieldIds(this);
    }

    @Override
    public Collection<String> getIncompatibleCustomFieldsList() {
        Set<String> result = new LinkedHashSet<>(rawValues().keySet());
        result.removeAll(getPrototype().getKeyNames());
        result.removeAll(getCustomFieldsList());
        result.remove("id");
        return result;
    }

    @Override
    public IType getFieldType(String key) {
        IType type = getPrototype().getKeyType(key);
        if (type == null) {
            ICustomField field = getCustomFieldPrototype(key);
            type = field != null ? field.getType() : null;
        }
        return type;
    }

    /** The custom field's name; a field of the prototype is labelled by its key. */
    @Override
    public String getFieldLabel(String key) {
        ICustomField field = getPrototype().isKeyDefined(key) ? null : getCustomFieldPrototype(key);
        return field != null ? field.getName() : key;
    }

    @Override
    public IEnumOption getEnumerationOptionForField(String key, String optionId) {
        IEnumeration enumeration = dataSvc.getEnumerationForKey(getPrototype().getName(), key, getContextId());
        return enumeration.wrapOption(optionId, this);
    }

    @Override
    public void setEnumerationValue(String key, String optionId) {
        setValue(key, optionId == null ? null : getEnumerationOptionForField(key, optionId));
    }

    /** Subclasses with a location give it (their "location" value: the stored object's file, or where a document keeps it). */
    @Override
    public ILocation getLocation() {
        return null;
    }

    @Override
    public void copyTo(IPObject dest, Set<String> keys, Set<String> excludeKeys, boolean copyCustomFields,
            Set<String> notCopiedCustomFields, Set<String> convertedCopiedCustomFields) {
        // the copy is an object of its own: it gets its own id when saved
        Set<String> exclude = new HashSet<>(Collections.singleton("id"));
        if (excludeKeys != null) {
            exclude.addAll(excludeKeys);
        }
        modifyExcludeKeysForCopyTo(exclude);
        Set<String> copied = new LinkedHashSet<>(keys != null ? keys : getPrototype().getKeyNames());
        copied.removeAll(exclude);
        // the objects that refer to this one (its comments, attachments, work records) are no values of it that a copy takes
        copied.removeIf(key -> ds().isBackReference(getPrototype().getName(), key));
        for (String key : copied) {
            if (getPrototype().isKeyDefined(key) || keys != null) {
                dest.setValue(key, getValue(key));
            }
        }
        if (copyCustomFields) {
            Collection<String> destFields = dest.getCustomFieldsList();
            for (String key : getCustomFieldsList()) {
                if (exclude.contains(key) || getValue(key) == null) {
                    continue;
                }
                if (destFields.contains(key)) {
                    dest.setCustomField(key, getValue(key));
                    copied.add(key);
                } else if (notCopiedCustomFields != null) {
                    notCopiedCustomFields.add(key);
                }
            }
        }
        copyToInternal(dest, copied);
    }

    /** Subclasses add the keys that copyTo leaves out. */
    protected void modifyExcludeKeysForCopyTo(Set<String> excludeKeys) {
    }

    /** Subclasses copy what is not a plain value (e.g. content) for the copied keys. */
    protected void copyToInternal(IPObject dest, Set<String> keys) {
    }

    @Override
    public Object adapt(Class adapterClass) {
        if (adapterClass.isInstance(this)) {
            return this;
        }
        return ds().adapt(this, adapterClass);
    }

    /** Called before the values are dropped; subclasses release what they built on them. */
    protected void disposeStructures() {
    }

    /** Subclasses refuse a value here by throwing. */
    protected void checkCanSetKey(String key, Object value) {
    }

    /** Fills each empty field that holds an enumeration with its default option. */
    protected void fillDefaultValues() {
        for (String key : getPrototype().getKeyNames()) {
            fillFieldDefaultValue(key);
        }
    }

    /** Fills the field, if empty and holding an enumeration, with the enumeration's default option. */
    protected void fillFieldDefaultValue(String key) {
        if (getValue(key) != null || !(getFieldType(key) instanceof com.cydevia.subterra.base.data.model.IEnumType)) {
            return;
        }
        IEnumeration enumeration = dataSvc.getEnumerationForKey(getPrototype().getName(), key, getContextId());
        String controlKey = enumeration.getControlKey();
        IEnumOption option = enumeration.getDefaultOption(controlKey != null ? getValue(controlKey) : null);
        if (option != null) {
            setValue(key, option);
        }
    }

    /** Fills each empty custom field that holds an enumeration with its default option. */
    protected void fillCustomFieldDefaultValues() {
        for (String key : getCustomFieldsList()) {
            IType type = getFieldType(key);
            if (getValue(key) == null && type instanceof com.cydevia.subterra.base.data.model.IEnumType) {
                IEnumeration enumeration = dataSvc.getEnumerationForEnumId((com.cydevia.subterra.base.data.model.IEnumType) type, getContextId());
                IEnumOption option = enumeration.getDefaultOption(null);
                if (option != null) {
                    setValue(key, option);
                }
            }
        }
    }

    /** The check of changes to the field, or null for none. */
    public ISecurityReferee getSecurityReferee(String key) {
        return null;
    }

    public boolean isBypassingInstanceModificationSecurityCheck() {
        return bypassModificationCheck;
    }

    public void setBypassInstanceModificationSecurityCheck(boolean bypass) {
        this.bypassModificationCheck = bypass;
    }

    /** No custom sets of objects are defined in the stand-in: an object is in none. */
    public boolean isInCustomSet(String customSet) {
        return false;
    }

    /** The object's values as raw data, in their stored form (structures as the maps of their values). */
    public IDataObject getData() {
        DataObject data = new DataObject(uri, ds().getDataPrototype(getPrototype().getName()).getId());
        for (Map.Entry<String, Object> e : rawValues().entrySet()) {
            data.getValues().put(e.getKey(), ValueHelper.unwrap(dataSvc, null, e.getValue()));
        }
        return data;
    }

    /** Replaces the object's values by the data's. */
    public void setDao(IDataObject dao) {
        values = new LinkedHashMap<>(dao.getValues());
        loaded = true;
        modified = true;
    }

    /** Refuses to go on with an object pinned to another revision than the baseline reads go to on this thread. */
    protected void checkRevisionInBaseline() {
        String baseline = dataSvc.getCurrentBaselineRevision();
        if (baseline != null && uri != null && getLastRevision() != null && !baseline.equals(getLastRevision())) {
            throw new IllegalStateException(this + " is not in baseline " + baseline);
        }
    }

    @Override
    public void update() {
        forget();
        resolve();
    }

    /** A list field's values, typed by the field. */
    @SuppressWarnings("rawtypes")
    private static class TypedList extends ModelTypedList implements ITypedList {
        @SuppressWarnings("unchecked")
        TypedList(java.util.Collection<?> values) {
            addAll(values);
        }
    }
}
