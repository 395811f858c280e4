// Stand-in for the host's factory of structures: makes a plain Structure; subclasses make typed ones.
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class DefaultStructureFactory {

    public IStructure createStructure(IPObject pObject, IStructType struct, boolean isProxy, Map values) {
        return new Structure(pObject, struct, isProxy, values);
    }
}
