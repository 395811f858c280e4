/*
 * Item with fields, narrowing fields() to FeatureSelectionItemFields so callers reach the typed
 * work item and link fields.
 */
package com.cydevia.alm.shared.api.model.features;

import com.cydevia.alm.shared.api.model.fields.HasFields;

import org.jetbrains.annotations.NotNull;

public interface FeatureSelectionItem extends HasFields {
    
    @Override
    @NotNull
    public FeatureSelectionItemFields fields();
    
}
