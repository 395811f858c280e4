/*
 * Adds default approvers to a work item when the workflow function runs. User IDs are collected in
 * order from the approvals.users list, from the members of each role in approvals.roles within the
 * project context, and from legacy project_approvals_ roles; the insertion-ordered set drops
 * duplicates. execute resolves each ID, skips unresolvable users, removes users who already have
 * an approval, and adds the rest.
 */
package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IApprovalStruct;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IFunction;
import com.cydevia.core.util.StringUtils;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class AddDefaultApprovals implements IFunction<IWorkItem> {

  /** Function parameter. List of resolvable users assigned as approvers. */
  private static final String APPROVALS_USERS_PARAM = "approvals.users";

  /** Function parameter. Role IDs where all users are added as approvers.*/
  private static final String APPROVALS_ROLES_PARAM = "approvals.roles";

  /** Fetches actual list of users which are intended to become approvers. */
  private Set<String> getApprovalsUsers(ITrackerService trackerService, IWorkItem wi, IArguments arguments) {
    // The project's context ID scopes both the configured and the legacy role lookups.
    IContextId ctxId = wi.getProject().getContextId();
    Set<String> approvalsUserList = new LinkedHashSet<>();
    fillApprovalsUsersFromUsers(arguments, approvalsUserList);
    fillApprovalsUsersFromRoles(trackerService, arguments, ctxId, approvalsUserList);
    fillApprovalsUsersFromRolesOld(trackerService, ctxId, wi.getType().getId(), approvalsUserList);
    
    return approvalsUserList;
  }
  
  private void fillApprovalsUsersFromUsers(IArguments arguments, Set<String> approvalsUsers) {
    // The list is comma-separated, trimmed, and empty pieces are dropped: " u1, ,u2" yields u1 and
    // u2, and a missing argument yields nothing.
    approvalsUsers.addAll(Arrays.asList(StringUtils.splitNoEmptyTrimmed(arguments.getAsString(APPROVALS_USERS_PARAM, ""), ",")));
  }
  
  private void fillApprovalsUsersFromRoles(ITrackerService trackerService, IArguments arguments, IContextId ctxId, Set<String> approvalsUsers) {
    ISecurityService ss = trackerService.getDataService().getSecurityService();
    // Role IDs are split the same way, and the members of every role are added.
    for (String role : StringUtils.splitNoEmptyTrimmed(arguments.getAsString(APPROVALS_ROLES_PARAM, ""), ",")) {
      approvalsUsers.addAll(ss.getUsersForContextRole(role, ctxId));
    }
  }
  
  /**
   * Adds all users of the legacy context roles starting with
   * {@code project_approvals_} and ending with {@code all} or with the
   * work item type id.
   * 
   * @param wiTypeId
   *          is a work item type id
   */
  private void fillApprovalsUsersFromRolesOld(ITrackerService trackerService, IContextId ctxId,
      String wiTypeId, Set<String> approvalsUsers) {
    ISecurityService ss = trackerService.getDataService().getSecurityService();
    Collection<String> roles = ss.getContextRoles(ctxId);
    for (String role : roles) {
      if (role.startsWith("project_approvals_")) {
        // For work item type "defect", the roles "project_approvals_all" and
        // "project_approvals_defect" match, but "project_approvals_task" does not.
        if (role.endsWith("all") || role.endsWith(wiTypeId)) {
          approvalsUsers.addAll(ss.getUsersForContextRole(role, ctxId));
        }
      }
    }
  }

  @Override
  public void execute(@NotNull ICallContext<IWorkItem> context, @NotNull IArguments arguments) {
    ITrackerService trackerService = context.getTrackerService();
    IWorkItem wi = context.getTarget();
    Set<IUser> usersToAdd = new LinkedHashSet<>();
    for (String assignApproval : getApprovalsUsers(trackerService, wi, arguments)) {
      IUser user = trackerService.getProjectsService().getUser(assignApproval);
      // Unresolvable IDs are skipped silently, so a stale user or role member does not stop the
      // function.
      if (!user.isUnresolvable()) {
        usersToAdd.add(user);
      }
    }

    // When nothing resolved, the existing approvals are not read at all.
    if (!usersToAdd.isEmpty()) {
      // Users already on the approvals are removed first, so addAprovee is called only for new
      // approvers.
      for (IApprovalStruct app : wi.getApprovals()) {
        usersToAdd.remove(app.getUser());
      }
      for (IUser user : usersToAdd) {
        wi.addAprovee(user);
      }
    }
  }

}
