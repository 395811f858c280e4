/*
 * Builds the sidebar decoration for one work item's approvals, or returns null when none can be
 * shown yet. getDecoration skips the item while the model has no details or the URI is temporary.
 * If the item's data is not cached yet, it starts a load and returns null, then fires a
 * decoration-changed event for that URI once the load reports it. With data present, the model's
 * isMyApprovals flag picks a layout: the current user's approve, disapprove and comment buttons,
 * or approved, disapproved and waiting counts plus the same comment button. Each click handler
 * passes a one-element URI set to the panel callback, and the context field is refreshed in
 * createDecoration before any add method reads it.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.decorators.BaseAction;
import com.cydevia.alm.shared.tracker.decorators.BaseDecoration;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class ApprovalsDecorationFactory {

    public static final String ACTION_ID_DISAPPROVE = "approvals-disapprove";
    public static final String ACTION_ID_APPROVE = "approvals-approve";
    public static final String ACTION_ID_COMMENT = "approvals-comment";
    public static final String STYLE_ACTION = "cydevia-Approvals-action";
    /**
     * These tokens are joined with spaces into CSS class lists, e.g. an unapproved but permitted
     * approve button gets "cydevia-Approvals-action off approve".
     */
    public static final String ON = "on";
    public static final String OFF = "off";
    public static final String APPROVE = "approve";
    public static final String DISAPPROVE = "disapprove";

    private static final String COMMENT = "comment";
    private static final String DISABLED = "disabled";
    /**
     * Shared by all three count actions whenever their count is 0, so zero counts look the same
     * whatever the status.
     */
    private static final String STYLE_ZERO_COUNT = "cydevia-Approvals-actionZeroCount";

    private ApprovalsModel approvalsModel;
    private ApprovalsPanelWidget.ApprovalsPanelWidgetCallback panelCallback;
    /**
     * Null until the first createDecoration call, which reassigns it on every build; the add
     * methods dereference it, so they must only run from there.
     */
    private UiContext context;

    public ApprovalsDecorationFactory(ApprovalsModel approvalsModel, ApprovalsPanelWidget.ApprovalsPanelWidgetCallback panelCallback) {
        this.approvalsModel = approvalsModel;
        this.panelCallback = panelCallback;
    }

    /**
     * Null means either nothing to draw or not loaded yet; in the second case the caller can ask
     * again after the decoration-changed event for this URI.
     */
    public @Nullable Decoration getDecoration(final String uri) {
        if (!isInitialized() || !canBeDecorated(uri)) {
            return null;
        }

        // A null result is treated as not loaded yet rather than as having no approvals.
        ApprovalsData approvalsData = approvalsModel.getDetails().getData(uri, false);
        if (approvalsData == null) {
            decorateAfterLoading(uri);
            return null;
        }

        return createDecoration(uri, approvalsData);
    }

    private boolean isInitialized() {
        // Until the model has details, no decoration is built and no load is started.
        if (approvalsModel.getDetails() == null) {
            return false;
        }
        return true;
    }

    private boolean canBeDecorated(String uri) {
        // Temporary work items never get a decoration and never trigger a load.
        return !JSWorkItem.isTemporary(uri);
    }

    private void decorateAfterLoading(final String uri) {
        approvalsModel.getDataLoader().load(uri, false, true, new ICallback<Set<String>>() {
            @Override
            public void callback(Set<String> loadedUris) {
                // If the loaded set is null or lacks this URI, no event fires, so this item is not
                // redrawn by this call.
                if (loadedUris != null && loadedUris.contains(uri)) {
                    approvalsModel.fireDecorationChanged(Collections.singleton(uri));
                }
            }
        });
    }

    private Decoration createDecoration(String uri, ApprovalsData data) {
        context = approvalsModel.getUiContext();
        return approvalsModel.isMyApprovals()
                ? createMyApprovalsDecoration(uri, data)
                : createAllApprovalsDecoration(uri, data);
    }

    private Decoration createMyApprovalsDecoration(final String uri, ApprovalsData data) {
        BaseDecoration decoration = new BaseDecoration();

        // The user's own current status drives the decoration colour and the on/off state of the
        // two buttons below.
        ApprovalStatus approvalStatus = approvalsModel.getDetails().getCurrentApprovalOfCurrentUser(uri);
        decoration.setColor(approvalStatus.getColor());

        addApproveAction(decoration, uri, approvalStatus, data);
        addDisapproveAction(decoration, uri, approvalStatus, data);
        addCommentAction(decoration, uri, data);

        return decoration;
    }

    private void addApproveAction(BaseDecoration decoration, final String uri, ApprovalStatus currentStatus, ApprovalsData data) {
        // Both approve and disapprove are gated by canApprove; there is no separate disapprove
        // permission.
        boolean canApprove = data.getPermissions().canApprove();

        BaseAction approveAction = decoration
                .addAction()
                .setId(ACTION_ID_APPROVE)
                .setDisabled(!canApprove);

        // When approved, the button shows "on" and its tooltip offers removal. The "disabled"
        // token is added only in the off state, so an approved item without permission gets
        // "cydevia-Approvals-action on approve".
        if (currentStatus == ApprovalStatus.APPROVED) {
            approveAction.setTooltip(context.localization().getString("approvals.sidebar.action.approveRemove.tooltip"));
            approveAction.setClassName(STYLE_ACTION + " " + ON + " " + APPROVE);
        } else {
            approveAction.setTooltip(context.localization().getString("approvals.sidebar.action.approve.tooltip"));
            approveAction.setClassName(!canApprove
                    ? STYLE_ACTION + " " + OFF + " " + DISABLED + " " + APPROVE
                    : STYLE_ACTION + " " + OFF + " " + APPROVE);
        }

        // Without permission no handler is attached, so clicking the disabled action does nothing
        // on this side.
        if (canApprove) {
            approveAction.setClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    panelCallback.approve(Collections.singleton(uri));
                }
            });
        }
    }

    private void addDisapproveAction(BaseDecoration decoration, final String uri, ApprovalStatus currentStatus, ApprovalsData data) {
        boolean canApprove = data.getPermissions().canApprove();

        BaseAction disapproveAction = decoration
                .addAction()
                .setId(ACTION_ID_DISAPPROVE)
                .setDisabled(!canApprove);

        // Mirrors the approve button: "on" with a remove tooltip when disapproved, otherwise
        // "off", plus "disabled" when the user cannot approve.
        boolean disapproved = currentStatus == ApprovalStatus.DISAPPROVED;

        if (disapproved) {
            disapproveAction.setTooltip(context.localization().getString("approvals.sidebar.action.disapproveRemove.tooltip"));
            disapproveAction.setClassName(STYLE_ACTION + " " + ON + " " + DISAPPROVE);
        } else {
            disapproveAction.setTooltip(context.localization().getString("approvals.sidebar.action.disapprove.tooltip"));
            disapproveAction.setClassName(!canApprove
                    ? STYLE_ACTION + " " + OFF + " " + DISABLED + " " + DISAPPROVE
                    : STYLE_ACTION + " " + OFF + " " + DISAPPROVE);
        }

        // The click forwards only this one URI; the panel callback decides what disapproving means
        // for the current status.
        if (canApprove) {
            disapproveAction.setClickHandler(new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    panelCallback.disapprove(Collections.singleton(uri));
                }
            });

        }
        disapproveAction.setAutoSelect();
    }

    private void addCommentAction(BaseDecoration decoration, final String uri, ApprovalsData data) {
        // This button is built the same way for both layouts, so both show the same comment
        // permission and unresolved-comment state.
        boolean canComment = data.getPermissions().canComment();

        BaseAction commentAction = decoration
                .addAction()
                .setId(ACTION_ID_COMMENT)
                .setDisabled(!canComment);

        commentAction.setTooltip(context.localization().getString("approvals.sidebar.action.comment.tooltip"));
        // Unresolved comments switch the button to "on" regardless of permission, so the class
        // then never contains "disabled" even when the action itself is disabled.
        if (approvalsModel.getDetails().hasUnresolvedComments(uri)) {
            commentAction.setClassName(STYLE_ACTION + " " + ON + " " + COMMENT);
        } else {
            commentAction.setClassName(canComment
                    ? STYLE_ACTION + " " + OFF + " " + COMMENT
                    : STYLE_ACTION + " " + OFF + " " + DISABLED + " " + COMMENT);
        }

        if (canComment) {
            commentAction.setClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    panelCallback.comment(Collections.singleton(uri));
                }
            });
        }

        commentAction.setAutoSelect();

    }

    private Decoration createAllApprovalsDecoration(String uri, ApprovalsData data) {
        BaseDecoration decoration = new BaseDecoration();

        // Counts of approvals per status for the item, used for the colour and the three count
        // labels.
        ApprovalsStatistics itemStatistics = approvalsModel.getDetails().getCurrentStatistics(uri);

        // The colour comes from the aggregated status of all approvers, not from any single user's
        // vote.
        decoration.setColor(itemStatistics.getAggregatedStatus().getColor());

        addApprovalsCountAction(decoration, itemStatistics);
        addDisapprovalsCountAction(decoration, itemStatistics);
        addWaitingCountAction(decoration, itemStatistics);
        addCommentAction(decoration, uri, data);

        return decoration;
    }

    private void addApprovalsCountAction(BaseDecoration decoration, ApprovalsStatistics itemStatistics) {
        // Example: 3 approvals give label "3" and the approved-count class; 0 gives label "0" and
        // the zero-count class.
        int approvalsCount = itemStatistics.getCount(ApprovalStatus.APPROVED);

        BaseAction approvalsAction = decoration.addAction().setId("approvalsCount");
        approvalsAction.setLabel(String.valueOf(approvalsCount));
        approvalsAction.setClassName(approvalsCount > 0
                ? "cydevia-Approvals-actionApprovedCount"
                : STYLE_ZERO_COUNT);
        // The count is passed as the single parameter of the localized tooltip, so the tooltip
        // repeats the label's number.
        approvalsAction.setTooltip(context
                .localization()
                .getString("approvals.sidebar.action.approvals.tooltip", new String[] { String.valueOf(approvalsCount) }));
    }

    private void addDisapprovalsCountAction(BaseDecoration decoration, ApprovalsStatistics itemStatistics) {
        // Same pattern as the approved count, only for DISAPPROVED entries and the
        // disapproved-count class.
        int disapprovalsCount = itemStatistics.getCount(ApprovalStatus.DISAPPROVED);

        BaseAction disapprovalsAction = decoration.addAction().setId("disapprovalsCount");
        disapprovalsAction.setLabel(String.valueOf(disapprovalsCount));
        disapprovalsAction.setClassName(disapprovalsCount > 0
                ? "cydevia-Approvals-actionDisapprovedCount"
                : STYLE_ZERO_COUNT);
        disapprovalsAction.setTooltip(context
                .localization()
                .getString("approvals.sidebar.action.disapprovals.tooltip", new String[] { String.valueOf(disapprovalsCount) }));
    }

    private void addWaitingCountAction(BaseDecoration decoration, ApprovalsStatistics itemStatistics) {
        // Counts approvers still in WAITING; 0 falls back to the shared zero-count style like the
        // other counts.
        int waitingCount = itemStatistics.getCount(ApprovalStatus.WAITING);

        BaseAction waitingAction = decoration.addAction().setId("waitingCount");
        waitingAction.setLabel(String.valueOf(waitingCount));
        waitingAction.setClassName(waitingCount > 0
                ? "cydevia-Approvals-actionWaitingCount"
                : STYLE_ZERO_COUNT);
        waitingAction.setTooltip(context
                .localization()
                .getString("approvals.sidebar.action.waiting.tooltip", new String[] { String.valueOf(waitingCount) }));
    }

}
