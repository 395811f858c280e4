/*
 * Builds and runs a sidebar panel for planning a test run: it collects pending additions, removals
 * and iteration changes in one SaveRequest and shows counts and an estimated time derived from
 * that request and from server-side Statistics. The host first calls the setters (reference,
 * labels, statistics, queries, listener), then getUiProxy builds the widgets once. Selection
 * events from the host (instancesSelected, instancesUpdated, instancesDeleted) update the
 * selection sets and buttons. The add, remove and parameter edits change saveRequest and report
 * back through Listener. save persists the request through the universal service and clears it
 * when the call succeeds. Statistics must be set before getUiProxy is called with a test run
 * reference, because building the panel and most counts read it.
 */
package com.cydevia.alm.shared.tracker.sidebar.testrun.planning;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelHeader;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.simple.SharedLabel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarCallback;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * All counts and button states come from two sources. statistics is the server-side view, and
 * saveRequest holds the unsaved edits. The "currently waiting" set is the originally waiting URIs,
 * plus pending additions, minus pending removals.
 */
public class TestRunPlanningDetails implements HasUiProxy {
    private static final String TESTRUN_ICON_URL = "/cydevia/ria/images/details/testrunIcon.png"; //$NON-NLS-1$
    public static final String CLOSE_ICON_URL = "/cydevia/ria/images/details/close.png"; //$NON-NLS-1$
    public static final String ADD_ICON_URL = "/cydevia/ria/images/control/tablePlus.png"; //$NON-NLS-1$
    public static final String ADD_ICON_DISABLED_URL = "/cydevia/ria/images/control/dtablePlus.png"; //$NON-NLS-1$
    public static final String REMOVE_ICON_URL = "/cydevia/ria/images/control/tableMinus.png"; //$NON-NLS-1$
    public static final String REMOVE_ICON_DISABLED_URL = "/cydevia/ria/images/control/dtableMinus.png"; //$NON-NLS-1$
    private static final String CLOCKS_ICON_URL = "/cydevia/ria/images/details/clocks.png"; //$NON-NLS-1$
    public static final String SAVE_ICON_URL = "/cydevia/ria/images/actions/save.gif"; //$NON-NLS-1$

    private static final String MAIN_PANEL_STYLE = "cydevia-TestRunPlanning-mainPanel"; //$NON-NLS-1$
    private static final String SUPPORT_PANEL_STYLE = "cydevia-TestRunPlanning-supportPanel"; //$NON-NLS-1$
    private static final String STATISTICS_PANEL_STYLE = "cydevia-TestRunPlanning-statisticsPanel"; //$NON-NLS-1$
    private static final String WAITING_NUM_LABEL_STYLE = "cydevia-TestRunPlanning-waiting-num-label"; //$NON-NLS-1$
    private static final String WAITING_LABEL_STYLE = "cydevia-TestRunPlanning-waiting-label"; //$NON-NLS-1$
    private static final String EXECUTED_NUM_LABEL_STYLE = "cydevia-TestRunPlanning-executed-num-label"; //$NON-NLS-1$
    private static final String EXECUTED_LABEL_STYLE = "cydevia-TestRunPlanning-executed-label"; //$NON-NLS-1$
    private static final String ADD_REMOVE_PANEL_STYLE = "cydevia-TestRunPlanning-addRemovePanel"; //$NON-NLS-1$
    public static final String ADD_BUTTON_STYLE = "cydevia-TestRunPlanning-addButton"; //$NON-NLS-1$
    public static final String REMOVE_BUTTON_STYLE = "cydevia-TestRunPlanning-removeButton"; //$NON-NLS-1$
    private static final String ESTIMATED_LABEL_STYLE = "cydevia-TestRunPlanning-estimated-label"; //$NON-NLS-1$
    private static final String TIME_LABEL_STYLE = "cydevia-TestRunPlanning-time-label"; //$NON-NLS-1$
    private static final String SAVE_PANEL_STYLE = "cydevia-TestRunPlanning-savePanel"; //$NON-NLS-1$
    public static final String SAVE_BUTTON_STYLE = "cydevia-TestRunPlanning-saveButton"; //$NON-NLS-1$

    /**
     * The host's side of the panel: needsRefresh receives the current request and the unexecuted
     * selection so the host can reload, and testsAddedOrRemoved reports the URIs touched by add,
     * remove or an iteration count change.
     */
    public interface Listener extends SidebarCallback, IsSerializable {
        void needsRefresh(@NotNull SaveRequest saveRequest, @NotNull Set<String> selectedUnexecutedUris);

        void testsAddedOrRemoved(@NotNull Set<String> uris);
    }

    /**
     * executionsMap counts executions per result option, testResults keeps one result per URI (the
     * one with the highest sequence number), and waitingMap counts result-less records per URI.
     */
    public static class Statistics implements IsSerializable {
        public Map<ResultOption, Integer> executionsMap = new HashMap<ResultOption, Integer>();
        public Map<String, ResultOption> testResults = new HashMap<String, ResultOption>();
        public Map<String, Integer> waitingMap = new HashMap<String, Integer>();

        /**
         * Registers an option with a zero count so that it gets a row in the results grid even
         * when it has no executions; an existing count is left as it is.
         */
        public void addResult(@NotNull ResultOption resultOption) {
            if (!executionsMap.containsKey(resultOption)) {
                executionsMap.put(resultOption, 0);
            }
        }

