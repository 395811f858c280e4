/*
 * Reads a hyperlink from its structure values: the role option under role and the address under
 * uri.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IHyperlinkRoleOpt;
import com.cydevia.alm.tracker.model.IHyperlinkStruct;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class HyperlinkStruct extends Structure implements IHyperlinkStruct {

    public HyperlinkStruct(IPObject pobject, IStructType prototype, boolean readOnly, @SuppressWarnings("rawtypes") Map data) {
        super(pobject, prototype, readOnly, data);
    }

    @Override
    public IHyperlinkRoleOpt getRole() {
        return (IHyperlinkRoleOpt) getValue("role");
    }
    
    /**
     * Returned as the stored string; no parsing or validation happens here.
     */
    @Override
    public String getUri() {
        return (String) getValue("uri");
    }

}
