/*
 * Structure entry that ties a link role to a linked work item, both read from the "role" and
 * "workItem" values of the underlying map.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.IBuildLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

public class BuildLinkedWorkItemStruct extends Structure implements IBuildLinkedWorkItemStruct {
    
    public BuildLinkedWorkItemStruct(IPObject pobject, IStructType prototype, boolean readOnly, Map data) {
        super(pobject, prototype, readOnly, data);
    }

    public ILinkRoleOpt getLinkRole() {
        return (ILinkRoleOpt)this.getValue("role");
    }

    public IWorkItem getLinkedItem() {
        return (IWorkItem)this.getValue("workItem");
    }

    /**
     * The revision is taken from the linked work item itself, so if getLinkedItem returns null
     * this throws NullPointerException.
     */
    public String getRevision() {
        IWorkItem item = this.getLinkedItem();
        return item.getRevision();
    }
    
    public void setRevision(String revision) {
        this.setValue("revision", revision);
    }
    
}
