/*
 * Lists the compare view tabs, each with an optional UI tab id, and maps an id back to its tab.
 */
package com.cydevia.portal.js.editors.richtext.modulehome;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum CompareTabs {
    viewSelection(null),
    document(null),
    wiOld("workItemsOld"),
    wi("workItems"),
    fields("fields"),
    ;

    private final String id;

    CompareTabs(@Nullable String id) {
        this.id = id;
    }

    /**
     * Can be null if element mustn't be associated with some tab in UI. 
     */
    @Nullable
    public String getId() {
        return id;
    }
    
    /**
     * Falls back to document for null or for any unmatched id, e.g. "fields" gives fields but
     * "other" gives document; viewSelection and document have null ids, so no string selects them.
     */
    @NotNull
    public static CompareTabs getById(@Nullable String id) {
        if (id == null) {
            return document;
        }

        for (CompareTabs ct : values()) {
            if (id.equals(ct.id)) {
                return ct;
            }
        }
        return document;
    }
}
