/*
 * Runs a test case inside a chosen test run: the user picks a run and an iteration, enters actual
 * results, per-step verdicts and attachments in a step table, then sets an overall verdict and
 * comment while a timer tracks the duration. render defers loadExecuteTestPanel, which fetches an
 * ExecuteTestPanel through the universal service; installExecuteTestPanel stores it and its data,
 * createView builds the widgets, and initWidgets picks a test run and ends in updateView. Starting
 * passes through startExecution and ifCanExecuteInCurrentTestRun: a revision check, a parameters
 * check, a not-planned confirmation, then a modification check, and only then the timer. A verdict
 * goes through handleVerdict and executeTestCase to createTestRecord, which persists the panel and
 * installs the reloaded one. The timer fields, the modified flag and stepsTableData are shared by
 * all of these and reset by clearModifications.
 */
package com.cydevia.alm.ui.client.forms.extensions.executetest;

import com.google.gwt.event.dom.client.ChangeEvent;
import com.google.gwt.event.dom.client.ChangeHandler;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.event.dom.client.FocusEvent;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.user.client.Command;
import com.google.gwt.user.client.ui.FlexTable;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HorizontalPanel;
import com.google.gwt.user.client.ui.Image;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.RootPanel;
import com.google.gwt.user.client.ui.TextArea;
import com.google.gwt.user.client.ui.VerticalPanel;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.composite.ClientPanel;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.UiContextFactory;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.tracker.sidebar.testrun.planning.TestRunPlanningPanel;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.button.SharedRadioButtonGroup;
import com.cydevia.alm.shared.widget.button.SharedToggleButton;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSTestStep;
import com.cydevia.alm.tracker.web.js.internal.forms.SecureActionsDelegate;
import com.cydevia.alm.tracker.web.js.internal.forms.WorkItemPreview;
import com.cydevia.alm.ui.client.forms.extensions.AbstractFormExtensionWidget;
import com.cydevia.alm.ui.client.gwt.CydeviaTimer;
import com.cydevia.alm.ui.client.rpc.RPCExtendedCallback;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.client.widgets.ConfirmDialog;
import com.cydevia.alm.ui.client.widgets.EasyDialog;
import com.cydevia.alm.ui.client.widgets.J2JStoGWTWidget;
import com.cydevia.alm.ui.client.widgets.WatermarkedTextArea;
import com.cydevia.alm.ui.client.widgets.base.IWatermarkText;
import com.cydevia.alm.ui.client.widgets.basic.PopupButton;
import com.cydevia.alm.ui.client.widgets.basic.SinglePanel;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ExecuteTestExtensionWidget extends AbstractFormExtensionWidget<ExecuteTestExtensionData> {

    /**
     * Customization key holding the inverse of the checkbox: a stored true means auto-switching is
     * off, so an unset value leaves the checkbox checked.
     */
    private static final String EXECUTE_TEST_EXTENSION_AUTOSWITCHING = "execute_test_extension_enabled_autoswitching";
    /**
     * Used as a form-parameter key with the value "true" when the form is reloaded at another
     * revision.
     */
    static final String SKIP_TESTRUN_PARAM_CHECK = "skip";
    /**
     * Form-parameter key for the path of the test run that should be selected again after a
     * reload.
     */
    static final String EXPECTED_TESTRUN_AFTER_RELOAD = "expectedTestRun";
    /**
     * Root of the whole view; createView appends its DOM to this container, and RPC callbacks
     * receive it, which here keeps its height during progress and scrolls its overflow.
     */
    private final HTMLRPCAwareContainer container;
    private IWatermarkText commentTextArea;
    /**
     * Set by setData, then replaced by the data carried by each installed ExecuteTestPanel.
     */
    private ExecuteTestExtensionData data;
    private ExecuteTestPanel executeTestPanel;
    private VerdictSelector statusSelector;
    private AttachmentsAndRecentWidget attachments;
    private PopupButton testRunWidget;
    /**
     * True only between startTestCaseTimer and stopTestCaseTimer; many guards use it to decide
     * whether execution must be started first.
     */
    private boolean timerRunning;
    private CydeviaTimer timer;
    /**
     * Start of the current running stretch; non-null only while the timer runs, so it also counts
     * as a modification.
     */
    private Date startTime;
    private Label timeBox;
    private Label timeButtonLabel;
    /**
     * Milliseconds from earlier running stretches; the displayed time is this plus now minus
     * startTime.
     */
    private long elapsedTime;
    private Image timeButtonImage;

    /**
     * One entry per step row of the last built table, in step order, so index i matches
     * record.testSteps[i] and testStepsPreviousResults[i].
     */
    private class StepsResultTableData {
        public TextArea textArea;
        public HTML resultLabel;
        public AttachmentsAndRecentWidget stepAttachments;
    }

    /**
     * Cleared and refilled by every createTestStepsTable call, so it describes only the table
     * built last.
     */
    private List<StepsResultTableData> stepsTableData = new ArrayList<StepsResultTableData>();
    /**
     * Set by updateView when an executed record may be retested; while true and the timer is
     * stopped, verdict selection is refused with a warning.
     */
    private boolean isRetest;
    private HTML readOnlyComment;
    private FlexTable commentStatusPanel;
    protected Boolean retestAllowed;
    private SinglePanel timeButton;
    /**
     * Set by typing in a result area and by starting the timer; one of the inputs to isModified.
     */
    private boolean modified;
    private FlexTable testStepsEditTable;
    private JSCheckBox autoSwitchingCheckBox;
    private VerticalPanel testStepsTableContainer;
    /**
     * Zero-based iteration index to its toggle button, filled by createIterationPanel and searched
     * by the selection listener to map the selected button back to its index.
     */
    private LinkedHashMap<Integer, SharedToggleButton> iterationsButtons = new LinkedHashMap<Integer, SharedToggleButton>();
    /**
     * The iteration button last accepted; restored when the user refuses to discard changes.
     */
    private SharedToggleButton selectedButton;
    @NotNull
    private UiContext context;
    private VerticalPanel iterationWrapper;
    /**
     * Guard that makes the selection listener ignore the toggle it sets itself when restoring the
     * previous button.
     */
    protected boolean setByMe;
    @NotNull
    private SecureActionsDelegate secureActionsDelegate;
    @Nullable
    private TestRunReference expectedSelectedTestRun;

    public ExecuteTestExtensionWidget() {
        this.container = new HTMLRPCAwareContainer();
        this.container.preserveHeightDuringProgress();
        this.container.setStyles("overflow: auto;");
        this.context = UiContextFactory.getInstance();
        this.secureActionsDelegate = new SecureActionsDelegate();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        this.container.render(builder);
        context.browserProxy().scheduleTimeout(1, new Runnable() {
            public void run() {
                loadExecuteTestPanel(new Runnable() {
                    @Override
                    public void run() {
                        createView();
                    }
                }, data.getIteration());
            }

        });
    }

    /**
     * Builds a request panel from the current data, forcing the expected test run if one is
     * pending, and asks the universal service to initialize it; only from the success callback is
     * the result installed and the given callback run.
     */
    private void loadExecuteTestPanel(@NotNull final Runnable callback, int iteration) {
        if (this.expectedSelectedTestRun != null) {
            this.data.testRunReference = this.expectedSelectedTestRun;
        }
        ExecuteTestPanel panel = new ExecuteTestPanel(data);
        panel.setIterationIndex(iteration);

        this.context.service().universalService().initialize(panel, new RPCWidgetCallback<ExecuteTestPanel>(null, this.container, false) {
            @Override
            public void callback(ExecuteTestPanel result) {
                installExecuteTestPanel(result);
                callback.run();

            }
        });
    }

    private void installExecuteTestPanel(@NotNull ExecuteTestPanel newExecuteTestPanel) {
        this.executeTestPanel = newExecuteTestPanel;
        // Resets an out-of-range iteration index: with 3 results an index of 5 becomes 0.
        if (this.executeTestPanel.getIterationIndex() > this.executeTestPanel.getIterationResults().size()) {
            this.executeTestPanel.setIterationIndex(0);
        }
        this.data = executeTestPanel.data;

        // When the server reports an expected test run other than the first entry, that run is
        // moved to the front: a leading entry with no reference is dropped, any entry with the
        // same reference is removed, and the expected one is inserted at 0, so [none, A, B] with B
        // expected becomes [B, A].
        ExecuteTestExtensionData.TestRunStructure expectedTestRunStructure = newExecuteTestPanel.getExpectedTestRunStructure();
        if (expectedTestRunStructure != null //
                && !expectedTestRunStructure.reference.equals(data.testRuns.get(0).reference)) {
            if (this.data.testRuns.get(0).reference == null) {
                // remove empty test run
                this.data.testRuns.remove(0);
            }
            for (Iterator<ExecuteTestExtensionData.TestRunStructure> iterator = this.data.testRuns.iterator(); iterator.hasNext();) {
                ExecuteTestExtensionData.TestRunStructure testRunStructure = iterator.next();
                if (JSSharedUtil.areEqual(expectedTestRunStructure.reference, testRunStructure.reference)) {
                    iterator.remove();
                    break;
                }
            }
            this.data.testRuns.add(0, expectedTestRunStructure);
        }
    }

    /**
     * Builds the full layout once data is loaded; nothing is built when the container has no DOM,
     * and edit mode, bulk mode and baseline data show a message instead.
     */
    protected void createView() {
        if (container.getJDOM() == null) {
            return;
        }
        if (inEditMode) {
            showInEditModeMessage(container);
            return;
        }
        if (inBulkMode) {
            showInBulkModeMessage(container);
            return;
        }
        if (data.inBaseline) {
            showInErrorModeMessage(container, Localization.getString("extension.execute-test.error.notAvailable"));
            return;
        }

        VerticalPanel mainPanel = new VerticalPanel();
        mainPanel.setStylePrimaryName("cydevia-ExecuteTest-mainPanel");

        HorizontalPanel testRunSelector = createTestRunPanel();
        mainPanel.add(testRunSelector);

        HorizontalPanel contentPanel = new HorizontalPanel();
        iterationWrapper = new VerticalPanel();
        List<ExecuteTestPanel.IterationResult> iterations = executeTestPanel.getIterationResults();
        SharedPanel iterationPanel;
        // Iteration buttons appear only with more than one iteration; otherwise an empty panel
        // keeps iterationWrapper with exactly one child for updateView to replace.
        if (iterations.size() > 1) {
            iterationPanel = createIterationPanel();
        } else {
            iterationPanel = this.context.create().composite().verticalPanel();
        }
        iterationWrapper.add(((ClientPanel) iterationPanel).getGwtWidget());
        contentPanel.add(iterationWrapper);
        contentPanel.setCellHorizontalAlignment(iterationWrapper, HorizontalPanel.ALIGN_RIGHT);

        mainPanel.add(contentPanel);

        VerticalPanel subLayout = new VerticalPanel();
        subLayout.setStylePrimaryName("cydevia-ExecuteTest-subLayout");

        contentPanel.add(subLayout);
        contentPanel.setCellWidth(subLayout, "100%");
        contentPanel.setWidth("100%");
        contentPanel.addStyleName("cydevia-ExecuteTest-subLayoutFiller");

        // The first table is built editable from the head step templates; updateView replaces it
        // with the table matching the record state.
        testStepsEditTable = createTestStepsTable(this.executeTestPanel.headTestStepTemplates,
                this.executeTestPanel.headTestStepsLabels, this.executeTestPanel.headTestStepsTooltips, false);
        testStepsTableContainer = new VerticalPanel();
        testStepsTableContainer.setWidth("100%");
        testStepsTableContainer.add(testStepsEditTable);
        subLayout.add(testStepsTableContainer);

        Label testCaseVerdictLabel = new Label(Localization.getString("core.testing.testCaseVerdict"));
        testCaseVerdictLabel.setStylePrimaryName("cydevia-ExecuteTest-testCaseVerdictLabel");
        subLayout.add(testCaseVerdictLabel);

        commentStatusPanel = new FlexTable();
        commentStatusPanel.setStylePrimaryName("cydevia-ExecuteTest-commentStatusPanel");
        readOnlyComment = new HTML();
        readOnlyComment.setStylePrimaryName("cydevia-TextExtensionReadOnlyCommentArea");

        this.commentTextArea = createCommentArea();
        // The overall attachments widget gets no status options, unlike the per-step widgets, and
        // its status control is disabled; its recent-results menu fills the comment text.
        this.attachments = new AttachmentsAndRecentWidget(data.testCaseReference.id(), null, executeTestPanel.testCasePreviousResults,
                data.maxRecentItems);
        this.attachments.setEnableStatus(false);
        this.attachments.setRecentCallback(new ICallback<String>() {
            public void callback(String arg) {
                commentTextArea.setTextValue(arg);
            }
        });

        // Must come after the comment area, the read-only comment and the attachments exist,
        // because it places all three into the left cell of commentStatusPanel.
        setCommentAreaContentsWithAttachments(this.commentTextArea.getWidget(), this.readOnlyComment);

        commentStatusPanel.getFlexCellFormatter().setHorizontalAlignment(0, 0, HorizontalPanel.ALIGN_CENTER);
        commentStatusPanel.getFlexCellFormatter().setWidth(0, 0, "100%");

        VerticalPanel rightVerdictControlPanel = new VerticalPanel();
        // Assigns statusSelector, which the next line reads.
        createVerdictSelector();
        statusSelector.getWidget().setStylePrimaryName("cydevia-ExecuteTest-buttonsPanel");

        rightVerdictControlPanel.add(statusSelector.getWidget());
        HorizontalPanel autoSwitchPanel = new HorizontalPanel();
        autoSwitchPanel.setVerticalAlignment(HorizontalPanel.ALIGN_MIDDLE);
        autoSwitchPanel.setStylePrimaryName("cydevia-ExecuteTest-autoSwitchingPanel");
        Widget autoSwitchWidget = createAutoSwitchingWidget();
        autoSwitchPanel.add(autoSwitchWidget);
        Label label = new Label(Localization.getString("core.testing.skipToNextTest"));
        label.setStylePrimaryName("cydevia-ExecuteTest-autoSwitchingPanel-label");
        autoSwitchPanel.add(label);
        rightVerdictControlPanel.add(autoSwitchPanel);

        commentStatusPanel.setWidget(0, 1, rightVerdictControlPanel);

        commentStatusPanel.getFlexCellFormatter().setHorizontalAlignment(0, 1, HorizontalPanel.ALIGN_CENTER);

        commentStatusPanel.getFlexCellFormatter().setVerticalAlignment(0, 1, HorizontalPanel.ALIGN_TOP);
        subLayout.add(commentStatusPanel);

        // The panel is added to the root panel so GWT treats it as attached, then its element is
        // moved into the container; initWidgets comes last because updateView needs the time
        // button, selectors and iteration wrapper built above.
        RootPanel.get().add(mainPanel);
        container.getJDOM().appendChild(mainPanel.getElement());
        initWidgets();
    }

    /**
     * Builds one radio-style toggle button per iteration, toggling the one at the current index
     * and tinting each by its iteration status.
     */
    private SharedPanel createIterationPanel() {
        List<ExecuteTestPanel.IterationResult> iterations = this.executeTestPanel.getIterationResults();
        SharedPanel buttonPanel = this.context.create().composite().verticalPanel();
        buttonPanel.setStyleProperty("align", "right");
        final SharedRadioButtonGroup buttonGroup = new SharedRadioButtonGroup();
        buttonGroup.setSelectionListener(new SharedEventHandler() {

            @Override
            public void handle(@Nullable SharedEvent event) {
                // Ignores the change made below when the previous button is toggled back
                // programmatically.
                if (setByMe) {
                    return;
                }
                SharedToggleButton selectedButton = buttonGroup.getSelected();

                SharedToggleButton previousSelected = ExecuteTestExtensionWidget.this.selectedButton;
                // Finds the iteration index of the newly selected button; if changes exist and the
                // user declines to discard them, the previous button is toggled back and no
                // iteration change happens.
                for (Map.Entry<Integer, SharedToggleButton> entry : iterationsButtons.entrySet()) {
                    SharedToggleButton button = entry.getValue();
                    if (button != selectedButton) {
                        continue;
                    }
                    if (isModified() && !JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
                        if (previousSelected != null) {
                            setByMe = true;
                            try {
                                previousSelected.setToggled(true);
                            } finally {
                                setByMe = false;
                            }
                        }
                        return;
                    }
                    // The selected button is remembered only after the change is accepted, so a
                    // later refusal restores this one.
                    changeIteration(entry.getKey());
                    ExecuteTestExtensionWidget.this.selectedButton = selectedButton;
                    break;
                }

            }
        });
        // i is the zero-based iteration index; the label shows i + 1, so index 2 reads as
        // iteration 3.
        int i = 0;
        for (ExecuteTestPanel.IterationResult iterationResult : iterations) {
            final SharedToggleButton button = this.context.create().button().toggleTableBased();
            button.setStylePrimaryName("cydevia-ExecuteTest-iterationButton");

            button.workAsRadioButton(true);
            if (i == this.executeTestPanel.getIterationIndex()) {
                button.setToggled(true);
                this.selectedButton = button;
            }
            JSEnumOption status = null;
            // An iteration with a known status gets its color as the left border and its icon;
            // without one the in-progress icon is shown.
            String iterationStatusId = iterationResult.getStatusId();
            if (iterationStatusId != null) {
                status = getStatus(iterationStatusId);
            }

            if (status != null) {
                button.setStyleProperty("borderLeftColor", status.statusColor);
            }
            button.setIcon(status != null ? status.iconURL : "/cydevia/ria/images/enums/testrun_status_inprogress.png");

            button.setLabel(context.localization().getString("core.testing.iterations.numIteration", new String[] { String.valueOf(i + 1) }));
            buttonPanel.add(button);
            iterationsButtons.put(i, button);
            buttonGroup.registerButton(button);
            i++;
        }
        return buttonPanel;
    }

    /**
     * Clears timer, text and attachments before reloading so input from the old iteration is not
     * carried into the new one, then loads the panel for the chosen index and refreshes view and
     * recent menus.
     */
    private void changeIteration(int iteration) {
        clearModifications();
        Runnable callback = getIterationChangeCallback();
        executeTestPanel.setIterationIndex(iteration);
        loadExecuteTestPanel(callback, iteration);

    }

    @NotNull
    private Runnable getIterationChangeCallback() {
        return new Runnable() {
            @Override
            public void run() {
                updateView();
                updateRecentButtonFromData();
            }
        };
    }

    /**
     * Linear search of the status options, skipping null entries; returns null when no option has
     * the given id.
     */
    private JSEnumOption getStatus(@NotNull String statusId) {
        for (JSEnumOption option : this.data.statusOptions) {
            if (option != null) {
                if (statusId.equals(option.id)) {
                    return option;
                }
            }
        }
        return null;
    }

    /**
     * The left cell holds both the editable comment and its read-only HTML twin plus the overall
     * attachments; updateView decides which comment widget is visible.
     */
    private void setCommentAreaContentsWithAttachments(@NotNull Widget widget, @NotNull HTML readOnlyCommentArea) {
        VerticalPanel leftVerdictControlPanel = new VerticalPanel();
        leftVerdictControlPanel.setWidth("100%");

        leftVerdictControlPanel.add(widget);
        leftVerdictControlPanel.add(readOnlyCommentArea);

        Widget attachmentWidget = this.attachments.getWidget();
        attachmentWidget.setStylePrimaryName("cydevia-ExecuteTest-Attachments-TestRecord");
        leftVerdictControlPanel.add(attachmentWidget);

        this.commentStatusPanel.setWidget(0, 0, leftVerdictControlPanel);
    }

    /**
     * Returns an empty table styled like the one createTestStepsTable builds.
     */
    @NotNull
    public FlexTable createTestStepsResultsTable() {
        FlexTable table = new FlexTable();
        table.setCellSpacing(0);
        table.setStylePrimaryName("cydevia-ExecuteTest-testStepsTable");
        return table;
    }

    /**
     * Creates table of all test steps and fills it with appropriate widgets
     * 
     * @param testSteps
     *            list of test steps
     * @param testStepsLabels
     *            table headers for all test steps
     * @param testStepsTooltips
     *            table headers tooltips
     * @param readOnly
     *            this param is used in case, that all test steps are
     *            shown as test step readonly view (result, attachments...)
     */
    public FlexTable createTestStepsTable(@Nullable List<JSTestStep> testSteps, @Nullable List<String> testStepsLabels, @Nullable List<String> testStepsTooltips,
            boolean readOnly) {
        // Resetting here keeps stepsTableData aligned with the rows of the table being built.
        stepsTableData.clear();
        FlexTable table = new FlexTable();
        table.setCellSpacing(0);
        table.setStylePrimaryName("cydevia-ExecuteTest-testStepsTable");

        // No steps gives an empty table and an empty stepsTableData.
        if (testSteps == null || testSteps.size() == 0) {
            return table;
        }

        boolean first = true;
        int rowIndex = 0;
        boolean hasRowWithLabels = false;

        for (JSTestStep testStep : testSteps) {
            // Headers are written once, before the first step row, and only when labels exist;
            // data rows then start at row 1.
            if (first) {
                if (testStepsLabels != null && !testStepsLabels.isEmpty()) {
                    hasRowWithLabels = renderTableHeaders(table, rowIndex, testStep, testStepsLabels, testStepsTooltips);
                    rowIndex++;
                }
                first = false;
            }
            int colIndex = 0;
            // Column 0 shows the step id.
            Label testStepIdLabel = new Label(new StringBuilder(String.valueOf(testStep.id)).toString());
            testStepIdLabel.setStylePrimaryName("cydevia-ExecuteTest-testStepIdLabel");
            table.setWidget(rowIndex, colIndex, testStepIdLabel);
            table.getCellFormatter().setStylePrimaryName(rowIndex, colIndex, "cydevia-ExecuteTest-testStepsTableCell");
            colIndex++;

            String[] renderedValues;
            // Rendered values are used only when a test run is selected and they are non-empty;
            // otherwise the raw values are shown.
            if (data.testRunReference != null && testStep.renderedValues != null && testStep.renderedValues.length > 0) {
                renderedValues = testStep.renderedValues;
            } else {
                renderedValues = testStep.values;
            }

            if (renderedValues != null) {
                for (String value : renderedValues) {
                    HTML valueLabel = new HTML(value);
                    // Value columns start at 1, so with two values the row is id, value, value,
                    // actual result at column 3 and verdict at column 4.
                    valueLabel.setStylePrimaryName(colIndex == 1 ? "cydevia-ExecuteTest-valueLabelFirst" : "cydevia-ExecuteTest-valueLabel");
                    table.setWidget(rowIndex, colIndex, valueLabel);
                    table.getCellFormatter().setStylePrimaryName(rowIndex, colIndex, "cydevia-ExecuteTest-testStepsTableCell");
                    colIndex++;
                }
            }

            StepsResultTableData tableRow = new StepsResultTableData();

            // ActualResult text area
            final TextArea actualResultArea = createActualResultArea(testStep);
            // The text area and the result label are shown opposite each other, so edit mode shows
            // the area and read-only mode the label.
            actualResultArea.setVisible(!readOnly);
            actualResultArea.setReadOnly(readOnly);
            tableRow.textArea = actualResultArea;

            // to display actual result, when executeTestrun is done in read only mode
            HTML resultLabel = new HTML();
            resultLabel.setStylePrimaryName("cydevia-ExecuteTest-resultAreaReadOnly");
            resultLabel.setHTML(testStep.getActualResult());
            resultLabel.setVisible(readOnly);
            tableRow.resultLabel = resultLabel;

            // add result area and HTML result
            VerticalPanel verticalPanel = new VerticalPanel();
            verticalPanel.add(actualResultArea);
            verticalPanel.add(resultLabel);

            // Maps the table row back to the step index: with a header row, row 1 is step 0; steps
            // beyond the previous-results list get no recent results.
            int index = hasRowWithLabels ? rowIndex - 1 : rowIndex;
            List<ExecuteTestExtensionData.PreviousResult> recentResults = index < this.executeTestPanel.testStepsPreviousResults.size()
                    ? this.executeTestPanel.testStepsPreviousResults.get(index)
                    : null;
            // we need to place this widget to variable -> it has to be final
            // test step status selector will reference this widget and test step status changer will reference test step
            final AttachmentsAndRecentWidget attachments = createAttachmentsWidget(testStep, tableRow, actualResultArea, verticalPanel, recentResults, index);

            // add actual result column with attachments button
            table.setWidget(rowIndex, colIndex, verticalPanel);
            table.getCellFormatter().setStylePrimaryName(rowIndex, colIndex, "cydevia-ExecuteTest-testStepsTableCell");
            colIndex++;

            // test step status selector
            final VerdictSelector testStepStatusSelector = createTestStepStatusSelector(testStep, attachments);
            // The attachments widget's status menu forwards its choice to this step's verdict
            // selector.
            attachments.setStatusCallback(new ICallback<String>() {
                @Override
                public void callback(String arg) {
                    testStepStatusSelector.checkAndPerformSelection(arg);
                }
            });

            table.setWidget(rowIndex, colIndex, testStepStatusSelector.getWidget());
            // The selector starts at the step's stored status, or none when it has no status.
            testStepStatusSelector.setSelection((testStep.status != null) ? testStep.status.id : null);
            table.getCellFormatter().setStylePrimaryName(rowIndex, colIndex, "cydevia-ExecuteTest-testStepsTableCell");
            colIndex++;

            // prepare actual result to compare changes
            if (!readOnly) {
                testStep.setActualResult(actualResultArea.getValue());
            }

            rowIndex++;
            stepsTableData.add(tableRow);
        }
        return table;

    }

    /**
     * Writes the "#" column, one column per label with its tooltip and optional width, then the
     * actual-result and verdict columns; the header style is always put on row 0, and it always
     * reports true.
     */
    private boolean renderTableHeaders(@NotNull FlexTable table, int rowIndex, @NotNull JSTestStep testStep, List<String> testStepsLabels, List<String> testStepsTooltips) {
        boolean hasRowWithLabels = true;
        int colIndex = 0;

        table.getRowFormatter().setStylePrimaryName(0, "cydevia-ExecuteTest-testStepsTableHeader");
        table.setWidget(rowIndex, colIndex, createHeaderLabel("#", null));
        colIndex++;

        for (int i = 0; i < testStepsLabels.size(); i++) {

            String label = testStepsLabels.get(i);
            // Expects a tooltip entry for every label.
            String tooltip = testStepsTooltips.get(i);

            table.setWidget(rowIndex, colIndex, createHeaderLabel(label, tooltip));
            // A width is applied only when the first step has a non-empty widths list with an
            // entry at this position.
            if (testStep.widths != null && !testStep.widths.isEmpty() && testStep.widths.get(i) != null) {
                table.getCellFormatter().setWidth(rowIndex, colIndex, testStep.widths.get(i));
            }

            colIndex++;
        }

        // actual result - at least blank one
        table.setWidget(rowIndex, colIndex, createHeaderLabel(Localization.getString("core.testing.actualResult"), null));
        colIndex++;
        // result of actual result
        table.setWidget(rowIndex, colIndex, createHeaderLabel(Localization.getString("core.testing.testStepVerdict"), null));
        colIndex++;
        return hasRowWithLabels;
    }

    @NotNull
    private TextArea createActualResultArea(@NotNull final JSTestStep testStep) {
        final TextArea actualResultArea = new TextArea();
        actualResultArea.setValue(testStep.getActualResultForEdit());

        actualResultArea.addKeyUpHandler(new KeyUpHandler() {
            @Override
            public void onKeyUp(KeyUpEvent event) {
                testStep.setActualResult(actualResultArea.getValue());
                markModified();
            }
        });
        actualResultArea.addChangeHandler(new ChangeHandler() {
            @Override
            public void onChange(ChangeEvent event) {
                testStep.setActualResult(actualResultArea.getValue());
                markModified();
            }
        });

        actualResultArea.setStylePrimaryName("cydevia-ExecuteTest-resultArea");
        return actualResultArea;
    }

    @NotNull
    private AttachmentsAndRecentWidget createAttachmentsWidget(@NotNull final JSTestStep testStep, @NotNull final StepsResultTableData tableRow, @NotNull final TextArea actualResultArea,
            @NotNull VerticalPanel panel, @Nullable List<ExecuteTestExtensionData.PreviousResult> recentResults, int stepIndex) {
        final AttachmentsAndRecentWidget attachments = new AttachmentsAndRecentWidget(this.data.testCaseReference.id(), this.data.statusOptions, recentResults,
                this.data.maxRecentItems);

        attachments.attachmentCallback = new Runnable() {
            @Override
            public void run() {
                testStep.attachments = attachments.getAttachments();
            }
        };

        // Picking a recent result updates the text and the step but does not set the modified
        // flag.
        attachments.setRecentCallback(new ICallback<String>() {
            @Override
            public void callback(String arg) {
                actualResultArea.setValue(arg);
                testStep.setActualResult(actualResultArea.getValue());
            }
        });

        panel.add(attachments.getWidget());
        tableRow.stepAttachments = attachments;

        // Expects the step to carry a non-null attachment list.
        for (JSAttachment attachment : testStep.attachments) {
            attachments.addReadOnlyAttachment(attachment, this.executeTestPanel.getIterationIndex(), stepIndex);
        }

        // Focusing the result area reveals the attachment controls.
        actualResultArea.addFocusHandler(new FocusHandler() {

            @Override
            public void onFocus(FocusEvent event) {
                attachments.setControlPanelVisible(true);
            }
        });
        return attachments;
    }

    @NotNull
    private VerdictSelector createTestStepStatusSelector(final JSTestStep testStep, final AttachmentsAndRecentWidget attachments) {
        return new VerdictSelector(data.statusOptions, false).small().callback(new VerdictSelector.VerdictSelectorCallback() {

            public void handleSelection(@Nullable final String statusId, @NotNull final IJSCallback performSelectionCallback) {
                if (!timerRunning) {
                    if (isRetest) {
                        warnMustBeStartedForRetest();
                        return;
                    }
                }

                final IJSCallback finalCallback = new IJSCallback() {

                    public void callBack() {
                        performSelectionCallback.callBack();
                        testStepResultSelected(statusId);
                    }

                };

                // When stopped, a confirmation titled for paused or not-yet-started runs leads to
                // startExecution with the timer, and the selection is applied only if every start
                // check passes.
                if (!timerRunning) {
                    IJSCallback startCallback = new IJSCallback() {
                        @Override
                        public void callBack() {
                            startExecution(true, finalCallback);
                        }
                    };

                    ConfirmDialog.confirm(isPaused() ? Localization.getString("core.testing.testCaseIsNotResumedTitle")
                            : Localization.getString("core.testing.testCaseIsNotRunningTitle"), Localization.getString("core.testing.testCaseIsNotRunningMessage"),
                            Localization.getString("core.testing.testCaseIsNotRunningButton"), "executeTestrunExtension.startTestCase", startCallback);
                    return;
                }
                finalCallback.callBack();
            }

            // Resets the step status, then sets the option with the given id; an unknown id or
            // null leaves the step without a status.
            private void testStepResultSelected(@Nullable String statusId) {
                attachments.setControlPanelVisible(true);
                testStep.status = null;
                if (statusId == null) {
                    return;
                }
                for (JSEnumOption status : data.statusOptions) {
                    if (statusId.equals(status.id)) {
                        testStep.status = status;
                        break;
                    }
                }
            }

        });
    }

    @NotNull
    public Label createHeaderLabel(String label, String tooltip) {
        Label labelWidget = new Label(label);
        labelWidget.setStylePrimaryName("cydevia-ExecuteTest-testStepHeader");
        labelWidget.setTitle(tooltip);
        return labelWidget;
    }

    @NotNull
    private HorizontalPanel createTestRunPanel() {
        HorizontalPanel testRunPanel = new HorizontalPanel();

        testRunPanel.setHorizontalAlignment(HorizontalPanel.ALIGN_LEFT);
        testRunPanel.setStylePrimaryName("cydevia-ExecuteTest-bottomPanel");

        Image image = new Image("/cydevia/ria/images/testRunsOrange.png");
        image.setStylePrimaryName("cydevia-ExecuteTest-Testrun-image");
        testRunPanel.add(image);
        testRunPanel.setCellVerticalAlignment(image, HorizontalPanel.ALIGN_MIDDLE);

        Label label = new Label(Localization.getString("core.testing.currentTestRunLabel"));
        label.setStylePrimaryName("cydevia-ExecuteTest-label");
        testRunPanel.add(label);
        testRunPanel.setCellVerticalAlignment(label, HorizontalPanel.ALIGN_MIDDLE);

        this.testRunWidget = createTestRunsWidget();

        testRunPanel.add(testRunWidget);
        testRunPanel.setCellVerticalAlignment(testRunWidget, HorizontalPanel.ALIGN_MIDDLE);
        testRunPanel.setCellWidth(testRunWidget, "100%");

        this.timeBox = new Label("");
        this.timeBox.setStylePrimaryName("cydevia-ExecuteTest-timeBox");
        testRunPanel.add(this.timeBox);
        HorizontalPanel timeButtonLayout = new HorizontalPanel();
        this.timeButtonImage = new Image();
        this.timeButtonImage.setUrl("/cydevia/ria/images/control/control_play.png");
        this.timeButtonImage.setStylePrimaryName("cydevia-ExecuteTest-timeButtonImage");
        timeButtonLayout.add(timeButtonImage);
        this.timeButtonLabel = new Label(Localization.getString("core.testing.startTestCase"));
        this.timeButtonLabel.setStylePrimaryName("cydevia-ExecuteTest-timeButtonLabel");
        timeButtonLayout.add(timeButtonLabel);
        this.timeButton = new SinglePanel(timeButtonLayout);
        this.timeButton.setStylePrimaryName("cydevia-ExecuteTest-timeButton");
        this.timeButton.addClickHandler(new ClickHandler() {
            public void onClick(ClickEvent event) {
                timeButtonClicked();
            }
        });
        testRunPanel.add(this.timeButton);
        this.timeButton.setVisible(false);
        return testRunPanel;
    }

    /**
     * While running, a click pauses: the timer stops and the record is saved unsigned with paused
     * set, so auto-switching does not move on. Otherwise it starts execution with the timer.
     */
    private void timeButtonClicked() {
        if (this.timerRunning) {
            stopTestCaseTimer();
            createTestRecord(false, true);
        } else {
            startExecution(true, null);
        }
    }


    /**
     * Checks, in order, that a run is selected, that it is not finished and that the user may
     * execute it, each failing with its own warning; the remaining checks run in
     * ifCanExecuteInCurrentTestRun.
     */
    private void startExecution(final boolean startTimer, @Nullable final IJSCallback startedCallback) {
        if (!this.data.isTestRunSelected()) {
            showSelectTestRunWarning();
            return;
        }
        if (this.executeTestPanel.isTestRunFinished()) {
            showCannotExecuteInFinishedTestRunWarning();
            return;
        }
        if (!this.executeTestPanel.canExecuteTestRun()) {
            showDoNotHavePermissionToExecuteTestRunWarning();
            return;
        }
        ifCanExecuteInCurrentTestRun(new Runnable() {
            public void run() {
                // An already executed record is dropped first, so the run starts as a retest on a
                // blank record before the timer starts and the caller's callback runs.
                TestRecordStructure selectedRecord = ObjectUtils.notNull(getSelectedRecord());
                if (selectedRecord.isExecuted()) {
                    performRetest();
                }
                if (startTimer) {
                    startTestCaseTimer();
                }
                if (startedCallback != null) {
                    startedCallback.callBack();
                }
            }
        });
    }

    /**
     * Stops when a revision reload is started or parameters are missing; otherwise the not-planned
     * confirmation, then TestCaseModificationChecker, must pass before canCallback runs.
     */
    private void ifCanExecuteInCurrentTestRun(@NotNull final Runnable canCallback) {
        if (checkTestCaseReloadNeeded()) {
            return;
        }
        if (this.executeTestPanel.parametersMissing) {
            displayParametersMissingDialog();
            return;
        }
        confirmNotPlannedTestCase(new IJSCallback() {
            public void callBack() {
                new TestCaseModificationChecker(executeTestPanel, context, canCallback).execute();
            }
        });
    }

    /**
     * When confirmation is pending, a dialog names the test case and the run; executing clears the
     * pending flag on the panel, and cancelling closes the dialog without running the callback.
     */
    private void confirmNotPlannedTestCase(@NotNull final IJSCallback confirmedCallback) {
        if (this.executeTestPanel.executeConfirmationPending) {
            SharedDialog dialog = context.create().composite().dialog();

            dialog.title(context.localization().getString("core.testing.executeNotPlannedTestCase.title"));
            dialog.addContentContainerStyle("cydevia-ExecuteTest-confirmationDialog");

            String testCaseLink = this.data.testCaseLinkHtml;
            String testRunLink = ObjectUtils.notNull(this.data.getSelectedTestRun()).linkHtml;
            String contentHtml = context.localization().getString("core.testing.executeNotPlannedTestCase.text", new String[] { testCaseLink, testRunLink });
            dialog.setContent(context.create().simple().htmlLabel(contentHtml));
            dialog.addGreenButton(context.localization().getString("core.testing.executeNotPlannedTestCase.executeButton"), true).addClickHandler( //
                    new SharedEventHandler() {
                        @Override
                        public void handle(@Nullable SharedEvent event) {
                            executeTestPanel.executeConfirmationPending = false;
                            confirmedCallback.callBack();
                        }
                    });
            dialog.addButton(context.localization().getString("definition.cancel"), true);
            dialog.show(null);
        } else {
            confirmedCallback.callBack();
        }
    }


    /**
     * Only with a selected test run; returns the checker's answer, and a needed reload redisplays
     * the form at the given revision.
     */
    private boolean checkTestCaseReloadNeeded() {
        if (this.data.testRunReference != null) {
            TestCaseRevisionChecker checker = new TestCaseRevisionChecker(this.executeTestPanel, this.context, new TestCaseRevisionChecker.ReloadCallback() {
                public void reload(@Nullable String revision) {
                    reloadFormInRevision(revision);
                }
            });
            return checker.checkReloadNeeded();
        }
        return false;
    }

    /**
     * Passes the skip flag and the current run's path to the form, then redisplays it at the
     * revision; needs a selected test run, as checkTestCaseReloadNeeded ensures.
     */
    void reloadFormInRevision(@Nullable String revision) {
        WorkItemPreview checkedForm = (WorkItemPreview) this.form;
        if (checkedForm != null) {
            Map<String, String> params = new HashMap<String, String>();
            params.put(SKIP_TESTRUN_PARAM_CHECK, Boolean.TRUE.toString());
            params.put(EXPECTED_TESTRUN_AFTER_RELOAD, this.data.testRunReference.toPath());
            checkedForm.updateExecuteTestParameters(params);
            checkedForm.display(checkedForm.getData().getUri(), revision);
        }
    }

    /**
     * The text differs when the blocked action is a retest.
     */
    private void displayParametersMissingDialog() {
        SharedDialog dialog = context.create().composite().dialog();
        dialog.title(context.localization().getString("core.testing.parametersMissing.title"));
        if (isRetest) {
            dialog.setContent(context.create().simple().htmlLabel(context.localization().getString("core.testing.parametersMissingRetest.text")));
        } else {
            dialog.setContent(context.create().simple().htmlLabel(context.localization().getString("core.testing.parametersMissing.text")));
        }
        dialog.show(null);
        dialog.addButton(context.localization().getString("definition.close"), true);
    }

    /**
     * Dropping the record makes updateView treat the case as blank and build an editable table for
     * the new attempt.
     */
    private void performRetest() {
        this.executeTestPanel.record = null;
        updateView();
        isRetest = false;
    }

    @NotNull
    private Widget createAutoSwitchingWidget() {
        boolean autoSwitchingDisabled = UICustomizationManager.getBooleanData(EXECUTE_TEST_EXTENSION_AUTOSWITCHING);
        this.autoSwitchingCheckBox = new JSCheckBox(null, !autoSwitchingDisabled, false);
        this.autoSwitchingCheckBox.setValueChangedCallback(new IJSCallback() {
            public void callBack() {
                UICustomizationManager.setData(EXECUTE_TEST_EXTENSION_AUTOSWITCHING, !autoSwitchingCheckBox.isChecked());
            }
        });
        J2JStoGWTWidget checkboxWrapper = new J2JStoGWTWidget(autoSwitchingCheckBox);
        checkboxWrapper.addAttachHandler(new AttachEvent.Handler() {
            public void onAttachOrDetach(AttachEvent event) {
                if (event.isAttached()) {
                    JWindow.getTopLevelWindow().registerChild(autoSwitchingCheckBox);
                } else {
                    JWindow.getTopLevelWindow().unRegisterChild(autoSwitchingCheckBox);
                }
            }
        });
        return checkboxWrapper;
    }

    /**
     * Adds the running stretch to elapsedTime and reports whether the timer was running; with
     * 30000 ms stored and 12 s running, 42000 ms remain.
     */
    public boolean stopTestCaseTimer() {
        boolean wasTimer = false;
        if (this.timerRunning) {
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            wasTimer = true;
            this.timerRunning = false;
            this.timeButtonLabel.setText(Localization.getString("core.testing.resumeTestCase"));
            this.timeButtonImage.setUrl("/cydevia/ria/images/control/control_play.png");
            this.elapsedTime += new Date().getTime() - this.startTime.getTime();
            this.startTime = null;
        }
        return wasTimer;
    }

    /**
     * Marks the form modified, shows the time at once, then refreshes it every 1000 ms.
     */
    public void startTestCaseTimer() {
        markModified();
        this.startTime = new Date();
        this.timeButtonLabel.setText(Localization.getString("core.testing.pauseTestCase"));
        this.timeButtonImage.setUrl("/cydevia/ria/images/control/control_pause.png");
        countElapsedTimeAndUpdateTimeBox();
        this.timer = new CydeviaTimer() {

            public void run() {
                countElapsedTimeAndUpdateTimeBox();
            }

        };
        this.timer.scheduleRepeating(1000);
        this.timerRunning = true;
    }

    /**
     * A missing start time makes the computation fail inside the try, so the error is logged
     * instead of thrown.
     */
    public void countElapsedTimeAndUpdateTimeBox() {
        long currentDateInMilis = -1;
        long startTimeInMilis = -1;
        try {
            currentDateInMilis = new Date().getTime();
            startTimeInMilis = this.startTime.getTime();
            long t = this.elapsedTime + currentDateInMilis - startTimeInMilis;
            convertTimeAndUpdateTimeBox(t);
        } catch (Exception e) {
            Logger.error("Please, contact support: elapsedTime: " + elapsedTime + ", currentDate: " + currentDateInMilis + ", startTime: "
                    + (startTime == null ? "null" : "not null") + ": " + startTimeInMilis, e);

        }
    }

    private void convertTimeAndUpdateTimeBox(long t) {
        this.timeBox.setText(convertTimeToPrettyForm(t));
    }

    @NotNull
    private String convertTimeToPrettyForm(long t) {
        long time = t / 1000;
        int seconds = (int) (time % 60);
        int minutes = (int) ((time % 3600) / 60);
        int hours = (int) (time / 3600);

        String result = "";
        if (hours > 0) {
            result += hours;
            result += ":";
        }

        if (minutes < 10) {
            result += "0";
        }
        result += minutes;
        result += ":";

        if (seconds < 10) {
            result += "0";
        }
        result += seconds;

        return result;
    }

    @Nullable
    TestRecordStructure getSelectedRecord() {
        return this.executeTestPanel != null ? this.executeTestPanel.record : null;
    }

    @Override
    public void unregistered() {
        if (this.timer != null) {
            this.timer.cancel();
        }
        super.unregistered();
    }

    @NotNull
    private IWatermarkText createCommentArea() {
        IWatermarkText textArea = new WatermarkedTextArea();
        textArea.initWidgets(-1);
        return textArea;
    }

    @NotNull
    private PopupButton createTestRunsWidget() {
        PopupButton popupButton = new PopupButton(null);
        popupButton.setStylePrimaryName("cydevia-ExecuteTest-combo");
        return popupButton;

    }

    /**
     * Does nothing without a selected test run. Duration is stored in seconds, so 42000 ms becomes
     * 42.0, and status, comment, signature flag and overall attachments are copied into the record
     * before persistAndLoad.
     */
    private void createTestRecord(boolean signed, final boolean paused) {
        if (!this.data.isTestRunSelected()) {
            return;
        }
        this.data.elapsedTime = this.elapsedTime / 1000.0f;
        TestRecordStructure record = this.executeTestPanel.record;
        record.statusId = statusSelector.getSelection();
        record.comment = prepareComment();
        record.signed = signed;
        record.attachments = this.attachments.getAttachments();
        this.context.service().universalService().persistAndLoad(this.executeTestPanel,
                new RPCExtendedCallback<ExecuteTestPanel>(null, this.container, false) {

                    @Override
                    public void callback(ExecuteTestPanel newExecuteTestPanel) {
                        // With 3 iterations a save at index 1 moves to index 2 when auto-switching
                        // is on and the save is not a pause; a save at index 2 stays and shows the
                        // result read-only.
                        boolean isLastIteration = newExecuteTestPanel.getIterationIndex() == newExecuteTestPanel.getIterationResults().size() - 1;
                        boolean changingIteration = !isLastIteration && isAutoSwitchingEnabled() && !paused;
                        if (changingIteration) {
                            changeIteration(newExecuteTestPanel.getIterationIndex() + 1);
                        } else {
                            installExecuteTestPanel(newExecuteTestPanel);
                            clearModifications();
                            // When staying on the last iteration, auto-switching advances the
                            // table iterator to its next item.
                            if (isAutoSwitchingEnabled() && tableIterator != null && !paused) {
                                tableIterator.selectNext();
                            }
                            TestRecordStructure record = newExecuteTestPanel.record;
                            recreateTestStepsTable(record.testSteps, record.testStepsLabels, record.testStepsTooltips, true);
                            updateView();
                            updateRecentButtonFromData();
                        }

                        // The planning panel is told to refresh only when the saved run is the run
                        // of the current page.
                        TestRunReference contextTestRun = getContextTestRun(Collections.EMPTY_MAP);
                        if (ExecuteTestExtensionWidget.this.data.testRunReference.equals(contextTestRun)) {
                            JSClientMessageHandler.getInstance().publish(TestRunPlanningPanel.REFRESH_MESSAGE_TOPIC, contextTestRun);
                        }
                    }

                });
    }

    /**
     * Simple OK dialogs used when a start or verdict is not possible.
     */
    private void showSelectTestRunWarning() {
        EasyDialog.custom().title(Localization.getString("core.testing.selectTestRunWarningTitle")) //
                .text(Localization.getString("core.testing.selectTestRunWarning")) //
                .buttonGreen(Localization.getString("definition.ok"), null, null, true).show();
    }

    private void showCannotExecuteInFinishedTestRunWarning() {
        EasyDialog.custom().title(Localization.getString("core.testing.cannotExecuteInFinishedTestRun.title")) //
                .text(Localization.getString("core.testing.cannotExecuteInFinishedTestRun.text")) //
                .buttonGreen(Localization.getString("definition.ok"), null, null, true).show();
    }

    private void showDoNotHavePermissionToExecuteTestRunWarning() {
        EasyDialog.custom().title(Localization.getString("core.testing.doNotHavePermissionToExecuteTestRun.title")) //
                .text(Localization.getString("core.testing.doNotHavePermissionToExecuteTestRun.text")) //
                .buttonGreen(Localization.getString("definition.ok"), null, null, true).show();
    }

    @Nullable
    private String prepareComment() {
        String comment = commentTextArea.getTextValue();
        if (comment.trim().length() == 0) {
            comment = null;
        }
        return comment;
    }

    private boolean isAutoSwitchingEnabled() {
        // Requires createView to have built the checkbox.
        return this.autoSwitchingCheckBox.isChecked();
    }

    private void createVerdictSelector() {
        // Overall verdict selector: a retest without a running timer is refused only when the test
        // has step templates; otherwise selecting a verdict runs the start checks without starting
        // the timer, then applies the selection and saves through handleVerdict.
        this.statusSelector = new VerdictSelector(this.data.statusOptions, false).callback(new VerdictSelector.VerdictSelectorCallback() {

            public void handleSelection(@Nullable final String statusId, @NotNull final IJSCallback performSelectionCallback) {
                if (!ExecuteTestExtensionWidget.this.timerRunning //
                        && executeTestPanel.headTestStepTemplates != null //
                        && !executeTestPanel.headTestStepTemplates.isEmpty()) {
                    if (isRetest) {
                        warnMustBeStartedForRetest();
                        return;
                    }
                }

                IJSCallback finalCallback = new IJSCallback() {
                    public void callBack() {
                        performSelectionCallback.callBack();
                        handleVerdict();

                    }
                };
                if (!timerRunning) {
                    startExecution(false, finalCallback);
                } else {
                    finalCallback.callBack();
                }
            }
        });
    }

    private void initWidgets() {
        // With no expected run, the check counts as passed from the start; otherwise it passes
        // only if a menu entry matches.
        boolean expectedTestRunFound = this.expectedSelectedTestRun == null;
        for (int i = 0; i < this.data.testRuns.size(); i++) {
            final ExecuteTestExtensionData.TestRunStructure cur = this.data.testRuns.get(i);
            // Each menu item asks before discarding changes, then clears them, selects its run and
            // reloads the panel for it.
            this.testRunWidget.addItem(new PopupButton.Item(cur.label, cur.tooltip, null, "menuItemIcon", new Command() {

                public void execute() {
                    if (ExecuteTestExtensionWidget.this.isModified()
                            && !JSSharedUtil.confirm(Localization.getString("form.message.discardChanges"), true)) {
                        return;
                    }
                    clearModifications();
                    testRunWidget.setLabel(cur.label);
                    ExecuteTestExtensionWidget.this.data.testRunReference = cur.reference;
                    testRunSelected(true);

                }

            }));
            if (this.expectedSelectedTestRun != null && this.expectedSelectedTestRun.equals(cur.reference)) {
                this.testRunWidget.setLabel(cur.label);
                this.data.testRunReference = cur.reference;
                expectedTestRunFound = true;
            }
        }
        // A single entry without a reference means no test runs exist, shown as a hint on the
        // menu.
        if (this.data.testRuns.size() == 1 && this.data.testRuns.get(0).reference == null) {
            this.testRunWidget.setTitle(Localization.getString("core.testing.noTestRunsHint"));
        }
        // When the expected run is not among the entries, a no-selection placeholder is put first
        // unless one already is, and no run is selected.
        if (!expectedTestRunFound) {
            if (this.data.testRuns.get(0).reference != null) {
                this.data.testRuns.add(0, ExecuteTestExtensionData.TestRunStructure.getNotSelectedTestRun());
            }
            this.testRunWidget.setLabel(this.data.testRuns.get(0).label);
            this.data.testRunReference = null;
        }
        // Clears the expectation and the form's outside parameters so they do not apply to later
        // loads.
        testRunSelected(false);
        this.expectedSelectedTestRun = null;
        if (this.form != null) {
            // clear the parameters passed to the form from outside
            ((WorkItemPreview) this.form).updateExecuteTestParameters(Collections.<String, String> emptyMap());
        }

    }

    /**
     * Rebuilds iteration buttons, then picks a mode: no record, or one neither paused nor with a
     * status, gets a blank editable form; otherwise the record is shown read-only, switched back
     * to editable when paused.
     */
    private void updateView() {
        TestRecordStructure record = getSelectedRecord();
        clearModifyMark();
        List<ExecuteTestPanel.IterationResult> iterations = this.executeTestPanel.getIterationResults();
        SharedPanel iterationPanel;
        if (iterations.size() > 1) {
            iterationPanel = createIterationPanel();
        } else {
            iterationPanel = this.context.create().composite().verticalPanel();
        }
        // add new one
        iterationWrapper.clear();
        iterationWrapper.add(((ClientPanel) iterationPanel).getGwtWidget());

        if ((record == null) || ((!(record.isPaused())) && (record.statusId == null))) {
            record = createBlankDataIfNeeded();
            if (record != null) {
                // A blank record exists only when a test run is selected; without one the head
                // templates are shown.
                recreateTestStepsTable(record.testSteps, record.testStepsLabels, record.testStepsTooltips, false);
            } else {
                recreateTestStepsTable(executeTestPanel.headTestStepTemplates, executeTestPanel.headTestStepsLabels,
                        executeTestPanel.headTestStepsTooltips, false);
            }
            // The start label is reset only when nothing is modified, so an ongoing run keeps its
            // label.
            if (!this.modified) {
                this.timeButtonLabel.setText(Localization.getString("core.testing.startTestCase"));
            }
            // Clears rows and head templates so the blank form shows no earlier results, statuses
            // or attachments.
            for (int i = 0; i < this.stepsTableData.size(); i++) {
                StepsResultTableData tableRow = this.stepsTableData.get(i);
                tableRow.stepAttachments.clearAttachments();
                tableRow.resultLabel.setVisible(false);
                tableRow.textArea.setVisible(true);
            }

            if (executeTestPanel.headTestStepTemplates != null) {
                for (JSTestStep step : executeTestPanel.headTestStepTemplates) {
                    step.setActualResult(null);
                    step.status = null;
                    step.attachments.clear();
                }
            }

            this.statusSelector.setSelection(null);
            this.commentTextArea.setTextValue("");
            this.readOnlyComment.setHTML("");
            this.commentTextArea.setWatermarkText(Localization.getString("core.testing.newCommentWatermark"));
            this.commentTextArea.getWidget().setVisible(true);
            this.readOnlyComment.setVisible(false);
            this.attachments.clearAttachments();
            this.attachments.setControlPanelVisible(true);
            this.timeButton.setVisible(true);
            this.isRetest = false;
            return;
        }
        recreateTestStepsTable(record.testSteps, record.testStepsLabels, record.testStepsTooltips, true);
        // A paused record restores its duration in seconds as elapsed milliseconds, so 42.5
        // becomes 42500 and the timer resumes from there.
        if (record.isPaused()) {
            timeButtonLabel.setText(Localization.getString("core.testing.resumeTestCase"));
            timeButton.setVisible(true);
            this.elapsedTime = new Float(record.duration == null ? 0 : record.duration * 1000.0f).longValue();
            convertTimeAndUpdateTimeBox(this.elapsedTime);

        } else {
            // Executed records offer a retest only when allowed; otherwise the time button is
            // hidden.
            if (this.data.retestAllowed) {
                if (!this.modified) {
                    if (record.statusId != null) {
                        this.timeButtonLabel.setText(Localization.getString("core.testing.retestTestCase"));
                    }
                }
                this.isRetest = true;
                this.timeButton.setVisible(true);
            } else {
                this.timeButton.setVisible(false);
            }
        }
        this.commentTextArea.setTextValue(record.commentPlain);
        this.readOnlyComment.setHTML(record.comment);
        this.statusSelector.setSelection(record.statusId);
        this.attachments.setControlPanelVisible(false);
        this.attachments.clearAttachments();
        this.attachments.addReadOnlyAttachments(record.attachments, this.executeTestPanel.getIterationIndex(), -1);
        this.commentTextArea.getWidget().setVisible(false);
        this.readOnlyComment.setVisible(true);
        // A paused panel switches table, comment and attachments back to editable via
        // initPausedMode.
        if (isPaused()) {
            initPausedMode(record);
        }
    }

    private void clearModifyMark() {
        this.modified = false;
    }

    private void recreateTestStepsTable(@NotNull List<JSTestStep> testSteps, @NotNull List<String> testStepsLabels, @NotNull List<String> testStepsTooltips, boolean readOnly) {
        // Replacing the table also rebuilds stepsTableData through createTestStepsTable.
        testStepsTableContainer.clear();
        testStepsTableContainer.add(createTestStepsTable(testSteps, testStepsLabels, testStepsTooltips, readOnly));
    }

    /**
     * Rebuilds the table editable and re-adds stored attachments as removable; row i takes its
     * attachments from record.testSteps[i].
     */
    private void initPausedMode(@NotNull TestRecordStructure record) {
        recreateTestStepsTable(record.testSteps, record.testStepsLabels, record.testStepsTooltips, false);
        for (int i = 0; i < this.stepsTableData.size(); i++) {
            StepsResultTableData tableRow = this.stepsTableData.get(i);
            JSTestStep testStep = record.testSteps.get(i);
            tableRow.stepAttachments.clearAttachments();
            for (JSAttachment attachment : testStep.attachments) {
                tableRow.stepAttachments.addRemovableAttachment(attachment, this.executeTestPanel.getIterationIndex(), i);
            }
        }
        this.commentTextArea.getWidget().setVisible(true);
        this.readOnlyComment.setVisible(false);
        this.attachments.clearAttachments();
        for (JSAttachment attachment : record.attachments) {
            this.attachments.addRemovableAttachment(attachment, this.executeTestPanel.getIterationIndex(), -1);
        }
        this.attachments.setControlPanelVisible(true);
        this.timeButton.setVisible(true);
    }

    @Override
    public void setData(Set<String> objectUris, LinkedHashMap<String, String> attributes, ExecuteTestExtensionData dataNew) {
        this.data = dataNew;
        if (!dataNew.testRuns.isEmpty()) {
            dataNew.testRunReference = dataNew.testRuns.get(0).reference;
        }
    }

    /**
     * Without a run the selection is reset and a warning shown; otherwise the timer stops first so
     * its time is included in the record.
     */
    private void handleVerdict() {
        if (!this.data.isTestRunSelected()) {
            this.statusSelector.setSelection(null);
            showSelectTestRunWarning();
            return;
        }
        final boolean wasTimer = stopTestCaseTimer();

        TestRecordStructure selectedRecord = getSelectedRecord();
        final String previousStatusId = selectedRecord == null ? null : selectedRecord.statusId;
        // A record with a verdict is overwritten only when retest is allowed; if the timer was not
        // running the user must confirm, and refusing or a disallowed retest restores the previous
        // verdict.
        if (previousStatusId != null) {
            if (!this.data.retestAllowed) {
                EasyDialog.custom().title(Localization.getString("core.testing.retestNotAllowedTitle")) //
                        .text(Localization.getString("core.testing.retestNotAllowed", this.data.testCaseReference.id(), this.data.testRunReference.id())).buttonGreen(Localization.getString("definition.ok"), null, null, true).show();
                this.statusSelector.setSelection(previousStatusId);
            } else if (!wasTimer) {
                ConfirmDialog.confirm(Localization.getString("core.testing.doYouWantOverrideTestRecordTitle"), //
                        Localization.getString("core.testing.doYouWantOverrideTestRecord"), //
                        Localization.getString("core.testing.rewrite.confirm.button"), //
                        "executeTestrunExtension.rewriteTestrunStatus", //
                        new IJSCallback() {
                            @Override
                            public void callBack() {
                                executeTestCase(previousStatusId);
                            }
                        }, //
                        new IJSCallback() {
                            @Override
                            public void callBack() {
                                statusSelector.setSelection(previousStatusId);
                            }
                        });
            } else {
                executeTestCase(previousStatusId);
            }
        } else {
            executeTestCase(previousStatusId);
        }
    }

    private void executeTestCase(@Nullable final String previousStatusId) {
        // Runs needing a signature go through the secure-action delegate, saving a signed record
        // on success and restoring the previous verdict on cancel; others save unsigned.
        ExecuteTestExtensionData.TestRunStructure testRun = this.data.getSelectedTestRun();
        if (testRun != null && testRun.requiresSignature()) {
            final SecureActionsDelegate.SecureRunnable okCallback = new SecureActionsDelegate.SecureRunnable() {
                @Override
                public void run(boolean signed) {
                    createTestRecord(true, false);
                }
            };
            final IJSCallback cancelCallback = new IJSCallback() {
                public void callBack() {
                    statusSelector.setSelection(previousStatusId);
                }
            };
            this.secureActionsDelegate.handleSecureActionInternal(okCallback, cancelCallback);
        } else {
            createTestRecord(false, false);
        }
    }

    /**
     * Stores the selected run's path under a customization key; a changed run reloads the panel
     * and checks the revision before updating the view.
     */
    private void testRunSelected(boolean changed) {
        if (this.data.testRunReference != null) {
            UICustomizationManager.setData("currentTestRun", this.data.testRunReference.toPath());
        }
        if (changed) {
            loadExecuteTestPanel(new Runnable() {
                public void run() {
                    checkTestCaseReloadNeeded();
                    updateView();
                }
            }, this.data.getIteration());
        } else {
            updateView();
        }
    }

    boolean isPaused() {
        // False while no panel is installed.
        if (this.executeTestPanel != null) {
            if (this.executeTestPanel.isPaused()) {
                return true;
            }
        }
        return false;
    }

    @Nullable
    private TestRecordStructure createBlankDataIfNeeded() {
        if (this.data.testRunReference != null) {
            if (this.executeTestPanel.record == null) {
                return createBlankDataForCurrentTestrun();
            }
            return this.executeTestPanel.record;
        }
        return null;
    }

    @NotNull
    private TestRecordStructure createBlankDataForCurrentTestrun() {
        TestRecordStructure record = new TestRecordStructure();
        record.testSteps = new ArrayList<JSTestStep>();
        if (this.executeTestPanel.headTestStepTemplates != null) {
            for (JSTestStep blankTestStep : this.executeTestPanel.headTestStepTemplates) {
                JSTestStep step = new JSTestStep();
                step.id = blankTestStep.id;
                step.values = blankTestStep.values;
                step.labels = blankTestStep.labels;
                step.widths = blankTestStep.widths;
                step.renderedValues = blankTestStep.renderedValues;

                record.testSteps.add(step);
            }
        }

        if (this.executeTestPanel.headTestStepsLabels != null) {
            record.testStepsLabels = new ArrayList<String>(this.executeTestPanel.headTestStepsLabels);
        }

        if (this.executeTestPanel.headTestStepsTooltips != null) {
            record.testStepsTooltips = new ArrayList<String>(this.executeTestPanel.headTestStepsTooltips);
        }

        this.executeTestPanel.record = record;
        return record;
    }

    @Override
    public boolean isModified() {
        TestRecordStructure selectedRecord = getSelectedRecord();
        if ((this.startTime != null) || this.timerRunning || ((this.elapsedTime != 0) && (selectedRecord != null) && (!selectedRecord.isPaused())) || this.modified) {
            return true;
        }
        if ((this.commentTextArea != null) && (selectedRecord != null) && (!JSSharedUtil.areStringsEqual(selectedRecord.commentPlain, this.commentTextArea.getTextValue()))) {
            return true;
        }
        for (StepsResultTableData data : this.stepsTableData) {
            if ((data.stepAttachments != null) && (data.stepAttachments.isModified())) {
                return true;
            }
        }
        if ((this.attachments != null) && (this.attachments.isModified())) {
            return true;
        }
        return false;
    }

    /**
     * Updates recent menus for the overall widget and for each step that has both a row and
     * previous results.
     */
    private void updateRecentButtonFromData() {
        this.attachments.updateRecentMenuItems(executeTestPanel.testCasePreviousResults);
        for (int i = 0; i < Math.min(this.stepsTableData.size(), this.executeTestPanel.testStepsPreviousResults.size()); i++) {
            List<ExecuteTestExtensionData.PreviousResult> testStepPreviousResutls = this.executeTestPanel.testStepsPreviousResults.get(i);

            StepsResultTableData stepTableData = this.stepsTableData.get(i);
            stepTableData.stepAttachments.updateRecentMenuItems(testStepPreviousResutls);
        }
        this.attachments.updateMaxRecentItems(this.data.maxRecentItems);
    }

    /**
     * Stops the timer and resets time, flag, text fields, attachments and the time display; the
     * comment falls back to the record's plain comment.
     */
    private void clearModifications() {
        stopTestCaseTimer();
        clearModifyMark();
        this.elapsedTime = 0;
        this.timerRunning = false;
        this.startTime = null;
        clearTextFields();
        clearAttachments();
        this.timeBox.setText("");
    }

    private void clearTextFields() {
        TestRecordStructure record = getSelectedRecord();
        this.commentTextArea.setTextValue(record != null ? record.commentPlain : "");
        for (StepsResultTableData data : this.stepsTableData) {
            data.textArea.setText(null);
        }
    }

    private void clearAttachments() {
        this.attachments.clearAttachments();
        for (StepsResultTableData data : this.stepsTableData) {
            data.stepAttachments.clearAttachments();
        }
    }

    private void markModified() {
        this.modified = true;
    }

    /**
     * Shown when a retest verdict is chosen before execution is started.
     */
    private void warnMustBeStartedForRetest() {
        ConfirmDialog.warning(Localization.getString("core.testing.startRetestTestCaseRequiredTitle"), //
                Localization.getString("core.testing.startRetestTestCaseRequired"), //
                Localization.getString("core.testing.startRetestTestCaseRequiredOkButton"), //
                "executeTestrunExtension.executionStartRequired", //
                null);

    }

    /**
     * The resolved run is applied on the next panel load.
     */
    public void setParameters(@Nullable Map<String, String> parameters) {
        this.expectedSelectedTestRun = getContextTestRun(parameters);
    }

    @Nullable
    private TestRunReference getContextTestRun(@Nullable Map<String, String> parameters) {
        return TestRunParameterChecker.getTestRunToSelect(NavigationControler.getInstance().getCurrentPage(), parameters);
    }

    @NotNull
    public UiContext getContext() {
        return this.context;
    }

    @Nullable
    ExecuteTestExtensionData getData() {
        return this.data;
    }

    @Nullable
    ExecuteTestPanel getPanel() {
        return executeTestPanel;
    }

}
