package com.cydevia.reina.web.shared.widgetsdata.treetable;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * Column a table is sorted by, with its direction.
 */
public class JSTableSortColumn implements IsSerializable, Serializable {

    /**
     * Kept fixed so Java-serialized instances stay readable while the fields stay compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Public and mutable: changing key or ascending after the object is used as a hash key breaks
     * lookups.
     */
    public String key;
    public boolean ascending;

    /**
     * GWT RPC needs a no-argument constructor to build instances on deserialization.
     */
    public JSTableSortColumn() {
    }

    public JSTableSortColumn(String key, boolean ascending) {
        this.key = key;
        this.ascending = ascending;
    }

    public String getKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof JSTableSortColumn) {
            JSTableSortColumn other = (JSTableSortColumn) obj;
            return ascending == other.ascending && (key == null ? other.key == null : key.equals(other.key));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Doubling the key's hash and adding the direction keeps "name asc" and "name desc" apart,
        // e.g. hash 5 gives 11 and 10.
        return (key == null ? 0 : key.hashCode()) * 2 + (ascending ? 1 : 0);
    }

    @Override
    public String toString() {
        // A null key prints as "null asc" or "null desc".
        return key + (ascending ? " asc" : " desc");
    }
}
