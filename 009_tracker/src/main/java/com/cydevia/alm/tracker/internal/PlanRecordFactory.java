/*
 * Creates plan structures by returning a PlanRecord built from the same persistent object, struct
 * type, read-only flag and data map.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.PlanRecord;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class PlanRecordFactory extends DefaultStructureFactory {

    @Override
    public IStructure createStructure(IPObject pObject, IStructType structType, boolean readOnly, Map data) {
        PlanRecord record = new PlanRecord(pObject, structType, readOnly, data);
        return record;
    }
}
