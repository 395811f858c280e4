/*
 * Grants dynamic roles on a work item: "author" when the user name equals the author's id, and
 * "assignee" when it equals the id of any assignee. Roles are added to the caller's set, so
 * existing entries stay, and repeated matches collapse in the set.
 */
package com.cydevia.alm.tracker.internal.persistence;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.IDynamicRolesProvider;

import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WorkItemDynamicRolesProvider implements IDynamicRolesProvider {

    @Override
    public void fillDynamicRoles(@NotNull Set<String> roles, @NotNull String userName, @NotNull IPObject pobject) {
        IWorkItem workItem = (IWorkItem)pobject;
        IUser workItemAuthor = workItem.getAuthor();
        if (workItemAuthor != null) {
            if (userName.equals(workItemAuthor.getId())) {
                roles.add("author");
            }
        }

        // The assignee list is iterated directly, so getAssignees must return a non-null list.
        List<IUser> workItemAssignees = workItem.getAssignees();
        for (IUser assignee : workItemAssignees) {
            if (userName.equals(assignee.getId())) {
                roles.add("assignee");
            }
        }
    }

}
