/*
 * Overrides the one structure-building hook of DefaultStructureFactory so that the structures it
 * creates are FeatureSelection objects, passing owner object, struct type, read-only flag and raw
 * data map straight to the constructor.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.FeatureSelection;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class FeatureSelectionFactory extends DefaultStructureFactory {
    @Override
    public IStructure createStructure(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        return new FeatureSelection(pobject, prototype, readOnly, data);
    }
}
