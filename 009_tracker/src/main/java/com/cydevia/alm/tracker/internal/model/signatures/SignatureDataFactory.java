/*
 * Factory that builds SignatureData instances, so structures it is registered for get the
 * signature-data getters instead of a generic structure; all arguments are passed through
 * unchanged.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class SignatureDataFactory extends DefaultStructureFactory {
    
    public IStructure createStructure(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        return new SignatureData(pobject, prototype, readOnly, data);
    }
    
}
