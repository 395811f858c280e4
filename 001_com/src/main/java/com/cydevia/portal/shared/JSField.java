package com.cydevia.portal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * A field of a prototype: its id and label.
 */
public class JSField implements IsSerializable, Comparable<JSField> {

    private String id;
    private String label;

    // gwt
    public JSField() {
    }

    public JSField(String id, String label) {
        this.id = id;
        this.label = label;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    /**
     * Fields sort by label, ignoring case; a field without a label sorts by its id.
     */
    @Override
    public int compareTo(JSField other) {
        // String.valueOf turns a null id into "null", so a field with neither label nor id sorts
        // as that text.
        String a = label != null ? label : String.valueOf(id);
        String b = other.label != null ? other.label : String.valueOf(other.id);
        // Labels that differ only in case compare as 0.
        return a.compareToIgnoreCase(b);
    }

    @Override
    public String toString() {
        return id;
    }
}