        /**
         * Each record with a result adds one to its option's count. Each record without a result
         * adds one to that URI's waiting count. For example, records for URI A with sequence
         * numbers 1, 3 and 2 leave A's result at the option from sequence 3, while all three add
         * to executionsMap. Two result-less records for B give waitingMap B=2.
         */
        public void addUri(@NotNull String uri, @Nullable ResultOption resultOption) {
            if (resultOption != null) {
                ResultOption originalResultOption = testResults.get(uri);
                // The comparison is strict, so when a later record has the same sequence number,
                // the option stored first is kept.
                if (originalResultOption == null || originalResultOption.getSequenceNumber() < resultOption.getSequenceNumber()) {
                    testResults.put(uri, resultOption);
                }

                Integer count = executionsMap.get(resultOption);
                if (count == null) {
                    count = 0;
                }
                count++;
                executionsMap.put(resultOption, count);
            } else {
                Integer count = waitingMap.get(uri);
                if (count == null) {
                    count = 0;
                }
                count++;
                waitingMap.put(uri, count);
            }
        }

        /**
         * Sums the counts of all options and skips null values; for example, {passed=3, failed=2}
         * gives 5.
         */
        public int getExecutedCount() {
            int result = 0;
            for (Integer count : executionsMap.values()) {
                if (count != null) {
                    result += count;
                }
            }
            return result;
        }

    }

    /**
     * Default listener that does nothing, so the panel can call listener at any time without a
     * null check; closed reports true.
     */
    public static class VoidListener implements Listener {
        @Override
        public boolean closed() {
            return true;
        }

        @Override
        public void filtered(String query) {
        }

        @Override
        public void needsRefresh(@NotNull SaveRequest saveRequest, @NotNull Set<String> selectedUris) {
        }

        @Override
        public void testsAddedOrRemoved(@NotNull Set<String> uris) {
        }

        @Override
        public void opened() {
        }
    }

    /**
     * These widget fields are transient, so they stay out of the serialized state; getUiProxy
     * rebuilds them.
     */
    private transient SharedWidget mainPanel;
    private transient SharedDockLayoutPanel container;

    protected transient UiContext context;
    private transient SharedButton addButton;
    private transient SharedButton removeButton;
    private transient SharedButton saveButton;
    private transient SharedLabel selectedWIsLabel;
    private transient SharedLabel requiredTimeLabel;

    protected TestRunReference testRunReference;
    private String testRunLabel;
    private String testRunTemplateLabel;
    private String testRunProjectName;
    private Duration requiredTime;
    private boolean readOnly;
    /**
     * Size of the raw selection, including executed and temporary items; it is shown only in the
     * "items selected" label.
     */
    private int allSelectedUrisCount;
    /**
     * The selection minus executed and temporary items. The add and remove buttons act on this
     * set, and needsRefresh receives it.
     */
    @NotNull
    private Set<String> selectedNotExecutedUris = new LinkedHashSet<String>();
    @NotNull
    private Set<String> selectedUris = new LinkedHashSet<String>();
    /**
     * Revision-stripped copy of selectedNotExecutedUris; this is the form that is compared with
     * the waiting sets and saveRequest.
     */
    @NotNull
    private Set<String> selectedUrisWithoutRevisions = new LinkedHashSet<String>();
    /**
     * Pending unsaved edits; hasUnsavedChanges and the save button both depend on whether this
     * request is empty.
     */
    @NotNull
    private SaveRequest saveRequest = new SaveRequest();
    private Set<String> urisOutsideTestRunDocument = new LinkedHashSet<String>();
    private Statistics statistics;
    private String waitingQuery;
    private String executedQuery;
    /**
     * URIs that have at least one result; setStatistics replaces this set with the keys of
     * statistics.testResults.
     */
    private HashSet<String> executedUris = new HashSet<String>();

    private Listener listener = new VoidListener();
    private transient SharedRpcAwarePanel progressContainer;

    protected transient SharedSimplePanel parametersSectionHeader;
    protected TestParametersSection parametersSection;
    private transient SharedButton waitingButton;
    /**
     * When set, this value replaces the computed waiting count shown on the waiting button.
     */
    private Integer waitingTestsCount;

    public void setProgressContainer(SharedRpcAwarePanel progressContainer) {
        this.progressContainer = progressContainer;
    }

    /**
     * Keeps the save request aimed at the same test run that the panel shows.
     */
    public void setTestRunReference(@Nullable TestRunReference testRunReference) {
        this.testRunReference = testRunReference;
        saveRequest.testRunReference = testRunReference;
    }

    public void setTestRunLabel(String testRunLabel) {
        this.testRunLabel = testRunLabel;
    }

    public TestRunReference getTestRunReference() {
        return testRunReference;
    }

    public void setTestRunTemplateLabel(String testRunTemplateLabel) {
        this.testRunTemplateLabel = testRunTemplateLabel;
    }

    public void setTestRunProjectName(String testRunProjectName) {
        this.testRunProjectName = testRunProjectName;
    }

    public void setRequiredTime(Duration requiredTime) {
        this.requiredTime = requiredTime;
    }

