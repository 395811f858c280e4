/*
 * Structure factory that builds every structure it creates as a LinkedOslcResourceStruct, passing
 * the owning object, type prototype, read-only flag and raw data map through unchanged.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.LinkedOslcResourceStruct;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class LinkedOslcResourceFactory extends DefaultStructureFactory {

    @Override
    public IStructure createStructure(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        return new LinkedOslcResourceStruct(pobject, prototype, readOnly, data);
    }
    
}
