package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IStructure;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Data structure holding the user work item feature choices for the given document.
 */
public interface IFeatureSelection extends IStructure {
    
    /**
     * Structure type id; KEY_SELECTIONS names the field behind getSelections, which never returns
     * null.
     */
    String STRUCTURE_ID = "FeatureSelection";

    /**
     * Returns a list of selected feature items
     * 
     * @return list of {@link IFeatureSelectionItem} entries
     */
    @NotNull
    List<IFeatureSelectionItem> getSelections();

    String KEY_SELECTIONS = "selections";

}
