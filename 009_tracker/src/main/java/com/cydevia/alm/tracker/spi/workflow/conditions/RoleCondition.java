/*
 * Passes when the current user matches one of the roles in the "roles" argument. For work item
 * targets, the pseudo-roles workitem.assignee and workitem.author are checked first against the
 * item's assignees and author. After that come the user's real roles in the target's context. The
 * first match returns null. Otherwise the localized message names the user and the roles argument
 * as configured. When there is no current user, a separate message is returned.
 */
package com.cydevia.alm.tracker.spi.workflow.conditions;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class RoleCondition extends AbstractWorkflowCondition<IWorkflowObject> {

  @NotNull
  public static final String ROLES_PARAM = "roles";

  @NotNull
  public static final String ROLE_AUTHOR = "workitem.author";

  @NotNull
  public static final String ROLE_ASSIGNEE = "workitem.assignee";

  @NotNull
  public static final String NAME = "RoleCondition";

  @Override
  @Nullable
  public String passesConditionWithFailureMessage(@NotNull final ICallContext<IWorkflowObject> context, @NotNull final IArguments arguments) {
    final Set<String> roles = arguments.getAsSet(ROLES_PARAM);
    final ISecurityService securityService = context.getTrackerService().getDataService().getSecurityService();

    final String currentUser = securityService.getCurrentUser();
    // Without a current user no role can be checked, so this fails before anything else.
    if (currentUser == null) {
      return Localization.getString("workflow.condition.roleCondition.failedNull");
    }

    final IWorkflowObject wi = context.getTarget();
    // Targets other than work items skip the pseudo-roles; only context roles can let them pass.
    if (wi instanceof IWorkItem) {
      if (roles.contains(ROLE_ASSIGNEE)) {
        List<IUser> assignees = ((IWorkItem) wi).getAssignees();
        for (IUser assignee : assignees) {
          // Matching is by user ID string.
          if (currentUser.equals(assignee.getId())) {
            return null;
          }
        }
      }

      if (roles.contains(ROLE_AUTHOR)) {
        final IUser author = ((IWorkItem) wi).getAuthor();
        // An item may have no author, so null is checked before comparing IDs.
        if (author != null && currentUser.equals(author.getId())) {
          return null;
        }
      }
    }

    // Roles are looked up in the target's own context. For example, roles "project_admin,
    // workitem.author" passes for a user holding project_admin there even if they are not the
    // author.
    final Collection<String> ownedRoles = securityService.getRolesForUser(currentUser, wi.getContextId());
    for (String role : ownedRoles) {
      if (roles.contains(role)) {
        return null;
      }
    }

    final IUser user = context.getTrackerService().getTrackerUser(currentUser);
    // The raw argument string is used, so the message lists the roles exactly as they were
    // configured.
    return Localization.getString("workflow.condition.roleCondition.failed", new String[]{getUserLabel(user), arguments.getAsString(ROLES_PARAM)});
  }
}
