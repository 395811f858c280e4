/*
 * Serializable result holding paired data for two documents: locations, queries, revisions, names,
 * comparison HTML and references. It adds accessors that derive revision names and merge
 * availability from those fields.
 */
package com.cydevia.alm.ui.shared.tracker;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.portal.shared.JSRevision;

import org.jetbrains.annotations.Nullable;

public class JSModuleHomeCompareModuleData implements IsSerializable {
    public String moduleRevision;
    public String projectId;
    public String moduleLocation;
    public String moduleLocation2;
    public String query1;
    public String query2;
    public JSRevision revision1;
    public JSRevision revision2;
    public String errorMessage;
    public String projectId2;
    public String compareInfoHTML1;
    public String compareInfoHTML2;
    public String documentName1;
    public String documentName2;
    public boolean switchDocuments;
    public @Nullable String whyMergeIsNotAvailable;
    public DocumentReference oldReference;
    public DocumentReference newReference;
    public boolean oldFromHead;
    public boolean newFromHead;
    
    /**
     * Returns revision1's name, or null when revision1 is unset; getRevision2 does the same for
     * revision2.
     */
    public @Nullable String getRevision1() {
        return revision1 == null ? null : revision1.getName();
    }

    public @Nullable String getRevision2() {
        return revision2 == null ? null : revision2.getName();
    }
    
    /**
     * Merge counts as available exactly when no reason against it is set; any non-null reason
     * makes it unavailable.
     */
    public boolean isMergeAvailable() {
        return whyMergeIsNotAvailable == null;
    }
}
