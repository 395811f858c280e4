// Stand-in for the host's structure implementation: the values live in the map it is made with.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class Structure implements IStructure {

    private final IPObject pobject;
    private final IStructType prototype;
    private final boolean readOnly;
    private final Map data;
    private boolean modified;
    private ISecurityReferee securityReferee;

    public Structure(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        this.pobject = pobject;
        this.prototype = prototype;
        this.readOnly = readOnly;
        this.data = data;
    }

    @Override
    @SuppressWarnings("unchecked")
    public Object getValue(String key) {
        if (!data.containsKey(key) && StructureRegistry.isListField(prototype.getStructTypeId(), key)) {
            data.put(key, new java.util.ArrayList<>());
        }
        Object value = data.get(key);
        // stored values hold objects as their URIs and enumeration options as their ids
        if (value instanceof com.cydevia.subterra.base.SubterraURI) {
            return pobject.getDataSvc().getInstance((com.cydevia.subterra.base.SubterraURI) value);
        }
        if (value instanceof java.util.List) {
            // a list of objects (e.g. a test record's attachments) is read as the objects, in place
            java.util.List<Object> list = (java.util.List<Object>) value;
            for (int i = 0; i < list.size(); i++) {
                if (list.get(i) instanceof com.cydevia.subterra.base.SubterraURI) {
                    list.set(i, pobject.getDataSvc().getInstance((com.cydevia.subterra.base.SubterraURI) list.get(i)));
                }
            }
        }
        if (value instanceof String && pobject.getDataSvc() instanceof DataService && ((DataService) pobject.getDataSvc())
                .getKeyType(prototype.getStructTypeId(), key) instanceof com.cydevia.subterra.base.data.model.IEnumType) {
            return getEnumeration(key).wrapOption((String) value, pobject);
        }
        return value;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void setValue(String key, Object value) {
        if (readOnly) {
            throw new IllegalStateException("Structure " + prototype.getStructTypeId() + " is read-only");
        }
        checkModify(key, data.get(key), value);
        if (securityReferee != null) {
            securityReferee.checkModify(this, data.get(key), value);
        }
        modified = true;
        if (value == null) {
            data.remove(key);
        } else {
            data.put(key, value);
        }
    }

    @Override
    public IStructType getPrototype() {
        return prototype;
    }

    @Override
    public IPObject getPObject() {
        return pobject;
    }

    @Override
    public Map getRawData() {
        return data;
    }

    @Override
    public String toString() {
        return prototype.getStructTypeId() + data;
    }

    /** Whether a value was set since the structure was made. */
    @Override
    public boolean isModified() {
        return modified;
    }

    /** The enumeration of the structure's field: the field types of structures are registered under the structure type's id. */
    @Override
    public com.cydevia.platform.persistence.IEnumeration getEnumeration(String key) {
        return pobject.getDataSvc().getEnumerationForKey(prototype.getStructTypeId(), key, pobject.getContextId());
    }

    /** Subclasses refuse a change of the value by throwing. */
    protected void checkModify(String key, Object oldValue, Object newValue) {
    }

    /** Changes of the values are checked by the referee (e.g. the one of the owner's field). */
    public void setSecurityReferee(ISecurityReferee securityReferee) {
        this.securityReferee = securityReferee;
    }

    /** The context of the object the structure belongs to. */
    public com.cydevia.subterra.base.data.identification.IContextId getContextId() {
        return pobject.getContextId();
    }
}
