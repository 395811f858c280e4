/*
 * Makes the structure factory create ApprovalStruct instances, handing the owning object, struct
 * type, read-only flag and raw data map straight to the ApprovalStruct constructor.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.ApprovalStruct;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class ApprovalStructFactory extends DefaultStructureFactory {
    @Override
    @SuppressWarnings({"unchecked", "rawtypes"})
    public IStructure createStructure(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        return new ApprovalStruct(pobject, prototype, readOnly, data);
    }
}
