package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.model.IStructure;

/* 
One structure in list of List<IApprovalStruct> Approvals field which
holds type safe data association between IEnumOption "Approval status" and IUser "User"
*/
public interface IApprovalStruct extends IStructure {
    /**
     * Key constants name the structure fields that the matching getters read.
     */
    String KEY_USER = "user";
    IUser getUser();
    
    String KEY_STATUS = "status";
    IApprovalStatusOpt getStatus();
    void setStatus(IApprovalStatusOpt status);
    
    /**
     * Enumeration id of the options returned by getStatus.
     */
    String ENUM_ID_APPROVALS_STATUS = "approval-status";
}
