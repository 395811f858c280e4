/*
 * Round-trip object for loading variant link data. The client builds it with the requested URIs
 * and options, and it is serialized to the server, where initialize fills data and readOnly from
 * the variant's feature selection field. It then returns to the client, where VariantDataLoader
 * merges the results. The callback is transient, so only the client-side instance can answer the
 * caller.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.features.FeatureSelectionField;
import com.cydevia.alm.shared.api.model.features.FeatureSelectionItem;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemField;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.ReadOnlyFields;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.tracker.internal.FeatureSelectionUtils;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class VariantLoadRequest implements CanBeInitializedOnServer {

    private static final long serialVersionUID = 1L;
    
    @NotNull
    private Set<String> uris= new HashSet<>();
    private boolean full;
    private boolean includeAllVisible;
    /**
     * Transient, so it is not sent to the server and is missing on the deserialized copy.
     */
    private transient ICallback<Set<String>> callback;
    private WorkItemReference reference;
    @NotNull
    private Map<String, VariantLinkType> data= new HashMap<>();
    /**
     * Captured at construction on the client, where VariantConstants can carry a configured value;
     * read on the server, it would resolve to its default.
     */
    private String featureType;
    /**
     * Project in which the ids of the requested URIs are looked up on the server.
     */
    private String featureProjectId;
    private boolean readOnly;
    
    private VariantLoadRequest() {
        //For gwt serialization
    }
    
    public VariantLoadRequest(@NotNull WorkItemReference variant, @NotNull Set<String> uris, boolean full, boolean includeAllVisible, @NotNull String featureProjectId, 
                       @NotNull ICallback<Set<String>> callback) {
        this.uris= uris;
        this.full= full;
        this.includeAllVisible= includeAllVisible;
        this.callback= callback;
        this.featureProjectId= featureProjectId;
        reference= variant;
        featureType= VariantConstants.FEATURE;
    }
    
    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        initializeInternal(transaction); 
    }
    
    @GwtIncompatible
    private void initializeInternal(@NotNull InternalReadOnlyTransaction transaction) {
        InternalWorkItem variant= transaction.workItems().getBy().reference(reference);
        String featureSelectionKey= getFeatureSelectionKey(transaction);
        // Without a feature selection key for the variant's type, no links are read and readOnly
        // stays false; only the requested features are then added, as NONE.
        if (featureSelectionKey != null) {
            FeatureSelectionField fs= (FeatureSelectionField) variant.fields().get(featureSelectionKey);
            ReadOnlyFields rofs= variant.getReadOnlyFields(transaction.context().currentUiRole());
            // Read-only when the field denies modification or when it is not editable for the
            // current UI role.
            readOnly= !fs.can().modify() || !rofs.isFieldEditable(featureSelectionKey);
            
            for (FeatureSelectionItem item: fs.selections()) {
                WorkItemField linkedFeature= item.fields().workItem();
                EnumOption linkType= item.fields().link().get();
                // Selections without a link value are skipped.
                if (linkType != null) {
                    String link= linkType.id();
                    // Maps the link id to the enum: "included" gives INCLUDED, "excluded" gives
                    // EXCLUDED, and any other id gives NONE.
                    VariantLinkType lt= link.equals(VariantConstants.INCLUDED) 
                                       ? VariantLinkType.INCLUDED 
                                       : link.equals(VariantConstants.EXCLUDED) 
                                          ? VariantLinkType.EXCLUDED 
                                          : VariantLinkType.NONE;
                    WorkItem wi= linkedFeature.get();
                    if (wi != null) {
                        // Keyed by a URI built from the feature's project, its id and the
                        // transaction's baseline revision, so keys can match the URIs the client
                        // requests.
                        data.put(JSWorkItem.getSubteraURI(wi.getReference().projectId(), wi.getReference().id(), transaction.context().baselineRevision()), lt);
                    }
                }
            }
        }
        
        // Each requested URI whose work item has the feature type but no selection gets NONE, so
        // the client then counts it as loaded; URIs of other types stay absent. Ids are resolved
        // in featureProjectId whatever project the URI names.
        for (String uri: uris) {
            String id= JSWorkItem.getRevisionObjectIDFromSubterraURI(uri).getId();
            InternalWorkItem wi= transaction.workItems().getBy().ids(featureProjectId, id);
                    
            if (featureType.equals(wi.getTypeId())) {
                if (data.get(uri) == null) {
                    data.put(uri, VariantLinkType.NONE);
                }
            }
        }
    }
    
    @GwtIncompatible
    private String getFeatureSelectionKey(@NotNull InternalReadOnlyTransaction transaction) {
        // Looks the variant up again from the reference to read its context id and type through
        // the old API.
        final InternalWorkItem variant= transaction.workItems().getBy().reference(reference);
        return FeatureSelectionUtils.getFeatureSelectionKey(variant.getOldApi().getContextId(), variant.getOldApi().getType());
    }

    @NotNull
    public Map<String, VariantLinkType> getData() {
        return data;
    }
    
    @NotNull
    public Set<String> getUris() {
        return uris;
    }
    
    public boolean getFull() {
        return full;
    }
    
    public boolean getIncludeAllVisible() {
        return includeAllVisible;
    }
    
    @NotNull
    public ICallback<Set<String>> getCallback() {
        return callback;
    }

    public boolean isReadOnly() {
        return readOnly;
    }
}
