/*
 * Mutable holder for one custom field of a work item: its key, the parent item's URI, the value
 * and the loaded parent item. The deserializer fills it in field by field, and the serializer
 * reads it back.
 */
package com.cydevia.alm.ws.encoding.customfields;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.subterra.base.SubterraURI;

public class CustomField {

    private SubterraURI parentItemURI;
    private String key;
    private Object value;
    /**
     * The serializer uses the parent to look up the field prototype, so it must be set before
     * encoding.
     */
    private IWorkItem parent;

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public SubterraURI getParentItemURI() {
        return parentItemURI;
    }

    public void setParentItemURI(SubterraURI parentItemURI) {
        this.parentItemURI = parentItemURI;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
    }

    public IWorkItem getParent() {
        return parent;
    }

    public void setParent(IWorkItem parent) {
        this.parent = parent;
    }

}
