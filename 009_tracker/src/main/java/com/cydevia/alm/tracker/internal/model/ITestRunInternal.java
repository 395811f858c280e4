package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.TestRunsConfiguration;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface ITestRunInternal extends ITestRun {

    /**
     * Creates a builder which can be used for explicit test record creation.
     * Please note that this method is for internal use only.
     * @return builder which can be used for explicit test record creation.
     */
    @NotNull
    public TestRecordBuilder fillRecord();

    /**
     * Keyed by string with all records for each key; the key format is set by the implementation.
     */
    public Map<String, List<ITestRecord>> getAllRecordsMap();

    /**
     * @deprecated Use {@link #getTestRecord(IWorkItem, int)}
     */
    @Nullable
    @Deprecated
    public ITestRecord getTestRecord(@NotNull String testCaseId, int iteration);
    
    /**
     * Null when no record exists for the work item and iteration.
     */
    @Nullable
    public ITestRecord getTestRecord(@NotNull IWorkItem workItem, int iteration);

    public boolean waitingTestsHaveTestRecords();

    /**
     * A null selector counts waiting tests without filtering by record selector.
     */
    public int getWaitingTestsCount(@Nullable String recordSelector);

    /**
     * Fills the parameters of the given record for one iteration; a null parameter list or
     * selector is accepted.
     */
    public void fillTestRecordParameters(@NotNull ITestRecord testRecord, final int iteration, @Nullable String recordSelector, @Nullable List<IParameterStruct> recordParameters);

    public boolean hasManualTestCaseSelection();
    
    public String manualSelectionDisabledReason();
    
    /**
     * Null when manual test case selection is not available; manualSelectionDisabledReason gives
     * the reason.
     */
    @Nullable
    public IWorkItemsQuery createQueryForTestCaseSelection();
    
    @NotNull
    public IWorkItemsQuery createQueryForTestCaseExecution();

    public boolean requiresSignatureForTestCaseExecution();

    @NotNull
    public TestRunsConfiguration getConfiguration();

    /**
     * Never null; the id is qualified with the test case's project, as the name says.
     */
    @NotNull
    public String getTestCaseIdWithProject(@NotNull IWorkItem testCase);

    public boolean canExecute();
    
    @NotNull
    public List<String> getProjectIdsFromSpan();
    
}
