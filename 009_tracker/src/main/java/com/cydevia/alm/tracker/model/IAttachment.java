package com.cydevia.alm.tracker.model;

public interface IAttachment extends IAttachmentBase {
    String PROTO = "Attachment";
    
    /**
     * Field key behind getWorkItem; the referenced item may have been deleted.
     */
    String KEY_WORK_ITEM = "workItem";
    
    /**
     * Get referenced work item (if it was not deleted)
     * @return work item reference
     */
    IWorkItem getWorkItem();
}
