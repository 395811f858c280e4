/*
 * Overrides the single createStructure hook of DefaultStructureFactory so that each structure it
 * builds is a FeatureSelectionItem, handing owner object, struct type, read-only flag and data map
 * to that constructor.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.FeatureSelectionItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class FeatureSelectionItemFactory extends DefaultStructureFactory {
    @Override
    public IStructure createStructure(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        return new FeatureSelectionItem(pobject, prototype, readOnly, data);
    }
}
