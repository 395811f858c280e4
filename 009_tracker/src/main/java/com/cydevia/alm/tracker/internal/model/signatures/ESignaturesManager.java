/*
 * Decides whether a workflow action needs an electronic signature and records a "secure" comment
 * on a work item once it is signed. The shared instance is created lazily on the first getInstance
 * call from the comma-separated "secure.actions" system property. Later changes to that property
 * do not reach it. The public constructor lets callers supply their own action list instead.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.security.ISecurityService;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ESignaturesManager {

    private static ESignaturesManager instance = null;

    @NotNull
    private List<String> secureWorkItemActions;

    @NotNull
    public static synchronized ESignaturesManager getInstance() {
        // Synchronized lazy creation, so concurrent first calls build only one instance.
        if (instance == null) {
            instance = new ESignaturesManager(parseSecureWorkItemActions());
        }
        return instance;
    }

    @NotNull
    private static ArrayList<String> parseSecureWorkItemActions() {
        // Example: " approve, ,close " splits into three parts, trims them, drops the blank one
        // and gives ["approve", "close"]; an unset or blank property gives an empty list.
        String actionsProperty = System.getProperty("secure.actions");
        if (actionsProperty == null || actionsProperty.trim().length() == 0) {
            return new ArrayList<>();
        }
        ArrayList<String> result = new ArrayList<>();
        for (String part : actionsProperty.split(",")) {
            if (part != null && part.trim().length() > 0) {
                result.add(part.trim());
            }
        }
        return result;
    }

    public ESignaturesManager(@NotNull List<String> secureWorkItemActions) {
        this.secureWorkItemActions = secureWorkItemActions;
    }

    public boolean isSignatureRequired(@NotNull IWorkflowAction action) {
        // For work item actions, a native action id listed in secure.actions forces a signature;
        // otherwise the action's own flag decides. Other actions use isAddingSignature instead.
        if (isWorkItemAction(action)) {
            if (secureWorkItemActions.contains(action.getNativeActionId())) {
                return true;
            }
            return action.isSignatureRequired();
        } else {
            return action.isAddingSignature();
        }
    }

    private boolean isWorkItemAction(@NotNull IWorkflowAction action) {
        // An action counts as a work item action when its target status comes from the enumeration
        // with id "status".
        return action.getTargetStatus().getEnumId().equals("status");
    }

    public void markSigned(@NotNull IWorkItem workItem) {
        ISecurityService securityService = workItem.getDataSvc().getSecurityService();
        String userLabel = workItem.getTrackerService().getTrackerUser(securityService.getCurrentUser()).getLabel();
        // The title template comes from the "secure.approvals.comment" property, or the localized
        // "dialog.secure.comment" when it is unset. Every "$user" in it is replaced by the current
        // user's label.
        String secureApprovalsComment = System.getProperty("secure.approvals.comment", Localization.getString("dialog.secure.comment"));
        secureApprovalsComment = secureApprovalsComment.replace("$user", userLabel);
        // The comment has an empty plain-text body, carries the text in its title, is tagged
        // "secure" and is saved at once.
        IComment comment = workItem.createComment(Text.plain(""));
        comment.setValue("title", secureApprovalsComment);
        comment.getTags().addOption("secure");
        comment.save();
    }

}
