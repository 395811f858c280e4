/*
 * Creates planning-constraint structures by returning a PlanningConstraintStruct for the given
 * persistent object, struct type, read-only flag and read data.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.PlanningConstraintStruct;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class PlanningConstraintStructFactory extends DefaultStructureFactory {
    @Override
    public IStructure createStructure(IPObject pObject, IStructType struct,
            boolean readOnly, Map dataFromRead) {
        // All four arguments are passed straight to the constructor, with no checks on the data
        // map.
        return new PlanningConstraintStruct(pObject, struct, readOnly, dataFromRead);
    }
}
