/*
 * Exposes the selections value of a structure as a list of feature selection items.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IFeatureSelection;
import com.cydevia.alm.tracker.model.IFeatureSelectionItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class FeatureSelection extends Structure implements IFeatureSelection {

    public FeatureSelection(IPObject pobject, IStructType prototype, boolean readOnly, @SuppressWarnings("rawtypes") Map data) {
        super(pobject, prototype, readOnly, data);
    }
    
    @NotNull
    @Override
    public List<IFeatureSelectionItem> getSelections() {
        // A missing value becomes an immutable empty list so callers can iterate without null
        // checks; a stored list is returned directly, and the unchecked cast means wrong element
        // types fail only when elements are read.
        @SuppressWarnings("unchecked")
        List<IFeatureSelectionItem> items = (List<IFeatureSelectionItem>) getValue("selections");
        return items == null ? Collections.<IFeatureSelectionItem>emptyList() : items;
    }

}
