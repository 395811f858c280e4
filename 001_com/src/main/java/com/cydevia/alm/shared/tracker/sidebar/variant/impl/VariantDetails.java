/*
 * Holds a variant's link state per work item URI in two layers: originalData, loaded from the
 * server, and variantChanges, holding unsaved user edits. Lookups consult the edits first, then
 * the originals, and fall back to NONE. getDataForSave yields only edits that differ from the
 * loaded value, and hasChanges tests exactly that set.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class VariantDetails {
    /**
     * Used by clearUnsavedChanges to notify listeners; null when built with the no-arg
     * constructor.
     */
    private VariantModel variantModel;    
    @NotNull
    private Map<String, VariantLinkType> originalData;
    @NotNull
    private Map<String, VariantLinkType> variantChanges;
    private boolean readOnly;
    
    @Deprecated
    /**
     * For serialization
     */
    public VariantDetails() {
        this.originalData= new HashMap<>();
        this.variantChanges= new HashMap<>();
    }
    
    public VariantDetails(@NotNull VariantModel variantModel) {
        this();
        this.variantModel= variantModel;
    }

    public void addData(@NotNull Map<String, VariantLinkType> data, boolean full) {
        // A partial load never overwrites known entries. For example, originals {a:INCLUDED} plus
        // partial {a:NONE, b:EXCLUDED} adds only b. The copy also keeps the caller's map
        // unchanged, and a full load replaces the values of every returned key.
        if (!full) {
            data= new HashMap<>(data);
            data.keySet().removeAll(originalData.keySet());
        }
        originalData.putAll(data);
    }
    
    public void forgetOriginalData(@NotNull Set<String> uris) {
        originalData.keySet().removeAll(uris);
    }
    
    public void setChangeInLinks(@NotNull String uri, @NotNull VariantLinkType linkType) {
        variantChanges.put(uri, linkType);
    }

    @NotNull
    public VariantLinkType getCurrentVariantLinkType(String uri) {
        VariantLinkType linkType= variantChanges.get(uri);
        if (linkType == null) {
            linkType= getOriginalLinkType(uri);
        }
        return linkType;
    }

    @NotNull
    public VariantLinkType getOriginalLinkType(String uri) {
        VariantLinkType linkType= originalData.get(uri);
        if (linkType == null) {
            linkType= VariantLinkType.NONE;
        }
        return linkType;
    }

    public boolean hasChanges() {
        // An edit that sets a URI back to its loaded value does not count as a change.
        if (variantChanges != null && !getDataForSave().isEmpty()) {
            return true;
        }
        return false;
    }

    public void revertLinkTypeChanges(@NotNull Collection<String> uris) {
        variantChanges.keySet().removeAll(uris);
        
    }

    public boolean hasLinkTypeChanges(@NotNull Collection<String> uris) {
        for (String uri : uris) {
            if (variantChanges.keySet().contains(uri)) {
                return true;
            }
        }
        return false;
    }

    public void clearUnsavedChanges() {
        // Drops every edit, then fires a model change so the views redraw with the loaded state.
        variantChanges.clear();
        variantModel.fireChanged();
    }

    public void remove(@NotNull String uri) {
        originalData.remove(uri);
        variantChanges.remove(uri);
    }
    
    public boolean isLoaded(@NotNull String uri) {
        // Only server-loaded URIs count; a URI with a pending edit but no original data is not
        // loaded.
        return originalData.containsKey(uri);
    }
    
    @NotNull
    public VariantModel getVariantModel() {
        return variantModel;
    }
    
    @NotNull
    public Map<String, VariantLinkType> getDataForSave() {
        Map<String, VariantLinkType> filtered= new HashMap<>();
        for (Map.Entry<String, VariantLinkType> entry: variantChanges.entrySet()) {
            // Entry equality compares key and value, so original a:INCLUDED with edit a:INCLUDED
            // is dropped while edit a:EXCLUDED is kept. An edit for a URI with no original is
            // kept, even NONE.
            if (!originalData.entrySet().contains(entry)) {
                filtered.put(entry.getKey(), entry.getValue());
            }
        }
        return filtered;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly= readOnly;
    }
}