    @NotNull
    private Duration getRequiredTime() {
        // Starts from the time reported for the run, or an empty Duration when none was set, and
        // adjusts it for each pending iteration change that carries an estimate.
        Duration result = (requiredTime == null) ? new Duration() : requiredTime;
        for (SaveRequest.IterationChanges iterationChange : saveRequest.iterationChangesMap.values()) {
            if (iterationChange != null && iterationChange.testCaseInitialEstimate != null) {
                if (iterationChange.isAdded() || iterationChange.isRemoved()) {
                    result = result.add(iterationChange.testCaseInitialEstimate);
                } else {
                    // For a partly changed case, each added iteration adds the estimate and each
                    // removed iteration subtracts it; for example, an estimate of 1h with 3 added
                    // and 1 removed iterations changes the total by +2h.
                    int length = iterationChange.getAddedIterations().size();
                    for (int i = 0; i < length; i++) {
                        result = result.add(iterationChange.testCaseInitialEstimate);
                    }
                    int length1 = iterationChange.getRemovedIterations().size();
                    for (int i = 0; i < length1; i++) {
                        result = result.sub(iterationChange.testCaseInitialEstimate);
                    }
                }
            }
        }
        return result;
    }

    @NotNull
    public String getFormattedRequiredTime() {
        return formatEstimate(getRequiredTime());
    }

    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Replaces the contents in place, so the same saveRequest object stays shared with the
     * listener and the parameters section.
     */
    public void setAddedUris(Set<String> addedUris) {
        saveRequest.addedUris.clear();
        saveRequest.addedUris.addAll(addedUris);
    }

    public void setRemovedUris(Set<String> removedUris) {
        saveRequest.removedUris.clear();
        saveRequest.removedUris.addAll(removedUris);
    }

    public void setModifiedIterations(@NotNull Map<String, SaveRequest.IterationChanges> modifiedIterations) {
        saveRequest.iterationChangesMap.clear();
        saveRequest.iterationChangesMap.putAll(modifiedIterations);
    }

    /**
     * Recomputes every selection-derived set from a new selection, then updates the widgets.
     */
    public void instancesSelected(Set<String> selectedUris) {
        // Pushes any edits made in the current parameters section into saveRequest before the
        // selection changes and the section is replaced.
        if (parametersSection != null) {
            parametersSection.updateSaveRequest(saveRequest);
        }
        this.allSelectedUrisCount = selectedUris.size();
        this.selectedUris.clear();
        this.selectedUris.addAll(selectedUris);
        this.selectedNotExecutedUris.clear();
        this.selectedNotExecutedUris.addAll(selectedUris);
        // Executed items are dropped here, so add and remove never act on tests that already have
        // results.
        this.selectedNotExecutedUris.removeAll(executedUris);
        removeTemporary(selectedNotExecutedUris);
        this.selectedUrisWithoutRevisions.clear();
        this.selectedUrisWithoutRevisions.addAll(getUrisWithoutRevisions(selectedNotExecutedUris));
        // The button and parameter updates read the sets above, so they must run after those sets
        // are rebuilt.
        updateButtonStatus();
        updateSelectionParameters();
    }

    /**
     * Collects the matches first and removes them after the loop, because removing from the set
     * while iterating it would throw a ConcurrentModificationException.
     */
    private static void removeTemporary(Set<String> uris) {
        Set<String> temporaryUris = new HashSet<String>();
        for (String uri : uris) {
            if (JSWorkItem.isTemporary(uri)) {
                temporaryUris.add(uri);
            }
        }
        uris.removeAll(temporaryUris);
    }

    public void instancesUpdated(Set<String> uris) {
        // getCurrentlyWaitingURIs returns a new set each time, so this removeAll changes no state;
        // it only tests whether any updated URI is currently waiting, and a refresh is requested
        // only in that case.
        if (getCurrentlyWaitingURIs().removeAll(uris)) {
            updateTestRunStatus();
        }
        updateSelectionParameters();
    }

    public void instancesDeleted(Set<String> uris) {
        // Deleted items are dropped from pending additions, and the host is asked to refresh only
        // when at least one of them was pending.
        if (saveRequest.addedUris.removeAll(uris)) {
            updateTestRunStatus();
        }
    }

    /**
     * Installs new server-side numbers and prunes executed URIs from the selection sets already
     * computed; the button states are not refreshed here.
     */
    public void setStatistics(Statistics statistics) {
        this.statistics = statistics;
        this.executedUris = new HashSet<String>(statistics.testResults.keySet());
        selectedNotExecutedUris.removeAll(executedUris);
        selectedUrisWithoutRevisions.removeAll(executedUris);
    }

    public void setWaitingQuery(String waitingQuery) {
        this.waitingQuery = waitingQuery;
    }

