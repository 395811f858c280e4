/*
 * GWT-serializable result holding a module revision, an optional insertion-ordered map of string
 * pairs in newWIUris, and a conflictIds list that no constructor sets.
 */
package com.cydevia.alm.tracker.web.internal.shared.tree;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class TreeeditData implements IsSerializable {

    public LinkedHashMap<String, String> newWIUris;
    public String moduleRevision;
    public ArrayList<String> conflictIds;

    public TreeeditData(LinkedHashMap<String, String> newWIUris, String moduleRevision) {
        this.newWIUris = newWIUris;
        this.moduleRevision = moduleRevision;
    }

    /**
     * Leaves newWIUris and conflictIds null.
     */
    public TreeeditData(String moduleRevision) {
        this.moduleRevision = moduleRevision;
    }

    /** GWT Serialization only */
    @SuppressWarnings("UnusedDeclaration")
    public TreeeditData() {
    }
}
