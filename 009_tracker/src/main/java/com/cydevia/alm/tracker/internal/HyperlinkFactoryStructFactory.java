/*
 * Structure factory for hyperlinks: the no-argument constructor only calls the inherited one, and
 * createStructure hands the owner object, struct type, read-only flag and data map to a new
 * HyperlinkStruct.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.internal.model.HyperlinkStruct;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class HyperlinkFactoryStructFactory extends DefaultStructureFactory {
    public HyperlinkFactoryStructFactory() {
        super();
    }

    public IStructure createStructure(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        return new HyperlinkStruct(pobject, prototype, readOnly, data);
    }
}
