/*
 * Tells the persistence layer to build TestStepResult structures from the given object, struct
 * type, read-only flag and data map.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.TestStepResult;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class TestStepResultFactory extends DefaultStructureFactory {

    @Override
    public IStructure createStructure(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        return new TestStepResult(pobject, prototype, readOnly, data);
    }

}
