/*
 * One feature selection entry, reading the linked feature work item and the selection type option
 * from the structure's feature and selectionType values.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IFeatureLinkOpt;
import com.cydevia.alm.tracker.model.IFeatureSelectionItem;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class FeatureSelectionItem extends Structure implements IFeatureSelectionItem {

    public FeatureSelectionItem(IPObject pobject, IStructType prototype, boolean readOnly, @SuppressWarnings("rawtypes") Map data) {
        super(pobject, prototype, readOnly, data);
    }
    
    /**
     * Null when feature is unset; a stored value of another type fails the cast with
     * ClassCastException.
     */
    @Nullable
    @Override
    public IWorkItem getLinkedFeature() {
        return (IWorkItem) getValue("feature");
    }
    
    @Nullable
    @Override
    public IFeatureLinkOpt getSelectionType() {
        return (IFeatureLinkOpt) getValue("selectionType");
    }

}