    public void setExecutedQuery(String executedQuery) {
        this.executedQuery = executedQuery;
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (mainPanel == null) {
            this.context = context;
            container = context.create().composite().dockLayoutPanel().setStylePrimaryName(MAIN_PANEL_STYLE);
            // The dock is filled in this order: a 48px header on top, then, when a run is set, a
            // 181px footer at the bottom, the body and a parameters header stacked below the
            // header, and the parameters section placed in the center by
            // updateSelectionParameters.
            container.addNorth(createHeaderPanel(), 48.0);
            if (testRunReference != null) {
                container.addSouth(createFooterPanel(), 181.0);
                container.addNorth(createBodyPanel(), computeMainPanelHeight());
                parametersSectionHeader = context.create().composite().simplePanel();
                container.addNorth(parametersSectionHeader, TestParametersSection.HEADER_HEIGHT);
                updateSelectionParameters();
            } else {
                // With no test run reference, only a hint is shown, and none of the button or
                // label fields are created.
                container.setCenter(createNoTestRunPanel());
            }
            mainPanel = container;
            // Runs after mainPanel is assigned, because updateButtonStatus returns early while
            // mainPanel is null.
            updateButtonStatus();
        }
        return mainPanel;
    }

    /**
     * The 274px base height fits three result rows, and each further result option adds 25px; for
     * example, 5 options give 274 + 2*25 = 324.
     */
    private int computeMainPanelHeight() {
        int size = new ArrayList<ResultOption>(statistics.executionsMap.keySet()).size();
        int heightAddition = 0;
        if (size > 3) {
            heightAddition = (size - 3) * 25;
        }
        return 274 + heightAddition;
    }

    private SharedWidget createHeaderPanel() {
        String title = context.localization().getString("core.testing.planTestRun.headerLabel"); //$NON-NLS-1$
        // The header's refresh and close actions are routed back to this object's refresh and
        // close methods.
        SidebarPanelHeader panelHeader = new SidebarPanelHeader(title, TESTRUN_ICON_URL, true, new SidebarPanelHeader.SidebarPanelHeaderCallback() {
            @Override
            public void refresh() {
                TestRunPlanningDetails.this.refresh();
            }

            @Override
            public void close() {
                TestRunPlanningDetails.this.close();
            }

        });
        return panelHeader.getUiProxy(context);
    }

    private SharedWidget createBodyPanel() {
        SharedPanel supportPanel = context.create().composite().verticalPanel().setStylePrimaryName(SUPPORT_PANEL_STYLE);
        supportPanel.add(createTestRunIdPanel());
        supportPanel.add(createStatisticsPanel());
        supportPanel.add(createSelectedWIsPanel());
        supportPanel.add(createAddRemovePanel());
        return supportPanel;
    }

    private SharedWidget<?> createNoTestRunPanel() {
        SharedPanel panel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-TestRunPlanning-noTestRunPanel"); //$NON-NLS-1$
        SharedLabel hintLabel = context.create().simple().label(
                context.localization().getString("core.testing.planTestRun.selectTestRunHint")); //$NON-NLS-1$
        hintLabel.setStylePrimaryName("cydevia-SidebarPanel-hint"); //$NON-NLS-1$
        panel.add(hintLabel);
        return panel;
    }

    private SharedWidget createFooterPanel() {
        SharedPanel container = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-TestRunPlanning-footerPanel"); //$NON-NLS-1$
        container.add(createRequiredTimePanel());
        container.add(createSavePanel());
        return container;
    }

    @NotNull
    private SharedWidget createTestRunIdPanel() {
        final TestRunIdWidget testRunIdWidget = new TestRunIdWidget(testRunReference, testRunLabel);
        testRunIdWidget.setTestRunTemplateLabel(testRunTemplateLabel);
        testRunIdWidget.setTestRunProjectLabel(testRunProjectName);
        return testRunIdWidget.getUiProxy(context);
    }

