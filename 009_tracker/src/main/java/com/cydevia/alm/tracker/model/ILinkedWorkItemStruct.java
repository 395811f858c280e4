package com.cydevia.alm.tracker.model;

import com.cydevia.platform.persistence.model.IStructure;

/**
 * A link from a work item to another work item with a role, optionally pinned to a revision of the
 * linked item and marked suspect when the linked item changed.
 */
public interface ILinkedWorkItemStruct extends IStructure {

    ILinkRoleOpt getLinkRole();

    IWorkItem getLinkedItem();

    /**
     * @return the pinned revision of the linked item, or null for its head.
     */
    String getRevision();

    /**
     * Null unpins the link, so it follows the head of the linked item again.
     */
    void setRevision(String revision);

    boolean isSuspect();

    void setSuspect(boolean suspect);
}
