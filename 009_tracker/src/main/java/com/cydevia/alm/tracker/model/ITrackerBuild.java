/*
 * Extends a build with work item links, each added with a link role and a project id.
 */
package com.cydevia.alm.tracker.model;

import com.cydevia.alm.builder.model.IBuild;

import java.util.Collection;

public interface ITrackerBuild extends IBuild {
    String KEY_LINKED_WORK_ITEMS = "linkedWorkItems";

    Collection getLinkedWorkItemsStructs();

    boolean addLinkedItem(IWorkItem wi, ILinkRoleOpt role, String projectId);
}
