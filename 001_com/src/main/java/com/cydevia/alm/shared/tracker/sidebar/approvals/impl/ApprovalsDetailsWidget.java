/*
 * Builds and refreshes a three-row grid that lists the approved, disapproved and waiting users for
 * the current selection, with a reset button on the first two rows. getUiProxy builds the panel
 * once and keeps the UiContext from that first call. setDetails stores the details and selected
 * URIs, then refreshDetails hides the panel for an empty selection, shows per-status counts for
 * several URIs, or shows up to three names plus a "more" button for one URI. Clicking "more" runs
 * expand, which writes the full name list. Each reset button is enabled from the approvals found
 * and the group's reset permission, and forwards clicks to the panel callback.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApprovalsDetailsWidget implements HasUiProxy {
    

    /**
     * Grey used for name lists in single selection; multi-selection overwrites it with the status
     * colour.
     */
    private static final String NAMES_COLOR = "#888888"; //$NON-NLS-1$

    private static final String STATISTICS_APPROVED_STYLE = "approvalsApproved";
    
    private static final String STATISTICS_DISAPPROVED_STYLE = "approvalsDisapproved";   
    
    private static final String STATISTICS_WAITING_STYLE = "approvalsWaiting";
    
    private static final String APPROVAL_DETAILS_STYLE = "cydevia-Approvals-detailsPanel";
    
    private static final String APPROVAL_DETAILS_LABEL_STYLE = "cydevia-Approvals-detailsLabel";
    
    private static final String APPROVAL_DETAILS_NAMES_STYLE = "cydevia-Approvals-detailsNames";
    
    private static final String APPROVAL_DETAILS_NAMES_EMPTY_STYLE = "cydevia-Approvals-detailsNames-empty";
    
    private static final String APPROVAL_DETAILS_NAMES_COUNT_STYLE = "cydevia-Approvals-detailsNames-count"; 
    
    private static final String MORE_BUTTON_STYLE = "cydevia-Approvals-detailsMoreButton"; 

    /**
     * Number of names shown before the "more" button appears; with 5 names, 3 are shown and the
     * button reports the other 2.
     */
    private static final int MAX_USERS = 3;
    
    private ApprovalsModel approvalsModel;
    
    private SharedWidget<?> container;
    
    private UiContext context;
    
    /**
     * Details from the last setDetails call, read by expand and the refresh methods.
     */
    private ApprovalsDetails details;
    
    /**
     * URIs of the current selection; null or empty hides the whole widget on refresh.
     */
    private Set<String> selectedUris;
    
    /**
     * Names-or-count label in column 1 for each status, rewritten on every refresh and by expand.
     */
    private Map<ApprovalStatus, SharedLabel> labels;
    
    /**
     * Keeps a status caption together with its single and multi wording, so switchLabels can swap
     * the text without rebuilding the label.
     */
    private class StatusLabel {
        
        SharedLabel label;
        
        String labelText;
        String multiLabelText;
    }
    
    private Map<ApprovalStatus, StatusLabel> statusLabels = new HashMap<ApprovalStatus, StatusLabel>();
    
    /**
     * "More" buttons keyed by status, hidden except when a single selection has more than
     * MAX_USERS names.
     */
    private Map<ApprovalStatus, SharedButton> moreButtons;
    
    private ApprovalsPanelWidget.ApprovalsPanelWidgetCallback callback;
    
    /**
     * Holds entries only for APPROVED and DISAPPROVED, because addRow creates no reset button for
     * WAITING.
     */
    private Map<ApprovalStatus, SharedButton> resetButtons = new HashMap<ApprovalStatus, SharedButton>();
    
    public ApprovalsDetailsWidget(ApprovalsPanelWidget.ApprovalsPanelWidgetCallback callback, ApprovalsModel approvalsModel) {
        this.callback = callback;
        this.approvalsModel = approvalsModel;
    }

    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The panel is built on the first call only; later calls return the cached widget and
        // ignore the context they pass.
        if (container == null) {
            this.context = context;
            container = createApprovalDetailsPanel();
        }
        return container;
    }
    
    private SharedWidget<?> createApprovalDetailsPanel() {        
        // These maps are created before the addRow calls that fill them.
        labels = new HashMap<ApprovalStatus, SharedLabel>();
        moreButtons = new HashMap<ApprovalStatus, SharedButton>();
        SharedSimplePanel parentPanel = context.create().composite().simplePanel();
        parentPanel.setStylePrimaryName("cydevia-Approvals-detailsParentPanel");
        
        // One row per status; columns are caption, names and reset button.
        SharedGrid approvalDetailsGrid = context.create().composite().grid().resize(3, 3);
        approvalDetailsGrid.setStylePrimaryName(APPROVAL_DETAILS_STYLE);
       
        addRow(approvalDetailsGrid, 0, ApprovalStatus.APPROVED, STATISTICS_APPROVED_STYLE);
        addRow(approvalDetailsGrid, 1, ApprovalStatus.DISAPPROVED, STATISTICS_DISAPPROVED_STYLE);
        addRow(approvalDetailsGrid, 2, ApprovalStatus.WAITING, STATISTICS_WAITING_STYLE);

        parentPanel.setContent(approvalDetailsGrid);
        
        SharedSimplePanel containerPanel = context.create().composite().simplePanel();
        containerPanel.setStylePrimaryName("cydevia-Approvals-detailsContainerPanel");
        containerPanel.setContent(parentPanel);
        return containerPanel;
        
    }
    
    private void addRow(SharedGrid approvalDetailsGrid, int row, final ApprovalStatus status, String styleName) {
        SharedGridCell statusCell = approvalDetailsGrid.getCell(row, 0);
        statusCell.setStylePrimaryName("cydevia-approvals-detailsLabelCell");
        statusCell.setVerticalAlignment().top();
        StatusLabel statusLabel = new StatusLabel();
        statusLabel.labelText = status.getLabel(context) + ":";
        statusLabel.multiLabelText = status.getLabelMulti(context) + ":";
        final SharedLabel label;
        // The first caption depends on the mode at build time; switchLabels replaces it on each
        // non-empty refresh.
        if (approvalsModel.isMyApprovals()) {
            label = context.create().simple().label(statusLabel.multiLabelText);
            label.setStylePrimaryName(APPROVAL_DETAILS_LABEL_STYLE);
        } else {
            label = context.create().simple().label(statusLabel.labelText);
            label.setStylePrimaryName(APPROVAL_DETAILS_LABEL_STYLE);
        }
        label.addStyleName(styleName);
        statusCell.setWidget(label);
        statusLabel.label = label;
        statusLabels.put(status, statusLabel);
        
        SharedGridCell namesCell = approvalDetailsGrid.getCell(row, 1);
       
        namesCell.setStylePrimaryName("cydevia-approvals-detailsNamesCell");
        
        SharedCompositePanel panel = context.create().composite().flowPanel();
        
        // Starts empty; the refresh methods and expand fill it.
        SharedLabel namesLabel = context.create().simple().labelInline(""); //$NON-NLS-1$ 
        labels.put(status, namesLabel);
        namesLabel.addStyleName(APPROVAL_DETAILS_NAMES_STYLE);
        panel.add(namesLabel);
        // Debug id uses the row index, so rows are "status-0" to "status-2" in approved,
        // disapproved, waiting order.
        panel.ensureDebugId("status-" + row); //$NON-NLS-1$

        SharedButton moreButton = context.create().button().inline();
        moreButtons.put(status, moreButton);
       
        // Hidden until a single selection has too many names to list.
        moreButton.setVisible(false);
        moreButton.setStylePrimaryName(MORE_BUTTON_STYLE).addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                expand(status);
            }
        });
        
        panel.add(moreButton);
        
        namesCell.setWidget(panel);
        
        // The waiting row gets no reset cell, so resetButtons never contains WAITING.
        if (!status.equals(ApprovalStatus.WAITING)) {
           
            SharedGridCell resetCell = approvalDetailsGrid.getCell(row, 2);
            resetCell.setStylePrimaryName("cydevia-approvals-detailsResetCell"); 
            
            final SharedButton resetButton = context.create().button().plain();
            resetButton.setIcon("/cydevia/ria/images/actions/reset.png");
            resetButton.addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    // The check means a click on a button disabled by switchResetEnabled does not
                    // reach the callback.
                    if (resetButton.isEnabled()) {
                        callback.reset(status);
                    }
                }
            });
            resetButtons.put(status, resetButton);
            resetCell.setWidget(resetButton);
            // Re-applies the current mode to every reset button added so far, so each new button
            // starts with the right visibility.
            switchMode();
        }
    }
    
    /**
     * Joins every user name for the status with ", ", so ["A","B","C","D"] becomes "A, B, C, D".
     * It replaces the truncated text and hides the button, using the details and URIs from the
     * last setDetails call.
     */
    protected void expand(ApprovalStatus status) {
        List<String> userNames = details.getUserNames(selectedUris, status);
        String namesString = "";
        for (int i = 0; i < userNames.size(); i++) {
            namesString += userNames.get(i);
            if (i < userNames.size() - 1) {
                namesString += ", ";
            }
        }

        moreButtons.get(status).setVisible(false);
        labels.get(status).setLabel(namesString);
    }
    
    /**
     * getUiProxy must already have run, since refreshDetails sets the visibility of the container
     * it builds.
     */
    public void setDetails(ApprovalsDetails details, Set<String> selectedUris) {
        this.details = details;
        this.selectedUris = selectedUris;
        refreshDetails();
    }
    
    private void refreshDetails() {
        boolean empty = selectedUris == null || selectedUris.isEmpty();
        container.setVisible(!empty);
        if (!empty) {
            // More than one URI switches to counts; exactly one URI lists names for each status.
            if (selectedUris.size() > 1) {
                updateDetailsForMultiSelection();
                switchLabels(true);
            } else {
                updateStatusDetailsForSingleSelection(ApprovalStatus.APPROVED);
                updateStatusDetailsForSingleSelection(ApprovalStatus.DISAPPROVED);
                updateStatusDetailsForSingleSelection(ApprovalStatus.WAITING);
                switchLabels(false);
            }
        }
    }

    /**
     * Only one statistics source is fetched, chosen by mode; the other argument stays null, and
     * the per-status method reads only the one matching the same mode.
     */
    private void updateDetailsForMultiSelection() {
        Map<ApprovalStatus, Integer> myStatistics = null;
        AllUserStatistics allStatistics = null;
        if (approvalsModel.isMyApprovals()) {
            myStatistics = details.getCurrentUserStatistics(selectedUris);
        } else {
            allStatistics = details.getAllUserStatistics(selectedUris);
        }
        updateStatusDetailsForMultiSelection(ApprovalStatus.APPROVED, myStatistics, allStatistics);
        updateStatusDetailsForMultiSelection(ApprovalStatus.DISAPPROVED, myStatistics, allStatistics);
        updateStatusDetailsForMultiSelection(ApprovalStatus.WAITING, myStatistics, allStatistics);
    }

    private void updateStatusDetailsForMultiSelection(@NotNull ApprovalStatus status,
            Map<ApprovalStatus, Integer> myStatistics, AllUserStatistics allStatistics) {
        // Counts never use the "more" button, and the count style replaces the empty-list style
        // left over from a single selection.
        moreButtons.get(status).setVisible(false);
        SharedLabel label = labels.get(status);
        label.removeStyleName(APPROVAL_DETAILS_NAMES_EMPTY_STYLE);
        label.addStyleName(APPROVAL_DETAILS_NAMES_COUNT_STYLE);
        label.setColor(status.getColor());
        boolean approvalsExist;
        int count;
        if (approvalsModel.isMyApprovals()) {
            Integer countObj = myStatistics.get(status);
            // A status missing from the map counts as 0, which also disables its reset button.
            count = countObj != null ? countObj.intValue() : 0;
            approvalsExist = count > 0;
        } else {
            // The displayed number comes from getAggregatedCount, while reset enablement comes
            // from getCount, so the two checks can differ.
            count = allStatistics.getAggregatedCount(status);
            approvalsExist = allStatistics.getCount(status) > 0;
        }
        label.setLabel(String.valueOf(count));
        switchResetEnabled(status, approvalsExist);        
    }

    private void updateStatusDetailsForSingleSelection(@NotNull ApprovalStatus status) {
        SharedLabel label = labels.get(status);
        // Drops the count styling and status colour left by a multi-selection refresh.
        label.removeStyleName(APPROVAL_DETAILS_NAMES_COUNT_STYLE);
        label.setColor(NAMES_COLOR);
        SharedButton moreButton = moreButtons.get(status);
        List<String> userNames = details.getUserNames(selectedUris, status);
        String labelText = "";
        // With ["A","B","C","D","E"] the label becomes "A, B, C, " and the button text is built
        // from "2"; the trailing separator leads into the button.
        if (userNames.size() > MAX_USERS) {
            for (int i = 0; i < MAX_USERS; i++) {
                labelText += userNames.get(i) + ", ";
            }
            
            moreButton.setLabel(context.localization().getString("approvals.sidebar.details.moreUsers", String.valueOf(userNames.size() - MAX_USERS)));
            moreButton.setVisible(true);
            label.removeStyleName(APPROVAL_DETAILS_NAMES_EMPTY_STYLE);
            
        } else if (!userNames.isEmpty()) {
            // Short lists are joined with ", " and no trailing separator, so ["A","B"] gives "A,
            // B".
            for (int i = 0; i < userNames.size(); i++) {
                labelText += userNames.get(i);
                if (i < userNames.size() - 1) {
                    labelText += ", ";
                }
            }
            moreButton.setVisible(false);
            
            label.removeStyleName(APPROVAL_DETAILS_NAMES_EMPTY_STYLE);
        } else {
            // No users: a localized placeholder is shown with the empty style added.
            labelText = context.localization().getString("approvals.sidebar.details.listEmpty");
          
            moreButton.setVisible(false);
            label.addStyleName(APPROVAL_DETAILS_NAMES_EMPTY_STYLE);
        }
       
        // Reset is offered only when at least one user has this status for the selected item.
        switchResetEnabled(status, !userNames.isEmpty());
        label.setLabel(labelText);
    }
    
    /**
     * WAITING and NONE have no reset button and are skipped. The permission is read through the
     * model's current details for the selected URIs. The tooltip depends only on that permission,
     * while the style depends on the combined enabled flag.
     */
    private void switchResetEnabled(ApprovalStatus status, boolean approvalsExist) {
        if (status != ApprovalStatus.WAITING && status != ApprovalStatus.NONE) {
            SharedButton resetButton = resetButtons.get(status);           
            boolean canReset = approvalsModel.getDetails().getGroupPermissions(selectedUris).canReset();
            boolean enabled = approvalsExist && canReset;
            resetButton.setEnabled(enabled);
            if (canReset) {
                resetButton.setTitle(context.localization().getString("approvals.sidebar.buttons.reset.tooltip"));
            } else {
                resetButton.setTitle(context.localization().getString("approvals.sidebar.buttons.reset.disabled.tooltip"));
            }
            if (enabled) {
                resetButton.setStylePrimaryName("cydevia-approvals-detailsResetButton");
            } else {                
                resetButton.setStylePrimaryName("cydevia-approvals-detailsResetButtonDisabled");
            }
        }
    }

    /**
     * Reset buttons show only outside my-approvals mode.
     */
    public void switchMode() {
       for (SharedButton rb : resetButtons.values()) {
           rb.setVisible(!approvalsModel.isMyApprovals());
       }
    }
    
    private void switchLabels(boolean multi) {
        for (StatusLabel label : statusLabels.values()) {            
            if (!multi) {
                label.label.setLabel(label.multiLabelText);
            } else {
                label.label.setLabel(label.labelText);
            }
        }
    }

}
