package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ILinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.subterra.base.data.model.IStructType;

import java.util.Map;

/**
 * Structure view of a link to another work item: "workItem", "role", "revision" and "suspect".
 */
public class LinkedWorkItemStruct extends Structure implements ILinkedWorkItemStruct {

    public LinkedWorkItemStruct(IPObject pobject, IStructType prototype, boolean readOnly, @SuppressWarnings("rawtypes") Map data) {
        super(pobject, prototype, readOnly, data);
    }

    @Override
    public ILinkRoleOpt getLinkRole() {
        // The stored role must be an ILinkRoleOpt, not just any enumeration option, or the cast
        // fails.
        return (ILinkRoleOpt) getValue("role");
    }

    @Override
    public IWorkItem getLinkedItem() {
        return (IWorkItem) getValue("workItem");
    }

    @Override
    public String getRevision() {
        return (String) getValue("revision");
    }

    @Override
    public void setRevision(String revision) {
        // Stored under the same key getRevision reads.
        setValue("revision", revision);
    }

    /**
     * A link with no stored flag is not suspect.
     */
    @Override
    public boolean isSuspect() {
        return Boolean.TRUE.equals(getValue("suspect"));
    }

    @Override
    public void setSuspect(boolean suspect) {
        // Stored as a Boolean for false too; isSuspect reads a missing or false value the same
        // way.
        setValue("suspect", Boolean.valueOf(suspect));
    }
}
