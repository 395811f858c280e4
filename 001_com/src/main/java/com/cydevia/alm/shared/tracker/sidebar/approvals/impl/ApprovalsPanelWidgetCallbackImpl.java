/*
 * Adapts the approvals panel widget's callback interface to ApprovalsPanel by forwarding each
 * event, with its arguments unchanged, to the matching do-prefixed method. The class has no state
 * other than the target panel and no logic of its own, so any behaviour change belongs in
 * ApprovalsPanel.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import java.util.Set;

public final class ApprovalsPanelWidgetCallbackImpl implements ApprovalsPanelWidget.ApprovalsPanelWidgetCallback {
    private final ApprovalsPanel approvalsPanel;

    /**
     * Package-private, so only code in this package can create the adapter.
     */
    ApprovalsPanelWidgetCallbackImpl(ApprovalsPanel approvalsPanel) {
        this.approvalsPanel = approvalsPanel;
    }

    @Override
    public void approve(Set<String> uris) {
        approvalsPanel.doApprove(uris);
    }

    @Override
    public void disapprove(Set<String> uris) {
        approvalsPanel.doDisapprove(uris);
    }

    @Override
    public void comment(Set<String> uris) {
        approvalsPanel.doComment(uris);
    }

    @Override
    public void reset(ApprovalStatus targetStatus) {
        approvalsPanel.doResetApprovals(targetStatus);
    }

    @Override
    public void save() {
        approvalsPanel.doSave();
    }

    @Override
    public void close() {
        approvalsPanel.doClose();
    }

    @Override
    public void refresh() {
        approvalsPanel.doRefresh();
    }

    @Override
    public void revert() {
        approvalsPanel.doRevert();
    }

    @Override
    public void modeSwitched(boolean leftSelected) {
        approvalsPanel.doSwitchMode(leftSelected);
    }

    @Override
    public void openFilteredView(ApprovalStatus status, boolean displayPswp) {
        approvalsPanel.doOpenFilteredView(status, displayPswp);
    }
}
