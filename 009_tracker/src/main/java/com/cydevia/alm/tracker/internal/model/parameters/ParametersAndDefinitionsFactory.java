/*
 * Structure factory that wraps each requested structure in ParametersAndDefinitions, passing the
 * parent, type, new-structure flag and data map straight through, so the container gets typed list
 * access and validation.
 */
package com.cydevia.alm.tracker.internal.model.parameters;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class ParametersAndDefinitionsFactory extends DefaultStructureFactory {
    @SuppressWarnings({ "rawtypes", "unchecked" })
    @Override
    public IStructure createStructure(IPObject parent, IStructType type, boolean isNewStruct, Map structData) {
        return new ParametersAndDefinitions(parent, type, isNewStruct, structData);
    }
}
