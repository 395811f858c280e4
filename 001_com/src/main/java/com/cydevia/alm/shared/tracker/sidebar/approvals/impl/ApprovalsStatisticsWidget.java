/*
 * Builds the approvals sidebar statistics strip and refreshes its numbers. getUiProxy builds the
 * panels once and must run before update, which relies on the fields it creates. update then shows
 * either a fixed not-available panel or the full panel, and the full panel stays hidden until the
 * model has original statistics. The counts shown are the model's original statistics adjusted by
 * each pending user approval change, with negative results shown as zero. Each count has a menu
 * whose items ask the callback to open a view filtered to that status, plus a table-view item for
 * document panels.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class ApprovalsStatisticsWidget implements HasUiProxy {
    
    private static final String STATISTICS_PANEL = "cydevia-Approvals-statisticsPanel";
    private static final String STATISTICS_SMALL_NUM_STYLE = "cydevia-Approvals-statistics-smallNum";
    private static final String STATISTICS_SMALL_TEXT_STYLE = "cydevia-Approvals-statistics-smallText";
    private static final String STATISTICS_APPROVED = "approvalsApproved";
    private static final String STATISTICS_DISAPPROVED = "approvalsDisapproved";
    private static final String STATISTICS_WAITING = "approvalsWaiting";
    private static final String STATISTICS_OUTSTANDING = "approvalsLeft";
    private static final String STATISTICS_SEPARATOR = "cydevia-TestRunPlanning-testCasesButtonSeparator";
    private static final String STATISTICS_DISABLED_TEXT = "cydevia-Approvals-disabledText";
    private final ApprovalsModel approvalsModel;
    private ApprovalsPanelWidget.ApprovalsPanelWidgetCallback callback;
    /**
     * Count labels of the two small grid rows; createStatisticsPanel creates them empty and update
     * writes the numbers.
     */
    private SharedLabel waitingLabel;
    private SharedLabel leftLabel;
    private UiContext context;
    private SharedRpcAwarePanel container;
    private SharedPanel statisticsPanel;
    /**
     * Read only by update, so a change has no visible effect until update runs again.
     */
    private boolean disabled;
    private SharedPanel fullPanel;
    private SharedPanel disabledPanel;
    private StatisticButton approvedButton;
    private StatisticButton disapprovedButton;
    
    /**
     * Arrow image per status for each menu button; the outstanding row uses the NONE entry.
     */
    private final static Map<ApprovalStatus, String> arrowIcons = new HashMap<ApprovalStatus, String>();
    
    static {
        arrowIcons.put(ApprovalStatus.APPROVED, "/cydevia/ria/images/sidebars/button_arrow_approved.png");
        arrowIcons.put(ApprovalStatus.DISAPPROVED, "/cydevia/ria/images/sidebars/button_arrow_disapproved.png");
        arrowIcons.put(ApprovalStatus.WAITING, "/cydevia/ria/images/sidebars/button_arrow_waiting_small.png");
        arrowIcons.put(ApprovalStatus.NONE, "/cydevia/ria/images/sidebars/button_arrow_none_small.png");
    }
    
    public ApprovalsStatisticsWidget(ApprovalsModel approvalsModel,
            ApprovalsPanelWidget.ApprovalsPanelWidgetCallback callback) {
        this.approvalsModel = approvalsModel;
        this.callback = callback;
    }
    
    public void setDisabled(boolean disabled) {
        this.disabled = disabled;
    }
    
    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        // Widgets are built only on the first call; later calls return the same container and keep
        // the first context.
        if (container == null) {
            this.context = context;
            container = context.create().composite().rpcAwarePanel().setStylePrimaryName(STATISTICS_PANEL);
            
            // Both panels are built up front so that update can swap them into the container; the
            // full panel starts hidden until update finds statistics.
            fullPanel = createStatisticsPanel();
            fullPanel.setVisible(false);
            disabledPanel = createStatisticsDisabledPanel();
            statisticsPanel = fullPanel;
            statisticsPanel.setVisible(false);
            
            container.setContent(statisticsPanel);
        }
        return container;
    }
    
    private SharedPanel createStatisticsDisabledPanel() {
        SharedPanel statisticsPanel = context.create().composite().horizontalPanel().verticalAlignment().middle()
                .horizontalAlignment().center().setStylePrimaryName(STATISTICS_PANEL);
        
        SharedLabel notAvailableLabel = context
                .create()
                .simple()
                .label(context.localization().getString("approvals.sidebar.statistics.disabled"))
                .setStylePrimaryName(STATISTICS_DISABLED_TEXT);
        statisticsPanel.add(notAvailableLabel);
        return statisticsPanel;
    }
    
    /**
     * Null until getUiProxy has built the container.
     */
    public SharedRpcAwarePanel getProgressWidget() {
        return container;
    }
    
    private SharedPanel createStatisticsPanel() {
        SharedPanel statisticsPanel = context.create().composite().horizontalPanel().verticalAlignment().middle()
                .horizontalAlignment().center().setStylePrimaryName(STATISTICS_PANEL);
        
        // Menu items can only be added after getUiProxy on the button, because that call creates
        // the menu button that getMenuButton returns.
        approvedButton = new StatisticButton(ApprovalStatus.APPROVED.getLabel(context))
                .setStyleName(STATISTICS_APPROVED);
        statisticsPanel.add(approvedButton.getUiProxy(context));
        addMenuItems(approvedButton.getMenuButton(), ApprovalStatus.APPROVED);
        
        statisticsPanel.add(context.create().composite().horizontalPanel().setStylePrimaryName(STATISTICS_SEPARATOR));
        
        disapprovedButton = new StatisticButton(ApprovalStatus.DISAPPROVED.getLabel(context))
                .setStyleName(STATISTICS_DISAPPROVED);
        statisticsPanel.add(disapprovedButton.getUiProxy(context));
        addMenuItems(disapprovedButton.getMenuButton(), ApprovalStatus.DISAPPROVED);
        
        statisticsPanel.add(context.create().composite().horizontalPanel().setStylePrimaryName(STATISTICS_SEPARATOR));
        
        // Row 0 holds waiting and row 1 holds outstanding, each with the count in column 0 and the
        // text plus menu in column 1.
        SharedGrid others = context.create().composite().grid().resize(2, 2);
        
        String waitingText = ApprovalStatus.WAITING.getLabel(context);
        waitingLabel = createSmallStatisticsButton(others, 0, waitingText, STATISTICS_WAITING, ApprovalStatus.WAITING);
        
        String leftText = context.localization().getString("approvals.sidebar.statistics.outstanding");
        // Outstanding items are those counted under NONE, so their menu filters by NONE.
        leftLabel = createSmallStatisticsButton(others, 1, leftText, STATISTICS_OUTSTANDING, ApprovalStatus.NONE);
        
        statisticsPanel.add(others);
        return statisticsPanel;
    }
    
    /**
     * Returns the count label, initially empty, so that update can write the number later; the row
     * style goes on both the count and the text label.
     */
    private SharedLabel createSmallStatisticsButton(SharedGrid grid, int row, String label, String style,
            final ApprovalStatus status) {
        SharedLabel countButton = context.create().simple().label("").setStylePrimaryName(STATISTICS_SMALL_NUM_STYLE);
        countButton.addStyleName(style);
        
        SharedPanel labelPanel = context.create().composite().horizontalPanel();
        SharedLabel labelButton = context.create().simple().label(label).setStylePrimaryName(STATISTICS_SMALL_TEXT_STYLE);
        labelButton.addStyleName(style);
        labelPanel.add(labelButton);
        
        SharedMenuButton menuButton = context.create().button().menuButton();
        addMenuItems(menuButton, status);
        labelPanel.add(menuButton);
        
        grid.getCell(row, 0).setWidget(countButton);
        grid.getCell(row, 1).setWidget(labelPanel);
        return countButton;
    }
    
    /**
     * The first item opens the current view filtered to the status, passing false; the text names
     * that view through getCurrentViewLabel.
     */
    private void addMenuItems(final SharedMenuButton menu, final ApprovalStatus status) {
        final String openFilteredLabel = context.localization().getString("approvals.sidebar.openFilteredView",
                new String[] { getCurrentViewLabel() });
        menu.withArrow(arrowIcons.get(status));
        
        menu.addMenuItem(context.create().button().menuItem(openFilteredLabel).setSelectionHandler(new Runnable() {
            @Override
            public void run() {
                callback.openFilteredView(status, false);
            }
        }));
        // Only document panels get a second item, which passes true to open the filtered table
        // view instead.
        if (approvalsModel.getPanelContext().isDocument()) {
            final String tableViewLabel = context.localization().getString("navigation.table");
            final String openFilteredTable = context.localization().getString("approvals.sidebar.openFilteredView",
                    new String[] { tableViewLabel });
            menu.addMenuItem(context.create().button().menuItem(openFilteredTable).setSelectionHandler(new Runnable() {
                @Override
                public void run() {
                    callback.openFilteredView(status, true);
                }
            }));
        }
    }
    
    /**
     * A document panel takes precedence over the tracker checks; a tracker picks tree or table
     * from its own mode, and any other panel keeps the empty default.
     */
    private String getCurrentViewLabel() {
        SidebarPanelContext panelContext = approvalsModel.getPanelContext();
        String currentViewLabel = "";
        if (panelContext.isDocument()) {
            currentViewLabel = context.localization().getString("definition.document");
        } else if (panelContext.isTracker()) {
            if (panelContext.asTracker().isTree()) {
                currentViewLabel = context.localization().getString("navigation.tree");
            } else {
                currentViewLabel = context.localization().getString("navigation.table");
            }
        }
        return currentViewLabel;
    }
    
    /**
     * Must follow getUiProxy, since it uses the container, both panels and the count widgets
     * without null checks.
     */
    public void update() {
        
        if (disabled) {
            container.setContent(disabledPanel);
            disabledPanel.setVisible(true);
        } else {
            container.setContent(fullPanel);
            ApprovalsStatistics originalStatistics = approvalsModel.getOriginalStatistics();
            // The full panel is hidden while the model has no original statistics, and no counts
            // are written in that case.
            fullPanel.setVisible(originalStatistics != null);
            
            if (originalStatistics != null) {
                ApprovalsStatistics statistics = computeStatistics(originalStatistics);
                
                // Each of the four counts passes through fixCount, so a negative adjusted value
                // shows as 0.
                approvedButton.setCount(fixCount(statistics.getCount(ApprovalStatus.APPROVED)));
                disapprovedButton.setCount(fixCount(statistics.getCount(ApprovalStatus.DISAPPROVED)));
                
                waitingLabel.setLabel(getCountLabel(statistics.getCount(ApprovalStatus.WAITING)));
                leftLabel.setLabel(getCountLabel(statistics.getCount(ApprovalStatus.NONE)));
            }
        }
    }
    
    private String getCountLabel(int count) {
        return String.valueOf(fixCount(count));
    }
    
    /**
     * Negatives arise when remove hits a status whose count was 0; for example -1 becomes 0.
     */
    private int fixCount(int count) {
        return (count >= 0) ? count : 0;
    }
    
    /**
     * Works on a clone, so repeated update calls start again from the model's original numbers
     * instead of applying the same changes twice.
     */
    private ApprovalsStatistics computeStatistics(ApprovalsStatistics originalStatistics) {
        ApprovalsStatistics statistics = originalStatistics.getClone();
        ApprovalsDetails details = approvalsModel.getDetails();
        for (String uri : details.getUserApprovalChanges().keySet()) {
            updateStatisticsForChange(statistics, uri);
        }
        return statistics;
    }
    
    /**
     * In my-approvals mode, compares the current user's original and current approval of the item;
     * otherwise compares the item's aggregated status before and after. A changed item moves one
     * count: for example, WAITING to APPROVED turns waiting 3 / approved 1 into 2 / 2.
     */
    private void updateStatisticsForChange(ApprovalsStatistics statistics, String uri) {
        ApprovalsDetails details = approvalsModel.getDetails();
        ApprovalStatus originalStatus;
        ApprovalStatus currentStatus;
        if (approvalsModel.isMyApprovals()) {
            originalStatus = details.getOriginalApprovalOfCurrentUser(uri);
            currentStatus = details.getCurrentApprovalOfCurrentUser(uri);
        } else {
            originalStatus = details.getOriginalStatistics(uri).getAggregatedStatus();
            currentStatus = details.getCurrentStatistics(uri).getAggregatedStatus();
        }
        
        if (!currentStatus.equals(originalStatus)) {
            statistics.remove(originalStatus);
            statistics.add(currentStatus);
        }
    }
}
