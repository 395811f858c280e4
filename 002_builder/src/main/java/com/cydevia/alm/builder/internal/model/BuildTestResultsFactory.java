/*
 * Creates a BuildTestResults for each structure it is asked to build without looking at the
 * structure type id. Whatever type it is called for comes back as test results.
 */
package com.cydevia.alm.builder.internal.model;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class BuildTestResultsFactory extends DefaultStructureFactory {

    @Override
    public IStructure createStructure(IPObject pObject, IStructType struct, boolean isProxy, Map values) {
        return new BuildTestResults(pObject, struct, isProxy, values);
    }
}
