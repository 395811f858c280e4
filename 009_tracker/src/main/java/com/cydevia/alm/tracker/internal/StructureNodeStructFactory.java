/*
 * Structure factory that builds every structure as a Module.StructureNodeStruct, whatever struct
 * type is asked for. It passes the owner, type, linked flag and value map through unchanged.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.Module;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class StructureNodeStructFactory extends DefaultStructureFactory {

    @SuppressWarnings("rawtypes")
    @Override
    public IStructure createStructure(IPObject owner, IStructType structType, boolean structureLinked, Map valueMap) {
        return new Module.StructureNodeStruct(owner, structType, structureLinked, valueMap);
    }
}
