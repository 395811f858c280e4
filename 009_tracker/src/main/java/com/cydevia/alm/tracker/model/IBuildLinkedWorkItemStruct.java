package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IStructure;

/* 
One structure in list of List<IBuildLinkedWorkItemStruct> Build field which
holds type safe data association between an IWorkItem "Work Item" and IEnumOption "Role"
*/
public interface IBuildLinkedWorkItemStruct extends IStructure {
    /**
     * The key is "workItem" while the getter is getLinkedItem; use the key when addressing the
     * field by name.
     */
    String KEY_WORK_ITEM = "workItem";
    IWorkItem getLinkedItem();
    
    String KEY_REVISION = "revision";
    String getRevision();
    /**
     * Only the revision is settable here; the linked item and role are read-only through this
     * interface.
     */
    void setRevision(String revision);
    
    String KEY_ROLE = "role";
    ILinkRoleOpt getLinkRole();
}
