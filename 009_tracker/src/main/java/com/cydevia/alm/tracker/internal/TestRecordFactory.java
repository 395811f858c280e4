/*
 * Tells the persistence layer to build TestRecord structures from the given object, struct type,
 * read-only flag and data map.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.TestRecord;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class TestRecordFactory extends DefaultStructureFactory {

    @Override
    public IStructure createStructure(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        return new TestRecord(pobject, prototype, readOnly, data);
    }

}
