/*
 * Field whose value is a sized iterable of FeatureSelectionItem entries, each of which exposes its
 * own typed fields.
 */
package com.cydevia.alm.shared.api.model.features;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;

/**
 * Selection of Work Items from Features.
 */
public interface FeatureSelectionField extends Field {
    
    @NotNull
    public IterableWithSize<FeatureSelectionItem> selections();
    
    
}
