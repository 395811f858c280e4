/*
 * Holds a GWT-serializable filter definition with three values: a string of field names to show, a
 * list of read-only field names and a location string used only for display. Equality and hashing
 * depend on the two field values alone. toString renders all three as an HTML fragment.
 */
package com.cydevia.alm.portal.web.shared.layouts.sections;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.List;

public class SourceFiltering implements IsSerializable {
    /**
     * Only toString reads this value. equals and hashCode ignore it, so two filterings from
     * different locations with the same fields compare equal.
     */
    private String debugLocation;
    private String metaFields;
    private ArrayList<String> readOnlyMetaFields;

    /**
     * GWT serialization needs this no-argument constructor. It leaves all three fields null.
     */
    public SourceFiltering() {
        this(null, null, null);
    }

    public SourceFiltering(String metaFields, ArrayList<String> readOnlyMetaFields, String location) {
        this.debugLocation = location;
        this.readOnlyMetaFields = readOnlyMetaFields;
        this.metaFields = metaFields;
    }

    /**
     * Returns the stored list itself as a raw List, so changes made through it alter this object.
     */
    public List getReadOnlyMetaFields() {
        return this.readOnlyMetaFields;
    }

    public String getFieldNames() {
        return this.metaFields;
    }

    @Override
    public int hashCode() {
        // Uses the usual 31-multiplier combination, with a null field adding 0. With both fields
        // null the result is 31 * (31 * 1 + 0) + 0 = 961. equals also treats a null field as equal
        // only to null, so the two methods agree.
        int result = 1;
        result = 31 * result + (metaFields == null ? 0 : metaFields.hashCode());
        result = 31 * result + (readOnlyMetaFields == null ? 0 : readOnlyMetaFields.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (!(obj instanceof SourceFiltering)) {
            return false;
        }
        SourceFiltering other = (SourceFiltering) obj;
        if (metaFields == null) {
            if (other.metaFields != null) {
                return false;
            }
        } else if (!metaFields.equals(other.metaFields)) {
            return false;
        }
        if (readOnlyMetaFields == null) {
            if (other.readOnlyMetaFields != null) {
                return false;
            }
        } else if (!readOnlyMetaFields.equals(other.readOnlyMetaFields)) {
            return false;
        }
        return true;
    }

    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("<h3>Source Filtering</h3> ");
        builder.append("<ul>");
        builder.append("<li>location = ").append(getDebugLocation()).append("</li>");
        builder.append("<li>").append("show only fields (filter definition)").append(" = ");
        builder.append(metaFields.toString());
        builder.append("</li>");
        builder.append("<li>").append("read only  fields").append(" = ");
        builder.append(this.readOnlyMetaFields.toString());
        builder.append("</li>");
        builder.append("</ul>");
        return builder.toString();
    }

    public String getDebugLocation() {
        return debugLocation;
    }
}
