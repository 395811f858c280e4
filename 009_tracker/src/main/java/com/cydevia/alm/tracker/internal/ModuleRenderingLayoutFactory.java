/*
 * Structure factory whose only override makes every created structure a
 * Module.ModuleRenderingLayout, passing the persistent object, struct prototype, read-only flag
 * and data map straight to its constructor.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.Module;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class ModuleRenderingLayoutFactory extends DefaultStructureFactory {
    
    @Override
    public IStructure createStructure(IPObject pobject, IStructType prototype,
            boolean readOnly, Map data) {
        return new Module.ModuleRenderingLayout(pobject, prototype, readOnly, data);
    }
    
}
