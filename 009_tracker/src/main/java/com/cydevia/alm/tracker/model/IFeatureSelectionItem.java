package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IStructure;

import org.jetbrains.annotations.Nullable;

/**
 * Data structure holding a feature item selection details
 */
public interface IFeatureSelectionItem extends IStructure {
    
    /**
     * Both fields are nullable: an item may lack a linked feature or a selection type, so check
     * each before use.
     */
    String STRUCTURE_ID = "FeatureSelectionItem";

    /**
     * Marked feature item
     * 
     * @return {@link IWorkItem} instance
     */
    @Nullable
    IWorkItem getLinkedFeature();

    String KEY_FEATURE = "feature";

    /**
     * Returns selection type
     * 
     * @return {@link IFeatureLinkOpt} instance or <code>null</code>
     */
    @Nullable
    IFeatureLinkOpt getSelectionType();

    String KEY_SELECTION_TYPE = "selectionType";

}