    @NotNull
    private SharedPanel createStatisticsPanel() {
        SharedPanel statisticsPanel = context.create().composite().horizontalPanel().verticalAlignment().middle();
        statisticsPanel.setStylePrimaryName(STATISTICS_PANEL_STYLE);

        waitingButton = context.create().button().plain();
        waitingButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                // Filtering by the waiting query is refused with an alert while unsaved edits
                // exist.
                if (hasUnsavedChanges()) {
                    context.browserProxy().alert(context.localization().getString("core.testing.planTestRun.waiting.message.saveFirst"));
                } else {
                    listener.filtered(waitingQuery);
                }
            }
        });
        updateWaitingStatistics();
        statisticsPanel.add(waitingButton);
        statisticsPanel.add(context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-TestRunPlanning-testCasesButtonSeparator")); //$NON-NLS-1$
        SharedButton executedButton = context.create().button().plain();
        // The executed button shows the sum of executions across all result options.
        executedButton.setHtml(getBigButtonHtml(statistics.getExecutedCount(), context.localization().getString("core.testing.planTestRun.executed"),
                EXECUTED_NUM_LABEL_STYLE, EXECUTED_LABEL_STYLE));
        executedButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                listener.filtered(executedQuery);
            }
        });
        statisticsPanel.add(executedButton);
        // Result options are sorted by their natural ordering, and each gets one grid row of
        // number and label.
        final List<ResultOption> sortedResults = new ArrayList<ResultOption>(statistics.executionsMap.keySet());
        Collections.sort(sortedResults);

        SharedGrid resultsPanel = context.create().composite().grid().resize(sortedResults.size(), 2);
        statisticsPanel.add(resultsPanel);
        for (int i = 0; i < sortedResults.size(); i++) {
            addResultWidgets(sortedResults.get(i), resultsPanel, i);
        }
        return statisticsPanel;
    }

    private void addResultWidgets(final ResultOption result, SharedGrid panel, int row) {
        // Shows the execution count of this option, which may be zero for options registered
        // through addResult.
        String number = String.valueOf(statistics.executionsMap.get(result));
        // Falls back to the option's id when it has no name.
        String label = (result.getName() != null) ? result.getName() : result.getId();

        // The number and the label share one handler, so clicking either one filters by this
        // option's query.
        SharedEventHandler clickHandler = new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                listener.filtered(result.getQuery());
            }
        };

        SharedButton numberButton = context.create().button().plain().setLabel(number);
        panel.getCell(row, 0).setWidget(numberButton.addClickHandler(clickHandler) //
                        .setStylePrimaryName("cydevia-TestRunPlanning-result-num-label")); //$NON-NLS-1$

        SharedButton labelButton = context.create().button().plain().setLabel(label);
        panel.getCell(row, 1).setWidget(labelButton.addClickHandler(clickHandler) //
                        .setStylePrimaryName("cydevia-TestRunPlanning-result-label")); //$NON-NLS-1$
        if (result.getColor() != null) {
            numberButton.setColor(result.getColor());
            labelButton.setColor(result.getColor());
        }
    }

    /**
     * Two-row table with the number above the label; the caller supplies the CSS classes for each
     * cell.
     */
    private static String getBigButtonHtml(int number, String label, String numberStyle, String labelStyle) {
        return new StringBuilder() //
                .append("<table border=\"0\" align=\"center\" cellspacing=\"0\" cellpadding=\"0\" class=\"") //
                .append("cydevia-TestRunPlanning-testCasesBigButton").append("\">") //
                .append("<tr>") //
                .append("<td nowrap align=\"center\" class=\"").append(numberStyle).append("\">").append(String.valueOf(number)).append("</td>").append("</tr>") //
                .append("<tr>") //
                .append("<td nowrap align=\"center\" class=\"").append(labelStyle).append("\">").append(label).append("</td>").append("</tr>") //
                .append("</table>") //
                .toString();
    }

    private SharedPanel createSelectedWIsPanel() {
        SharedPanel selectedWIsPanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-TestRunPlanning-selectedWIsPanel"); //$NON-NLS-1$
        // The label is kept in a field so that updateSelectedWIsStatus can rewrite its text later.
        selectedWIsPanel.add(selectedWIsLabel = context.create().simple().label("").setStylePrimaryName("cydevia-TestRunPlanning-selectedWIsLabel")); //$NON-NLS-1$
        SharedLabel separator = context.create().simple().label("").setStylePrimaryName("cydevia-TestRunPlanning-selectedWIsPanelSeparator"); //$NON-NLS-1$
        selectedWIsPanel.add(separator);
        // The empty separator is sized to 100% so that it takes the remaining width of the row.
        selectedWIsPanel.setSize(separator, "100%"); //$NON-NLS-1$
        return selectedWIsPanel;
    }

    private SharedPanel createAddRemovePanel() {
        SharedPanel addRemovePanel = context.create().composite().horizontalPanel().setStylePrimaryName(ADD_REMOVE_PANEL_STYLE);
        // The button starts with a count of zero; updateAddButtonStatus sets the real count and
        // the enabled state once the panel exists.
        addRemovePanel.add(addButton = context.create().button().plain().setHtml(getAddButtonHtml(0)) //
                .setStylePrimaryName(ADD_BUTTON_STYLE).addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        // The button acts on the unexecuted, non-temporary selection, not on the
                        // raw selection.
                        add(selectedNotExecutedUris);
                    }
                }));
        addRemovePanel.setSize(addButton, "50%"); //$NON-NLS-1$
        addRemovePanel.add(removeButton = context.create().button().plain().setHtml(getRemoveButtonHtml(0)) //
                .setStylePrimaryName(REMOVE_BUTTON_STYLE).addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        remove(selectedNotExecutedUris);
                    }
                }));
        addRemovePanel.setSize(removeButton, "50%"); //$NON-NLS-1$
        return addRemovePanel;
    }

    private SharedPanel createRequiredTimePanel() {
        SharedPanel requiredTimePanel = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-TestRunPlanning-requiredPanel"); //$NON-NLS-1$
        requiredTimePanel.add(context.create().simple().image(CLOCKS_ICON_URL));
        SharedPanel requiredTimePanel2 = context.create().composite().verticalPanel();
        requiredTimePanel.add(requiredTimePanel2);
        requiredTimeLabel = context.create().simple().label(getFormattedRequiredTime()).setStylePrimaryName(TIME_LABEL_STYLE);
        requiredTimePanel2.add(requiredTimeLabel);
        requiredTimePanel2.add(context.create().simple().label(context.localization().getString("core.testing.planTestRun.timeEstimated")) //$NON-NLS-1$
                .setStylePrimaryName(ESTIMATED_LABEL_STYLE));
        return requiredTimePanel;
    }

    private SharedPanel createSavePanel() {
        SharedPanel savePanel = context.create().composite().verticalPanel().setStylePrimaryName(SAVE_PANEL_STYLE);
        // A click goes through the no-argument save, which always turns the planning query check
        // back on.
        saveButton = context.create().button().plain().setIcon(SAVE_ICON_URL) //
                .setLabel(context.localization().getString("core.testing.saveTestRun.label")) //$NON-NLS-1$
                .setStylePrimaryName(SAVE_BUTTON_STYLE) //
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        save();
                    }
                });
        savePanel.add(saveButton);
        return savePanel;
    }

    /**
     * The item count is passed as the parameter of the localized "to test run" text.
     */
    private String getAddButtonHtml(int itemsCount) {
        return getBigButtonHtml(ADD_ICON_URL, context.localization().getString("core.testing.planTestRun.add"), //$NON-NLS-1$
                context.localization().getString("core.testing.planTestRun.toTestRun", new String[] { String.valueOf(itemsCount) })); //$NON-NLS-1$
    }

    private String getRemoveButtonHtml(int itemsCount) {
        return getBigButtonHtml(REMOVE_ICON_URL, context.localization().getString("core.testing.planTestRun.remove"), //$NON-NLS-1$
                context.localization().getString("core.testing.planTestRun.fromTestRun", new String[] { String.valueOf(itemsCount) })); //$NON-NLS-1$
    }

    /**
     * Icon and large text on the first row, small text on the second row in a cell with the id
     * smalllabel.
     */
    public static String getBigButtonHtml(@NotNull String iconUrl, @NotNull String textBig, @NotNull String textSmall) {
        return new StringBuilder() //
                .append("<table border=\"0\" align=\"center\" cellspacing=\"0\" cellpadding=\"0\" style=\"padding: 5px;\">") //
                .append("<tr>") //
                .append("<td nowrap align=\"center\">") //
                .append("<img src=\"").append(iconUrl).append("\"/> ") //
                .append(textBig) //
                .append("</td>").append("</tr>") //
                .append("<tr>") //
                .append("<td id=\"smalllabel\" nowrap align=\"center\">") //
                .append(textSmall) //
                .append("</td>").append("</tr>") //
                .append("</table>") //
                .toString();
    }

    /**
     * Changes no widgets directly; the host is given the pending request and the unexecuted
     * selection and decides what to reload.
     */
    private void updateTestRunStatus() {
        listener.needsRefresh(saveRequest, selectedNotExecutedUris);
    }

    /**
     * Does nothing before the panel is built or when there is no test run, because the widgets it
     * touches exist only in that case.
     */
    private void updateButtonStatus() {
        if (mainPanel == null) {
            return;
        }
        if (testRunReference != null) {
            updateSelectedWIsStatus();
            updateAddButtonStatus();
            updateRemoveButtonStatus();
            updateSaveButtonStatus();
        }
    }

    private void updateSelectedWIsStatus() {
        selectedWIsLabel.setLabel(context.localization().getString("core.testing.planTestRun.itemsSelected",
                new String[] { String.valueOf(allSelectedUrisCount) }));
    }

    private void updateAddButtonStatus() {
        Set<String> urisToAdd = getUrisToAdd();
        // Enabled only when the panel is editable and at least one selected item is not already
        // waiting.
        addButton.setEnabled(!readOnly && !urisToAdd.isEmpty());
        addButton.setHtml(getAddButtonHtml(urisToAdd.size()));
    }

    /**
     * The selected unexecuted URIs that are not currently waiting; for example, a selection of
     * {A,B} with {A} waiting gives {B}.
     */
    @NotNull
    protected Set<String> getUrisToAdd() {
        Set<String> urisToAdd = new LinkedHashSet<String>(selectedUrisWithoutRevisions);
        urisToAdd.removeAll(getCurrentlyWaitingURIs());

        return urisToAdd;
    }

    private void updateRemoveButtonStatus() {
        Set<String> urisToRemove = getUrisToRemove();
        removeButton.setEnabled(!readOnly && !urisToRemove.isEmpty());
        removeButton.setHtml(getRemoveButtonHtml(urisToRemove.size()));
    }

    /**
     * The selected unexecuted URIs that are currently waiting; with the same example, {A,B}
     * selected and {A} waiting gives {A}.
     */
    @NotNull
    private Set<String> getUrisToRemove() {
        Set<String> urisToRemove = new LinkedHashSet<String>(selectedUrisWithoutRevisions);
        urisToRemove.retainAll(getCurrentlyWaitingURIs());

        return urisToRemove;
    }

    protected void updateSaveButtonStatus() {
        saveButton.setEnabled(!readOnly && !saveRequest.isEmpty());
    }

    private void updateRequiredTime() {
        requiredTimeLabel.setLabel(getFormattedRequiredTime());
    }

    @NotNull
    private String formatEstimate(@Nullable Duration duration) {
        // A null duration is shown like an empty one, and empty formatter output is shown as "0h".
        if (duration == null) {
            duration = new Duration();
        }
        String result = duration.normalize().toPrettyFormat();
        if (result == null || result.length() == 0) {
            result = "0h"; //$NON-NLS-1$
        }
        return result;
    }

    private void updateWaitingStatistics() {
        // waitingButton is null until the statistics panel has been built, so calls made earlier
        // are ignored.
        if (waitingButton != null) {
            waitingButton.setHtml(getBigButtonHtml(getCurrentlyWaitingTestsCount(), context.localization().getString("core.testing.planTestRun.waiting"), WAITING_NUM_LABEL_STYLE,
                    WAITING_LABEL_STYLE));
        }
    }

    /**
     * Returns true when nothing is pending or the user confirms discarding; returns false when the
     * user cancels.
     */
    public boolean canDiscardChangesIfAny() {
        if (hasUnsavedChanges()) {
            if (!context.browserProxy().confirm(context.localization().getString("form.message.discardChanges"))) {
                return false;
            }
        }
        return true;
    }

    public void refresh() {
        if (canDiscardChangesIfAny()) {
            // Asks the host to reload with a fresh, empty request and the full selection; the
            // pending saveRequest object itself is not cleared here.
            listener.needsRefresh(new SaveRequest(), selectedUris);
        }
    }

    private void close() {
        listener.closed();
    }

    /**
     * Marks URIs as added and cancels any pending removal of them. For URIs that were originally
     * waiting, the addition only undoes their removal.
     */
    public void add(Set<String> uris) {
        Set<String> urisWithoutRevisions = getUrisWithoutRevisions(uris);
        saveRequest.addedUris.addAll(urisWithoutRevisions);
        saveRequest.removedUris.removeAll(urisWithoutRevisions);
        // Example: A is originally waiting and pending removal. Adding A puts it in addedUris,
        // takes it out of removedUris, and then drops it from addedUris again, which leaves no
        // pending change for A.
        saveRequest.addedUris.removeAll(getOriginallyWaitingURIs());
        // A whole-case addition replaces any per-iteration edits for the same URIs.
        for (String uri : urisWithoutRevisions) {
            saveRequest.iterationChangesMap.remove(uri);
        }
        updateTestRunStatus();
        // The listener gets the URIs as passed in, still with their revisions.
        listener.testsAddedOrRemoved(uris);
    }

    /**
     * The mirror of add: removals are kept only for originally waiting URIs, and a URI that was
     * only pending addition simply leaves addedUris.
     */
    public void remove(Set<String> uris) {
        Set<String> urisWithoutRevisions = getUrisWithoutRevisions(uris);
        saveRequest.removedUris.addAll(urisWithoutRevisions);
        saveRequest.addedUris.removeAll(urisWithoutRevisions);
        // Example: B is not originally waiting and is pending addition. Removing B puts it in
        // removedUris and takes it out of addedUris; retainAll then drops it from removedUris,
        // which leaves nothing pending for B.
        saveRequest.removedUris.retainAll(getOriginallyWaitingURIs());
        for (String uri : urisWithoutRevisions) {
            saveRequest.iterationChangesMap.remove(uri);
        }
        updateTestRunStatus();
        listener.testsAddedOrRemoved(uris);
    }

    /**
     * Returns a HashSet, so the input's iteration order is not kept.
     */
    private static Set<String> getUrisWithoutRevisions(Set<String> uris) {
        Set<String> urisWithoutRevisions = new HashSet<String>();
        for (String uri : uris) {
            urisWithoutRevisions.add(JSUIObject.removeRevisionFromSubterraURI(uri));
        }
        return urisWithoutRevisions;
    }

    /**
     * Returns the live key set of statistics.waitingMap, not a copy, so callers must only read it.
     */
    private Set<String> getOriginallyWaitingURIs() {
        return statistics.waitingMap.keySet();
    }

    /**
     * Originally waiting URIs, plus pending additions, minus pending removals, built as a new set
     * on each call.
     */
    private Set<String> getCurrentlyWaitingURIs() {
        Set<String> waiting = new HashSet<String>(getOriginallyWaitingURIs());
        waiting.addAll(saveRequest.addedUris);
        waiting.removeAll(saveRequest.removedUris);
        return waiting;
    }

    /**
     * Counts waiting test records, not distinct test cases; a value set through
     * setWaitingTestsCount takes precedence.
     */
    private int getCurrentlyWaitingTestsCount() {
        if (waitingTestsCount != null) {
            return waitingTestsCount;
        }
        Set<String> waiting = new HashSet<String>(getOriginallyWaitingURIs());
        waiting.addAll(saveRequest.addedUris);
        waiting.removeAll(saveRequest.removedUris);
        int count = 0;
        // URIs without iteration edits count their recorded waiting records, or 1 when the URI has
        // none (a newly added case).
        for (String uri : waiting) {
            SaveRequest.IterationChanges iterationChanges = saveRequest.iterationChangesMap.get(uri);
            if (iterationChanges == null) {
                Integer value = statistics.waitingMap.get(uri);
                count += (value != null) ? value : 1;
            }
        }
        // Each URI with an iteration edit counts 1 when the whole case is added, 0 when it is
        // removed, and otherwise its number of not-executed iterations. Example: waitingMap {A=2,
        // C=1}, addedUris {B}, and an edit for C with 3 not-executed iterations give 2 + 1 + 3 =
        // 6.
        for (Map.Entry<String, SaveRequest.IterationChanges> entry : saveRequest.iterationChangesMap.entrySet()) {
            SaveRequest.IterationChanges iterationChanges = entry.getValue();
            if (iterationChanges != null) {
                if (iterationChanges.isAdded()) {
                    count++;
                } else if (!iterationChanges.isRemoved()) {
                    count += iterationChanges.getNotExecutedIterationsCount();
                }
            }
        }
        return count;
    }

    /**
     * Shows the test parameters editor only when exactly one item is selected and nothing selected
     * can be added, that is, the item is already waiting, executed or temporary; otherwise the
     * center and the parameters header are emptied.
     */
    protected void updateSelectionParameters() {
        if (context == null || testRunReference == null) {
            return;
        }
        if (selectedUris.size() == 1 && getUrisToAdd().isEmpty()) {
            final String uri = selectedUris.iterator().next();
            // Loads the section asynchronously and passes the live map of pending iteration edits,
            // so the section starts from the unsaved state.
            context.service().universalService().initialize(new TestParametersSection(uri, testRunReference, saveRequest.iterationChangesMap),
                    new RPCCallback<TestParametersSection>() {
                        @Override
                        public void callback(TestParametersSection result) {
                            parametersSection = result;
                            // Nothing is installed if the panel was never built or the service
                            // returned no section.
                            if (container != null && result != null) {
                                container.setCenter(result.getUiProxy(context));
                                parametersSectionHeader.setContent(result.getHeaderUiProxy());
                                parametersSection.registerChangeListener(new TestParametersSection.ChangeListener() {
                                    @Override
                                    public void changed(boolean iterationsCountChanged) {
                                        parametersSection.updateSaveRequest(saveRequest);
                                        updateSaveButtonStatus();
                                        updateWaitingStatistics();
                                        if (iterationsCountChanged) {
                                            updateRequiredTime();
                                            listener.testsAddedOrRemoved(Collections.singleton(uri));
                                        }
                                    }
                                });
                            }
                        }
                    });
        } else {
            if (container != null) {
                container.setCenter(context.create().composite().simplePanel());
            }
            if (parametersSectionHeader != null) {
                parametersSectionHeader.setContent(null);
            }
        }
    }

    /**
     * A save started from the button always runs with the server's planning query check turned on.
     */
    private void save() {
        saveRequest.skipPlanningQueryCheck = false;
        save(false);
    }

    protected void save(boolean skipPlanningQueryCheck) {
        saveRequest.skipPlanningQueryCheck = skipPlanningQueryCheck;
        // Persists the pending request. If the server reports that the planning query check
        // failed, the user is asked and, on confirmation, the same request is sent again with the
        // check skipped.
        context.service().universalService().persist(saveRequest, new RPCExtendedCallback<SaveRequest>(null, progressContainer, true) {
            @Override
            public void callback(SaveRequest result) {
                if (result.hasPlanningQueryCheckFailed()) {
                    if (JSSharedUtil.confirm(context.localization().getString("form.testrun.message.planningTestCasesOutOfQuery"), true)) {
                        save(true);
                    }
                } else {
                    // The request is cleared before notifying, so the host receives an empty
                    // request and reloads the saved state.
                    saveRequest.clear();
                    updateTestRunStatus();
                }
            }
        });
    }

    @Nullable
    public ResultOption getResultForDecoration(String uri) {
        uri = JSUIObject.removeRevisionFromSubterraURI(uri);

        if (saveRequest.addedUris.contains(uri)) {
            return ResultOption.NO_RESULT;
        }
        if (saveRequest.removedUris.contains(uri)) {
            return null;
        }
        SaveRequest.IterationChanges iterationChanges = saveRequest.iterationChangesMap.get(uri);
        if (iterationChanges != null) {
            if (iterationChanges.getNotExecutedIterationsCount() > 0) {
                return ResultOption.NO_RESULT;
            }
            return statistics.testResults.get(uri);
        }
        if (statistics.waitingMap.containsKey(uri)) {
            return ResultOption.NO_RESULT;
        }
        return statistics.testResults.get(uri);
    }

    /**
     * True when statistics holds a result for the revision-stripped URI; pending edits are not
     * considered.
     */
    public boolean hasExecutedTestRecord(@NotNull String uri) {
        uri = JSUIObject.removeRevisionFromSubterraURI(uri);

        if (statistics.testResults.get(uri) != null) {
            return true;
        }
        return false;
    }

    /**
     * A null listener is ignored, so the previous listener (initially a VoidListener) stays in
     * place.
     */
    public void setListener(Listener listener) {
        if (listener != null) {
            this.listener = listener;
        }
    }

    public boolean hasUnsavedChanges() {
        return !saveRequest.isEmpty();
    }

    /**
     * Drops all pending edits and brings the host, the parameters editor and the waiting count
     * back in line with the saved state.
     */
    public void clearUnsavedChanges() {
        saveRequest.clear();
        updateTestRunStatus();
        updateSelectionParameters();
        updateWaitingStatistics();
    }

    public Set<String> getUrisOutsideTestRunDocument() {
        return urisOutsideTestRunDocument;
    }

    public void setUrisOutsideTestRunDocument(Set<String> urisOutsideTestRunDocument) {
        this.urisOutsideTestRunDocument = urisOutsideTestRunDocument;
    }

    @NotNull
    public SaveRequest getSaveRequest() {
        return saveRequest;
    }

    @Nullable
    public Integer getWaitingTestsCount() {
        return waitingTestsCount;
    }

    @NotNull
    public Statistics getStatistics() {
        return ObjectUtils.notNull(statistics);
    }

    /**
     * The parameter is a primitive int, so this setter can install an override but cannot reset it
     * to null.
     */
    public void setWaitingTestsCount(int waitingTestsCount) {
        this.waitingTestsCount = waitingTestsCount;
    }

}
