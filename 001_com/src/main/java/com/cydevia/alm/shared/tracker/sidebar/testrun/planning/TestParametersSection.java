/*
 * Builds the test-parameters sidebar section for one test case of a test run and keeps the pending
 * iteration edits for saving. On the server, initialize checks read and modify rights and builds a
 * list of Iteration objects. These come from the run's test records, with values taken from each
 * record or inherited from the run, or they are restored from unsaved changes in the shared
 * iteration-changes map. On the client, getUiProxy uses that state to build a header with an
 * add-iteration button and a grid holding one IterationPanel per iteration. Adding, removing or
 * editing an iteration calls fireChanged, which copies panel edits back, rewrites the map entry
 * for this test case and notifies the registered ChangeListener.
 */
package com.cydevia.alm.shared.tracker.sidebar.testrun.planning;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.parameter.Parameter;
import com.cydevia.alm.shared.api.model.parameter.ParametersAndDefinitionsField;
import com.cydevia.alm.shared.api.model.parameter.ParametersField;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordStep;
import com.cydevia.alm.shared.api.model.tr.record.TestStepResult;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.sidebar.SectionSeparator;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCell;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.portal.shared.testparameters.JSTestParameter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestParametersSection implements CanBeInitializedOnServer, HasUiProxy {

    public static double HEADER_HEIGHT = 50;

    /**
     * Ids of the run's selectTestCasesBy option under which checkCanModify allows editing; any
     * other option, or no readable option, leaves the section read-only.
     */
    private static @NotNull Collection<String> allowedSelectTestCasesByIds = Arrays.asList("manualSelection", "staticLiveDoc", "staticQueryResult");

    private TestRunReference testRunReference;
    private String uri;
    /**
     * Parameter names of the test case's current revision; they seed the no-record iteration and
     * every iteration added through the button.
     */
    private ReadOnlyStrictList<String> currentUsedParameterNames;
    private Duration testCaseInitialEstimate;
    /**
     * Holds persisted, restored and newly added iterations; a persisted iteration stays here after
     * its panel is removed, so processParameters can still see it.
     */
    private List<Iteration> iterations = new ArrayList<>();
    private boolean canModify;
    private boolean canRead;

    // Whether new iterations can be added; a single iteration without parameters is hidden when this is false.
    private boolean canAddIteration;

    /**
     * Map shared with the caller and later handed to SaveRequest, keyed by the test case URI with
     * its revision removed.
     */
    private Map<String, SaveRequest.IterationChanges> iterationChangesMap;
    private transient ChangeListener changeListener;
    /**
     * Set when the URI yields no work item, read access is missing, or only one parameterless
     * iteration exists and none can be added; it hides the header and skips building panels.
     */
    private boolean empty;

    private transient UiContext context;
    private transient SharedPanel header;
    private transient SharedScrollPanel container;
    private transient SharedButton addIterationButton;
    private transient SharedGrid parametersGrid;
    private transient List<IterationPanel> iterationPanels;

    protected TestParametersSection() {
    }

    /**
     * @param uri used to find persisted parameters for this test case
     */
    protected TestParametersSection(@NotNull String uri, @NotNull TestRunReference testRunReference, @NotNull Map<String, SaveRequest.IterationChanges> iterationChangesMap) {
        this.uri = uri;
        this.testRunReference = testRunReference;
        this.iterationChangesMap = iterationChangesMap;
    }

    @GwtIncompatible
    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        TestRun testRun = transaction.testRuns().getBy().reference(testRunReference);
        WorkItemReference reference = JSWorkItem.getReferenceFromUri(uri);
        // Without a work item reference nothing else is initialized, so canRead, canModify and the
        // iteration list keep their defaults.
        if (reference == null) {
            empty = true;
            return;
        }
        WorkItem workItem = transaction.workItems().getBy().reference(reference);
        // Read rights are checked before anything else is loaded; a failing check leaves the
        // section empty.
        checkCanRead(testRun, workItem);
        if (!canRead) {
            empty = true;
            return;
        }

        checkCanModify(testRun);
        currentUsedParameterNames = workItem.testCase().usedParameterNames();
        // Adding needs at least one used parameter name, because a new iteration is seeded only
        // with these names.
        canAddIteration = canModify && !currentUsedParameterNames.isEmpty();
        ParametersAndDefinitionsField testRunParameters = testRun.fields().testParameters();

        //No changes in iterations
        SaveRequest.IterationChanges iterationChanges = iterationChangesMap.get(JSUIObject.removeRevisionFromSubterraURI(uri));
        // An entry marked added or removed is handled like a missing one, and the iterations are
        // rebuilt from persisted records; only an entry with neither flag has its
        // modifiedIterations reused as they are.
        if (iterationChanges == null || iterationChanges.isAdded() || iterationChanges.isRemoved()) {
            // The estimate is captured only on this path; processParameters copies it into a map
            // entry it creates.
            testCaseInitialEstimate = (Duration) workItem.fields().initialEstimate().getIfCan();
            IterableWithSize<TestRecord> records = testRun.fields().records().byTestCase(reference.toPath());
            if (!records.isEmpty()) {
                //For given test case run id can have many iterations - test records stored in list
                int iterationIndex = 0;
                // Each record becomes one iteration whose persisted index is its position in the
                // records, 0, 1, 2 and so on.
                for (TestRecord record : records) {
                    //When the changes in iterations are saved, we need to have if persisted, because we are updating only iterations
                    iterations.add(initializeIteration(currentUsedParameterNames, testRunParameters, record, iterationIndex++));
                }
                //If any iteration is executed, then all previous iterations cannot be removed
                boolean removeDisabled = false;
                // Walks from the last iteration to the first. For records A, B, C with only B
                // executed: C is not executed, B sets the flag, and A is marked remove-disabled.
                // The executed iteration itself and the later C are not marked by this loop.
                for (ListIterator<Iteration> it = iterations.listIterator(iterations.size()); it.hasPrevious(); ) {
                    Iteration iteration = it.previous();
                    if (!removeDisabled) {
                        removeDisabled = iteration.isExecuted();
                    } else {
                        iteration.setRemoveDisabled(removeDisabled);
                    }
                }
            } else {
                //If there are no persisted iterations, show a single iteration with the currently used parameter names
                iterations.add(initializeIteration(currentUsedParameterNames, testRunParameters, null, 0));
            }
        } else {
            //Restore the iterations from the unsaved changes
            for (Iteration iteration : iterationChanges.modifiedIterations) {
                iterations.add(iteration);
            }
        }
        // Example: a test case with no used parameter names and no records yields one iteration
        // without parameters and canAddIteration false, so the section is marked empty.
        if (iterations.size() == 1 && iterations.get(0).getParameters().isEmpty() && !canAddIteration) {
            empty = true;
        }
    }

    /**
     * Collects parameter names from the record's referenced revision or the current one, plus the
     * names stored on the record, with the set dropping duplicates. The names are sorted
     * alphabetically. Each value comes from the record if non-blank, otherwise from the run and is
     * marked inherited. Example: names b, a; the record has a=1 and the run has b=2, giving a=1
     * not inherited and b=2 inherited.
     */
    private @NotNull Iteration initializeIteration(@NotNull ReadOnlyStrictList<String> currentUsedParameterNames, @NotNull ParametersAndDefinitionsField testRunParameters, @Nullable TestRecord record, int iterationIndex) {
        Iteration result = new Iteration();
        ParametersField recordParameters = null;
        StrictCollection<String> parameterNames = new StrictHashSet<>();
        if (record != null) {
            // Only iterations built from a record get a persisted index.
            result.setPersistedIndex(iterationIndex);
            result.setPartiallyExecuted(hasSomeTestResult(record));
            // Executed means the record is neither paused nor planned.
            result.setExecuted(!record.isPaused() && !record.isPlanned());
            recordParameters = record.fields().testParameters();
            WorkItem testCase = ObjectUtils.notNull(record.fields().testCase().get());

            //Parameter values are taken from the test record, or, if there are no such values,
            // test run parameters are applied
            if (testCase.getReference().requestedRevision() != null) {
                //In case the test case is referenced in a specific revision, we use parameter names from this revision
                parameterNames.addAll(testCase.testCase().usedParameterNames());
            } else {
                //Otherwise, we use current revision parameter names as the most likely set (of parameter names for work item)
                parameterNames.addAll(currentUsedParameterNames);
            }
            parameterNames.addAll(getParameterNames(record));
        } else {
            parameterNames.addAll(currentUsedParameterNames);
        }
        StrictList<String> sortedParameterNames = new StrictListImpl<>(parameterNames);
        Collections.sort(sortedParameterNames.asList(), StringUtils.alphabeticalComparator());
        for (String name : sortedParameterNames) {
            JSTestParameter parameter = new JSTestParameter(name, null);
            if (recordParameters != null) {
                // Blank or whitespace-only record values count as missing, so the run value can
                // still apply.
                String recordValue = (String) recordParameters.value(name);
                if (!StringUtils.isEmptyTrimmed(recordValue)) {
                    parameter.setValue(recordValue);
                }
            }
            // The check on partial execution means a paused record with step results keeps blank
            // values rather than taking the run's.
            if (parameter.getValue() == null && !result.isPartiallyExecuted()) {
                //Partially executed iteration cannot inherit values from the test run
                String testRunValue = (String) testRunParameters.value(name);
                if (!StringUtils.isEmptyTrimmed(testRunValue)) {
                    parameter.setValue(testRunValue);
                    parameter.setInherited(true);
                }
            }
            result.getParameters().add(parameter);
        }
        return result;
    }

    /**
     * Returns the names of the parameters stored on the record, in record order; the caller's set
     * removes repeats.
     */
    @NotNull
    private StrictList<String> getParameterNames(@NotNull TestRecord record) {
        StrictList<String> parameterNames = new StrictListImpl<>();
        for (Parameter<?> parameter : record.fields().testParameters()) {
            parameterNames.add(parameter.name());
        }
        return parameterNames;
    }

    /**
     * A planned record has no result and a record that is neither planned nor paused counts as
     * having one; a paused record counts only if some step has a result value set.
     */
    private boolean hasSomeTestResult(@NotNull TestRecord record) {
        if (record.isPlanned()) {
            return false;
        }
        if (!record.isPaused()) {
            return true;
        }
        for (TestRecordStep step : record.testSteps().steps()) {
            TestStepResult stepResult = step.result();
            if (stepResult != null && stepResult.fields().result().get() != null) {
                return true;
            }
        }
        return false;
    }

    @GwtIncompatible
    private void checkCanRead(@NotNull TestRun testRun, @NotNull WorkItem workItem) {
        // All four read rights are needed; missing any one of them makes initialize mark the
        // section empty.
        this.canRead = testRun.can().read()
                && testRun.fields().selectTestCasesBy().can().read()
                && testRun.fields().records().can().read()
                && workItem.can().read();
    }

    private void checkCanModify(@NotNull TestRun testRun) {
        boolean allowed = true;
        allowed = allowed && testRun.can().modify();
        if (!allowed) {
            canModify = false;
            return;
        }

        // getIfCan may give null here, and contains(null) is false, so an unreadable or unset
        // option denies editing.
        EnumOption selectTestCasesBy = testRun.fields().selectTestCasesBy().getIfCan();
        String selectTestCasesById = (selectTestCasesBy != null) ? selectTestCasesBy.id() : null;
        allowed = allowed && allowedSelectTestCasesByIds.contains(selectTestCasesById);
        if (!allowed) {
            canModify = false;
            return;
        }
        canModify = true;
    }

    @Override
    public @NotNull SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // The widgets are built on the first call only; later calls return the cached container.
        if (container == null) {
            container = context.create().composite().scroll();
            container.setHorizontalScrollbarCanBeVisible(false);
            // The context is kept for the click handler and for building iteration panels later.
            this.context = context;
            //Header with add iteration button
            SharedWidget sectionSeparator = SectionSeparator.createSimple(context.localization()
                    .getString("core.testing.planTestRun.testParameters.sectionLabel"), context).getWidget();
            sectionSeparator.setStylePrimaryName("cydevia-TestParameters-sectionSeparator");
            header = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-TestParameters-sectionHeader");
            header.add(sectionSeparator);
            header.setVisible(!empty);
            addIterationButton = context.create().button().tableBased().setIcon("/cydevia/ria/images/control/plus16.gif");
            addIterationButton.addStyleName("cydevia-dle-SidebarButton");
            addIterationButton.setEnabled(canAddIteration);
            addIterationButton.setLabel(context.localization().getString("core.testing.planTestRun.testParameters.addIteration"));
            addIterationButton.addClickHandler(new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    // With a single row the first panel's remove icon is hidden, so it is enabled
                    // now that a second iteration is coming.
                    if (canModify && parametersGrid.getRowCount() == 1) {
                        showRemoveIconForFirstIteration(true);
                    }
                    // The new iteration copies value and inherited flag from the last panel for
                    // each name it shares with it; names found only in the last iteration are
                    // dropped. This relies on at least one panel existing.
                    IterationPanel lastIterationPanel = iterationPanels.get(iterationPanels.size() - 1);
                    Iteration newIteration = new Iteration();
                    newIteration.addParameters(currentUsedParameterNames);
                    for (JSTestParameter parameter : lastIterationPanel.getIteration().getParameters()) {
                        String name = parameter.getName();
                        if (name != null) {
                            JSTestParameter newParameter = newIteration.getParameter(name);
                            if (newParameter != null) {
                                newParameter.setValue(parameter.getValue());
                                newParameter.setInherited(parameter.isInherited());
                            }
                        }
                    }
                    iterations.add(newIteration);
                    addIteration(true, newIteration);
                    container.scrollIntoView(iterationPanels.get(iterationPanels.size() - 1).getUiProxy(TestParametersSection.this.context));
                    fireChanged(true);
                }
            });
            header.add(addIterationButton);
            header.setStyleNameFor(addIterationButton, "cydevia-TestParameters-addIterationButtonParent");

            //Iterations panel
            parametersGrid = context.create().composite().grid().setStylePrimaryName("cydevia-TestParameters-parametersSectionPanel");
            // The grid starts with no rows; addIteration grows it by one row per panel.
            parametersGrid.resize(0, 1);
            if (empty) {
                // An empty section returns the bare grid, skipping the content and the iteration
                // panels.
                return parametersGrid;
            }

            iterationPanels = new ArrayList<>();
            // Remove icons show only when more than one iteration exists; an iteration's own
            // removeDisabled flag still hides its icon.
            boolean showRemoveIcon = iterations.size() > 1;
            for (final Iteration iteration : iterations) {
                addIteration(showRemoveIcon, iteration);
            }
            container.setContent(parametersGrid);
        }
        return container;
    }

    private void addIteration(boolean showRemoveIcon, @NotNull final Iteration iteration) {
        parametersGrid.resize(parametersGrid.getRowCount() + 1, 1);
        int rowId = parametersGrid.getRowCount() - 1;
        // Panels are read-only when the user cannot modify the run, and in that case no remove or
        // change callbacks are attached.
        final IterationPanel panel = new IterationPanel(iteration, rowId, !canModify);
        panel.setRemoveDisabled(!showRemoveIcon || iteration.isRemoveDisabled());
        if (canModify) {
            panel.setRemoveCallback(new Runnable() {
                @Override
                public void run() {
                    Iteration removedIteration = panel.getIteration();
                    // Persisted iterations stay in the list so processParameters can report them
                    // as removed.
                    if (!removedIteration.isPersisted()) {
                        //We do not need to store the iterations which were not persisted
                        iterations.remove(removedIteration);
                    }
                    // The panel leaves iterationPanels before removeIterationPanel runs, so index
                    // 0 there already refers to a remaining panel.
                    iterationPanels.remove(panel);
                    removeIterationPanel(panel);
                    // Renumbers the remaining panels by position, so removing the second of three
                    // leaves labels 0 and 1.
                    updateIterationLabels();
                    fireChanged(true);
                }
            });
            panel.setChangeCallback(new Runnable() {
                @Override
                public void run() {
                    // Value edits report no change in the iteration count.
                    fireChanged(false);
                }
            });
        }
        iterationPanels.add(panel);
        parametersGrid.getCell(rowId, 0).setWidget(panel.getUiProxy(context));
    }

    private void fireChanged(boolean iterationsCountChanged) {
        // The map is updated before the listener runs, so the listener sees the current changes.
        processParameters();
        if (changeListener != null) {
            changeListener.changed(iterationsCountChanged);
        }
    }

    private void removeIterationPanel(@NotNull IterationPanel panel) {
        // Finds the row by comparing the panel's widget with each cell's widget; once one row or
        // none remains, the first panel's remove icon is hidden.
        for (int i = 0; i < parametersGrid.getRowCount(); i++) {
            SharedGridCell cell = parametersGrid.getCell(i, 0);
            if (cell.getWidget() == panel.getUiProxy(context)) {
                parametersGrid.removeRow(i);
                if (parametersGrid.getRowCount() <= 1) {
                    showRemoveIconForFirstIteration(false);
                }
            }
        }
    }

    private void showRemoveIconForFirstIteration(boolean show) {
        iterationPanels.get(0).setRemoveDisabled(!show);
    }

    private void updateIterationLabels() {
        int index = 0;
        for (IterationPanel iterationPanel : iterationPanels) {
            iterationPanel.setIterationIndex(index++);
        }
    }

    public @NotNull SharedWidget<?> getHeaderUiProxy() {
        if (header == null) {
            // The header exists only after getUiProxy has built it.
            throw new IllegalStateException("getUiProxy was not called");
        }
        return header;
    }

    /**
     * Pulls edits from the panels into their iterations, then rebuilds this test case's map entry:
     * removed iterations are added once each and the rest become modifiedIterations. If no
     * iteration reports a modification, the entry is dropped so an untouched section contributes
     * nothing to the save.
     */
    private void processParameters() {
        //Update iterations from panels
        if (iterationPanels != null) {
            for (IterationPanel iterationPanel : iterationPanels) {
                iterationPanel.updateIteration();
            }
        }

        SaveRequest.IterationChanges iterationChanges = iterationChangesMap.get(JSUIObject.removeRevisionFromSubterraURI(uri));
        if (iterationChanges == null) {
            iterationChanges = new SaveRequest.IterationChanges();
            // The estimate is stored only when the entry is first created; an existing entry keeps
            // its value.
            iterationChanges.testCaseInitialEstimate = testCaseInitialEstimate;
            iterationChangesMap.put(JSUIObject.removeRevisionFromSubterraURI(uri), iterationChanges);
        }

        // modifiedIterations is rebuilt from scratch on each call, while removedIterations keeps
        // growing.
        iterationChanges.modifiedIterations.clear();

        boolean modified = false;
        for (Iteration iteration : iterations) {
            if (iteration.isModified()) {
                modified = true;
            }
            if (iteration.isRemoved()) {
                if (!iterationChanges.removedIterations.contains(iteration)) {
                    iterationChanges.removedIterations.add(iteration);
                }
            } else {
                iterationChanges.modifiedIterations.add(iteration);
            }
        }
        if (!modified) {
            iterationChangesMap.remove(JSUIObject.removeRevisionFromSubterraURI(uri));
        }
    }

    public void updateSaveRequest(@NotNull SaveRequest saveRequest) {
        // The request gets this same map object, so later edits made here also show up in it.
        saveRequest.iterationChangesMap = iterationChangesMap;
    }

    public void registerChangeListener(@NotNull ChangeListener changeListener) {
        // Only one listener is kept; a later call replaces the earlier one.
        this.changeListener = changeListener;
    }

    public interface ChangeListener {

        /**
         * Receives true when an iteration was added or removed and false when only values changed.
         */
        void changed(boolean iterationsCountChanged);
    }
}
