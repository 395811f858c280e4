package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IStructure;

/* 
One structure in list of List<IExternallyLinkedWorkItemStruct> LinkedWorkItems field which
holds type safe data association between an IFile "URI" to a work item linked and IEnumOption "Role"
*/
public interface IExternallyLinkedWorkItemStruct extends IStructure {
    /**
     * Holds a URI, not an IWorkItem, so the target is not resolved to a local object.
     */
    String KEY_WORK_ITEM_URI = "workItemURI";
    IExternalWorkItemURI getLinkedWorkItemURI();
    
    String KEY_ROLE = "role";
    ILinkRoleOpt getLinkRole();
}
