/*
 * Builds and updates the approve, disapprove and comment buttons for the currently selected work
 * items. getUiProxy creates the panels once and keeps the context. setDetails then stores the
 * details and selection and triggers refreshState, which shows one of two panels depending on
 * whether the model is in my-approvals mode. Each refresh recounts the selection through
 * ApprovalItems and sets labels, pushed styles and enabled state. It then applies two disabling
 * passes, one for temporary items and one for comment permission. Every button click forwards the
 * selected URIs to the callback and refreshes again.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApprovalsButtonsWidget implements HasUiProxy {

    private static final String APPROVE_BUTTON_STYLE = "cydevia-Approvals-approveButton";
    private static final String DISAPPROVE_BUTTON_STYLE = "cydevia-Approvals-disapproveButton";
    private static final String COMMENT_BUTTON_STYLE = "cydevia-Approvals-commentButton";
    private static final String COMMENT_BUTTON_BIG_STYLE = "cydevia-Approvals-commentButtonBig";

    /**
     * The pushed dependent style marks a button whose state every selected item already has. On IE
     * the ie-disabled variant is used instead when the button cannot act.
     */
    private static final String PUSHED_SUFFIX = "pushed";
    private static final String PUSHED_SUFFIX_IE_DISABLED = "pushed-ie-disabled";

    private static final String STATISTICS_APPROVED = "approvalsApproved";
    private static final String STATISTICS_DISAPPROVED = "approvalsDisapproved";

    private static final String COMMENT_ICON = "/cydevia/ria/images/actions/comment_big.png";

    /**
     * Snapshot of the selection, computed in its constructor from the outer details and
     * selectedUris, so a fresh one is built on every refresh. The all* flags start true and are
     * ANDed per item, so an empty selection leaves them true and both counts at zero. Example: one
     * approved item, one waiting read-only item and one unapproved writable item give toApprove 1,
     * toDisapprove 2, allAreApproved false and allReadOnly false.
     */
    private class ApprovalItems {

        int toApprove = 0;
        int toDisapprove = 0;
        boolean allAreApproved = true;
        boolean allAreDisapproved = true;
        boolean allReadOnly = true;
        /**
         * Starts false and turns true if any selected URI is temporary; once set it is never reset
         * within this snapshot.
         */
        boolean allDisabled;

        ApprovalItems() {
            for (String workItemUri : selectedUris) {
                ApprovalStatus currentApprovalOfCurrentUser = details.getCurrentApprovalOfCurrentUser(workItemUri);
                boolean isWorkItemReadOnly = !details.getPermissions(workItemUri).canApprove();
                if (JSWorkItem.isTemporary(workItemUri)) {
                    // Disable also approve/disapprove button for temp approvals.
                    allDisabled = true;
                }

                allReadOnly &= isWorkItemReadOnly;
                allAreApproved &= currentApprovalOfCurrentUser == ApprovalStatus.APPROVED;
                allAreDisapproved &= currentApprovalOfCurrentUser == ApprovalStatus.DISAPPROVED;

                // Only items the user may approve are counted, so the counts are the items the
                // action would actually change.
                if (!isWorkItemReadOnly) {
                    if (currentApprovalOfCurrentUser != ApprovalStatus.APPROVED) {
                        toApprove++;
                    }
                    if (currentApprovalOfCurrentUser != ApprovalStatus.DISAPPROVED) {
                        toDisapprove++;
                    }
                }
            }
        }
    }

    /**
     * Receives the approve, disapprove and comment requests. approvalsModel decides which mode is
     * shown and supplies group permissions.
     */
    private final ApprovalsPanelWidget.ApprovalsPanelWidgetCallback callback;
    private ApprovalsModel approvalsModel;
    private SharedPanel container;
    private transient SharedButton approveButton;

    private transient SharedButton disapproveButton;
    private transient SharedButton commentButton;
    private UiContext context;
    private ApprovalsDetails details;
    private Set<String> selectedUris;
    private SharedPanel approvePanel;
    private SharedPanel commentPanel;

    private SharedButton commentButtonBig;

    public ApprovalsButtonsWidget(ApprovalsPanelWidget.ApprovalsPanelWidgetCallback callback, ApprovalsModel approvalsModel) {
        this.callback = callback;
        this.approvalsModel = approvalsModel;
    }

    @NotNull
    @Override
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Built only on the first call. Later calls return the same container and keep the first
        // context, ignoring the one passed.
        if (container == null) {
            this.context = context;

            container = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-Approvals-buttonsPanel");
            container.verticalAlignment().middle();
            container.horizontalAlignment().center();
            
            container.add(approvePanel = createApprovePanel());
            container.add(commentPanel = createCommentPanel());
        }
        return container;
    }

    private SharedPanel createCommentPanel() {
        SharedPanel commentPanel = context.create().composite().horizontalPanel().horizontalAlignment().center();
        
        commentButtonBig = context.create().button().plain().setStylePrimaryName(COMMENT_BUTTON_BIG_STYLE);
        commentPanel.add(commentButtonBig);
        commentButtonBig.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent pEvent) {
                // Clicks are ignored while the button is disabled. After forwarding, refreshState
                // recomputes every button from the stored details and selection.
                if (commentButtonBig.isEnabled()) {
                    callback.comment(selectedUris);
                    refreshState();
                }
            }
        });
        commentButtonBig.setLabel(context.localization().getString("approvals.sidebar.buttons.comment"));
        commentButtonBig.setIcon(COMMENT_ICON);
        
        return commentPanel;
    }

    private SharedPanel createApprovePanel() {
        SharedPanel approvePanel = context.create().composite().horizontalPanel()
            .horizontalAlignment().center();
        approvePanel.horizontalAlignment().center();
        
        approveButton = context.create().button().plain().setStylePrimaryName(APPROVE_BUTTON_STYLE);
        approvePanel.add(approveButton);
        approveButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent pEvent) {
                if (approveButton.isEnabled()) {
                    callback.approve(selectedUris);
                    refreshState();
                }
            }
        });
        approveButton.addStyleName(STATISTICS_APPROVED);
        // In this row, approve and disapprove each take 28% of the width and the small comment
        // button takes 10%.
        approvePanel.setSize(approveButton, "28%");

        disapproveButton = context.create().button().plain().setStylePrimaryName(DISAPPROVE_BUTTON_STYLE);
        approvePanel.add(disapproveButton);
        disapproveButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent pEvent) {
                if (disapproveButton.isEnabled()) {
                    callback.disapprove(selectedUris);
                    refreshState();
                }
            }
        });
        disapproveButton.addStyleName(STATISTICS_DISAPPROVED);
        approvePanel.setSize(disapproveButton, "28%");

        commentButton = context.create().button().plain().setStylePrimaryName(COMMENT_BUTTON_STYLE);
        approvePanel.add(commentButton);
        commentButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent pEvent) {
                if (commentButton.isEnabled()) {
                    callback.comment(selectedUris);
                    refreshState();
                }
            }
        });
        commentButton.setIcon(COMMENT_ICON);
        approvePanel.setSize(commentButton, "10%");
        
        return approvePanel;
    }

    /**
     * Call this only after getUiProxy, because refreshState uses the panels and buttons created
     * there. The set is kept by reference and reused by every later click.
     */
    public void setDetails(ApprovalsDetails pDetails, Set<String> selectedWorkItemUris) {
        this.details = pDetails;
        this.selectedUris = selectedWorkItemUris;
        refreshState();
    }

    private void refreshState() {
        // Exactly one of the two panels is visible at a time, chosen by the same flag that picks
        // the refresh path below.
        approvePanel.setVisible(approvalsModel.isMyApprovals());
        commentPanel.setVisible(!approvalsModel.isMyApprovals());
        if (approvalsModel.isMyApprovals()) {
            refreshMyApprovalsState();
        } else {
            refreshAllApprovalsState();
        }
    }
    
    private void refreshAllApprovalsState() {
        ApprovalItems itemsAll = new ApprovalItems();
        // In all-approvals mode the big comment button is re-enabled on every refresh. Only the
        // two disabling passes in handleDisabledButtons can turn it off again.
        commentButtonBig.setEnabled(true);
        handleDisabledButtons(itemsAll);
    }

    private void refreshMyApprovalsState() {
        ApprovalItems items = new ApprovalItems();

        // IE gets its own styling path, which also folds allDisabled into the enabled state
        // directly.
        if (context.browserType().isIE()) {
            handleButtonsForIE(items);
        } else {
            handleButtons(items);
        }

        handleDisabledButtons(items);
    }

    /**
     * With several items selected, each label carries the count of items the action would still
     * change, and the button is enabled only when that count is positive. For example, five items
     * with two approved and one read-only give a count of 2 on approve. With one item, the label
     * reflects its current state and both buttons stay enabled unless it is read-only. Temporary
     * items are not checked here; handleDisabledButtons disables them afterwards.
     */
    private void handleButtons(@NotNull ApprovalItems pItems) {
        approveButton.setStyleDependentName(PUSHED_SUFFIX, pItems.allAreApproved);
        disapproveButton.setStyleDependentName(PUSHED_SUFFIX, pItems.allAreDisapproved);
        commentButton.setEnabled(true);

        // When the count is zero the label switches to the past-tense key and updateButtonLabel
        // drops the count line and centers the text.
        if (selectedUris.size() > 1) {
            updateButtonLabel(approveButton,
                pItems.toApprove > 0
                    ? context.localization().getString("approvals.sidebar.buttons.approve")
                    : context.localization().getString("approvals.sidebar.buttons.approved"),
                pItems.toApprove, true
            );

            updateButtonLabel(disapproveButton,
                pItems.toDisapprove > 0
                    ? context.localization().getString("approvals.sidebar.buttons.disapprove")
                    : context.localization().getString("approvals.sidebar.buttons.disapproved"),
                pItems.toDisapprove, true
            );

            approveButton.setEnabled(pItems.toApprove > 0);
            disapproveButton.setEnabled(pItems.toDisapprove > 0);
        } else {
            updateButtonLabel(approveButton,
                pItems.allAreApproved
                    ? context.localization().getString("approvals.sidebar.buttons.approved")
                    : context.localization().getString("approvals.sidebar.buttons.approve"),
                    -1, false
            );

            updateButtonLabel(disapproveButton,
                pItems.allAreDisapproved
                    ? context.localization().getString("approvals.sidebar.buttons.disapproved")
                    : context.localization().getString("approvals.sidebar.buttons.disapprove"),
                    -1, false
            );

            approveButton.setEnabled(!pItems.allReadOnly);
            disapproveButton.setEnabled(!pItems.allReadOnly);
        }
    }

    private void handleButtonsForIE(@NotNull ApprovalItems pItems) {
        // Both pushed variants are cleared first, so at most one of them is re-added below for
        // each button.
        approveButton.removeStyleDependentName(PUSHED_SUFFIX_IE_DISABLED);
        approveButton.removeStyleDependentName(PUSHED_SUFFIX);
        disapproveButton.removeStyleDependentName(PUSHED_SUFFIX_IE_DISABLED);
        disapproveButton.removeStyleDependentName(PUSHED_SUFFIX);
        commentButton.setEnabled(true);

        if (selectedUris.size() > 1) {
            updateButtonLabel(approveButton,
                pItems.toApprove > 0
                    ? context.localization().getString("approvals.sidebar.buttons.approve")
                    : context.localization().getString("approvals.sidebar.buttons.approved"),
                pItems.toApprove, true
            );

            updateButtonLabel(disapproveButton,
                pItems.toDisapprove > 0
                    ? context.localization().getString("approvals.sidebar.buttons.disapprove")
                    : context.localization().getString("approvals.sidebar.buttons.disapproved"),
                pItems.toDisapprove, true
            );

            approveButton.setEnabled(pItems.toApprove > 0 && !pItems.allDisabled);
            disapproveButton.setEnabled(pItems.toDisapprove > 0 && !pItems.allDisabled);
            // When every item is approved, toApprove is zero, so an all-approved multi-selection
            // gets the ie-disabled variant rather than plain pushed; disapprove works the same
            // way.
            approveButton.setStyleDependentName(pItems.toApprove > 0 ? PUSHED_SUFFIX : PUSHED_SUFFIX_IE_DISABLED, pItems.allAreApproved);
            disapproveButton.setStyleDependentName(pItems.toDisapprove > 0 ? PUSHED_SUFFIX : PUSHED_SUFFIX_IE_DISABLED, pItems.allAreDisapproved);
        } else {
            updateButtonLabel(approveButton,
                pItems.allAreApproved
                    ? context.localization().getString("approvals.sidebar.buttons.approved")
                    : context.localization().getString("approvals.sidebar.buttons.approve"),
                    -1, false
            );

            updateButtonLabel(disapproveButton,
                pItems.allAreDisapproved
                    ? context.localization().getString("approvals.sidebar.buttons.disapproved")
                    : context.localization().getString("approvals.sidebar.buttons.disapprove"),
                    -1, false
            );

            approveButton.setEnabled(!pItems.allReadOnly && !pItems.allDisabled);
            disapproveButton.setEnabled(!pItems.allReadOnly && !pItems.allDisabled);
            // For a single item the variant depends only on read-only state, while the pushed flag
            // still follows the item's current approval.
            approveButton.setStyleDependentName(!pItems.allReadOnly ? PUSHED_SUFFIX : PUSHED_SUFFIX_IE_DISABLED, pItems.allAreApproved);
            disapproveButton.setStyleDependentName(!pItems.allReadOnly ? PUSHED_SUFFIX : PUSHED_SUFFIX_IE_DISABLED, pItems.allAreDisapproved);
        }
    }

    /**
     * The selection pass runs before the permission pass. Both passes only disable buttons, so
     * together they override whatever the mode-specific pass enabled.
     */
    private void handleDisabledButtons(@NotNull ApprovalItems pItems) {
        handleDisabledButtonsBySelection(pItems);
        handleDisabledButtonsByPermission();
    }

    private void handleDisabledButtonsBySelection(@NotNull ApprovalItems pItems) {
        // Any temporary item in the selection disables all four buttons, including the comment
        // buttons of both panels.
        if (pItems.allDisabled) {
            if (commentButton != null) {
                commentButton.setEnabled(false);
            }

            if (commentButtonBig != null) {
                commentButtonBig.setEnabled(false);
            }

            if (approveButton != null) {
                approveButton.setEnabled(false);
            }

            if (disapproveButton != null) {
                disapproveButton.setEnabled(false);
            }
        }
    }

    private void handleDisabledButtonsByPermission() {
        // Comment permission is checked for the whole selection through the model's own details,
        // not the details passed to setDetails.
        if (!approvalsModel.getDetails().getGroupPermissions(selectedUris).canComment()) {
            if (commentButton != null) {
                commentButton.setEnabled(false);
            }
            if (commentButtonBig != null) {
                commentButtonBig.setEnabled(false);
            }
        }
    }

    /**
     * A positive count adds a localized items-count line under the main text. A zero or negative
     * count leaves a single line, and batch mode then adds the lineCenter style. That style is
     * removed first on each call so it does not linger from an earlier count.
     */
    private void updateButtonLabel(SharedButton button, String text, int selectedItemsCount, boolean isBatchMode) {
        String smallText = null;
        button.removeStyleDependentName("lineCenter");
        if (selectedItemsCount > 0) {
            smallText = context.localization().getString("approvals.sidebar.buttons.itemsCount",
                new String[] { String.valueOf(selectedItemsCount) });
        } else {
            if (isBatchMode) {
                button.addStyleDependentName("lineCenter");
            }
        }
        button.setHtml(getBigButtonHtml(text, smallText));
    }

    /**
     * Builds a centered table with one or two rows. A null main text becomes empty, and the small
     * row is added only when the small text is non-empty after trimming.
     */
    private static String getBigButtonHtml(String pTextBig, String pTextSmall) {
        String html = "";
        html += "<table border=\"0\" align=\"center\" cellspacing=\"0\" cellpadding=\"0\">";
        html += "<tr><td nowrap align=\"center\">" + (pTextBig != null
            ? pTextBig
            : "")
            + "</td>"
            + "</tr>";
        if (!StringUtils.isEmptyTrimmed(pTextSmall)) {
            html += "<tr><td class=\"smallLabel\" nowrap align=\"center\">" + pTextSmall + "</td>" + "</tr>";
        }
        html += "</table>";
        return html;
    }

}
