/*
 * Wraps one configured workflow action for a given item as an IWorkflowAction. The constructor
 * copies the numeric id and the IAction, and resolves the target status id to the item's "status"
 * enumeration option. The feature and role getters turn the action's sets into arrays.
 * hasCurrentUserRequiredRoles checks the current user's roles in a context through the platform
 * security service.
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.workflow.config.IAction;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class WorkflowActionImpl implements IWorkflowAction {

    private final int actionId;

    @NotNull
    private final IAction action;

    private final IStatusOpt status;


    public WorkflowActionImpl(@NotNull IWorkflowObject item, @NotNull WorkflowAction workflowAction) {
        actionId = workflowAction.getActionId();
        action = workflowAction.getAction();
        String statusId = workflowAction.getTargetStatusId();
        // The option is resolved once and kept in a final field, so getTargetStatus returns the
        // option found at construction time.
        status = (IStatusOpt) item.getEnumerationOptionForField("status", statusId);
    }

    @Override
    @NotNull
    public String getNativeActionId() {
        return action.getId();
    }

    @Override
    public int getActionId() {
        return actionId;
    }

    @Override
    @NotNull
    public String getActionName() {
        return action.getName();
    }

    @Override
    @NotNull
    public String[] getRequiredFeatures() {
        Set<String> set = action.getRequired();
        return set.toArray(new String[set.size()]);
    }

    @Override
    @NotNull
    public String[] getSuggestedFeatures() {
        // This is always empty, whatever the action configures.
        return new String[0];
    }

    @Override
    @NotNull
    public String[] getCleanedFeatures() {
        Set<String> set = action.getCleared();
        return set.toArray(new String[set.size()]);
    }

    @Override
    @NotNull
    public String[] getRequiredRoles() {
        Set<String> set = action.getRoles();
        return set.toArray(new String[set.size()]);
    }

    @Override
    public boolean hasCurrentUserRequiredRoles(@NotNull IContextId contextId) {
        String[] roles = getRequiredRoles();
        // An action that lists no roles is open to every user, and the security service is not
        // consulted.
        if (roles.length == 0) {
            return true;
        }
        ISecurityService ss = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
        Collection rolesForUser = ss.getRolesForUser(ss.getCurrentUser(), contextId);
        HashSet<String> intersection = new HashSet<String>(Arrays.asList(roles));
        // The item-relative roles are dropped before comparing. An action that lists only these
        // roles therefore passes here for any user.
        intersection.remove("workitem.assignee");
        intersection.remove("workitem.author");
        if (intersection.isEmpty()) {
            return true;
        }
        // At least one remaining role must be held. Example: roles {workitem.author, admin} with
        // user roles {admin} leave {admin}, so the result is true; with user roles {guest} the set
        // is empty and the result is false.
        intersection.retainAll(rolesForUser);
        return !intersection.isEmpty();
    }

    @NotNull
    @Override
    public IEnumOption getTargetStatus() {
        return status;
    }

    @Override
    public boolean isSignatureRequired() {
        return action.getSignaturesConfiguration().areSignaturesEnabled();
    }

    @Override
    public boolean isAddingSignature() {
        return action.getSignaturesConfiguration().getAutoSignatureConfiguration().isEnabled();
    }
}
