package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IStructure;

/* 
One structure in list of List<ILinkedRevisionStruct> LinkedRevisions field which
holds type safe data association between revision (String) and logged Message (String)
*/
public interface ILinkedRevisionStruct extends IStructure {
    /**
     * The revision is a String, not a number.
     */
    String KEY_REVISION = "revision";
    String getRevision();
    
    String KEY_MESSAGE = "message";
    String getMessage();
    
    /**
     * Names the repository the revision belongs to.
     */
    String KEY_REPOSITORY_NAME = "repositoryName";
    String getRepositoryName();
    
    /**
     * Entries can carry a removed flag instead of being dropped; check it before treating a
     * revision as linked.
     */
    String KEY_REMOVED = "removed";
    boolean isRemoved();
}
