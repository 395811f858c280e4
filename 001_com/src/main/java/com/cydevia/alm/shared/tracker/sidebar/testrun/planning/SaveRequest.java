/*
 * Holds a test run's pending planning edits (test cases added or removed, and per-case iteration
 * changes) and applies them to the run's test records inside a write transaction. persist first
 * checks that manual selection is allowed. Unless the check is skipped, it then checks that no
 * added work item falls outside the run's selection query. If one does, it only sets a flag read
 * through hasPlanningQueryCheckFailed and returns without saving. Otherwise it updates and removes
 * existing iterations, appends records for new iterations, drops the records of removed cases, and
 * saves the run. The persistence methods are GwtIncompatible, so client code uses only the
 * collections and the IterationChanges helpers.
 */
package com.cydevia.alm.shared.tracker.sidebar.testrun.planning;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.CanBePersistedOnServer;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.tracker.internal.WorkItemUtils;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.internal.model.IWorkItemsQuery;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestStepResult;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.parameters.IParametersManager;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.shared.Duration;
import com.cydevia.portal.shared.testparameters.JSTestParameter;
import com.cydevia.subterra.base.SubterraURI;

import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class SaveRequest implements CanBePersistedOnServer {
    /**
     * Resolved at the start of persist, so it must be set before persist is called.
     */
    public TestRunReference testRunReference;
    @NotNull
    public Set<String> addedUris = new LinkedHashSet<String>();
    @NotNull
    public Set<String> removedUris = new LinkedHashSet<String>();
    @NotNull
    public Map<String, IterationChanges> iterationChangesMap = new HashMap<String, IterationChanges>();
    public boolean skipPlanningQueryCheck;
    /**
     * Not serialized state the client sets; persist resets it to false at the start of each call.
     */
    private boolean planningQueryCheckFailed;

    /**
     * modifiedIterations mixes new and already stored iterations; isPersisted tells them apart,
     * and the getters below split them on that basis.
     */
    public static class IterationChanges implements IsSerializable, Serializable {
        public List<Iteration> modifiedIterations = new ArrayList<Iteration>();
        public List<Iteration> removedIterations = new ArrayList<Iteration>();
        public Duration testCaseInitialEstimate = new Duration();
        public boolean removed;

        @NotNull
        public List<Iteration> getAddedIterations() {
            List<Iteration> result = new ArrayList<Iteration>();
            for (Iteration iteration : modifiedIterations) {
                if (!iteration.isPersisted()) {
                    result.add(iteration);
                }
            }
            return result;
        }

        @NotNull
        public List<Iteration> getChangedIterations() {
            List<Iteration> result = new ArrayList<Iteration>();
            for (Iteration iteration : modifiedIterations) {
                if (iteration.isPersisted()) {
                    result.add(iteration);
                }
            }
            return result;
        }

        @NotNull
        public List<Iteration> getRemovedIterations() {
            // Sorts the stored list in place on every call, from the highest persisted index to
            // the lowest; for example, indexes 0, 2, 1 come back as 2, 1, 0.
            Collections.sort(removedIterations, new Comparator<Iteration>() { //keep it from greatest

                @Override
                public int compare(Iteration o1, Iteration o2) {
                    return o2.getPersistedIndex() - o1.getPersistedIndex();
                }
            });
            return removedIterations;
        }

        public int getNotExecutedIterationsCount() {
            int count = 0;
            for (Iteration iteration : modifiedIterations) {
                if (!iteration.isExecuted()) {
                    count++;
                }
            }
            return count;
        }

        /**
         * True when the entry carries no iteration edits and is not marked removed, so it only
         * records the case itself.
         */
        public boolean isAdded() {
            if (modifiedIterations.isEmpty() && removedIterations.isEmpty() && !removed) {
                return true;
            }
            return false;
        }

        public boolean isRemoved() {
            if (modifiedIterations.isEmpty() && removedIterations.isEmpty() && removed) {
                return true;
            }
            return false;
        }
    }

    /**
     * skipPlanningQueryCheck plays no part here; only the three pending collections count.
     */
    public boolean isEmpty() {
        return addedUris.isEmpty() && removedUris.isEmpty() && iterationChangesMap.isEmpty();
    }

    public void clear() {
        addedUris.clear();
        removedUris.clear();
        iterationChangesMap.clear();
    }

    @Override
    @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction transaction) {
        // Reset validation error flag
        planningQueryCheckFailed = false;
        //validates test run
        ITestRunInternal testRun = (ITestRunInternal) testRunReference.get(transaction).getOldApi();
        String manualSelectionDisabledReason = testRun.manualSelectionDisabledReason();
        if (manualSelectionDisabledReason != null) {
            throw new UserFriendlyRuntimeException(manualSelectionDisabledReason);
        }

        // Builds "(added items) AND NOT (selection query)" and counts the matches. For example, if
        // three cases are added and one is outside the query, the count is 1. The check then
        // fails, and nothing is written or saved. No exception is thrown, so callers must read
        // hasPlanningQueryCheckFailed.
        if (!skipPlanningQueryCheck && !addedUris.isEmpty()) {
            IWorkItemsQuery workItemsQuery = ObjectUtils.notNull(testRun.createQueryForTestCaseSelection());
            List<SubterraURI> uris = getUris(addedUris);
            IPObjectList<IWorkItem> addedWorkItems = (IPObjectList<IWorkItem>) testRun.getDataSvc().getInstances(uris);
            String addedQuery = WorkItemUtils.createQueryForWorkItemsCollection(addedWorkItems);
            String query = "(" + addedQuery + ") AND NOT (" + workItemsQuery.getQuery() + ")";
            int count = testRun.getDataSvc().getInstancesCount("WorkItem", query);
            if (count > 0) {
                planningQueryCheckFailed = true;
                return;
            }
        }

        // Collects cases whose records may change: those just added plus any with iteration edits.
        Collection<String> modifiedUris = new LinkedHashSet<String>();
        modifiedUris.addAll(addedUris);
        modifiedUris.addAll(iterationChangesMap.keySet());
        //just in case user removed some test case then added it again
        modifiedUris.removeAll(removedUris);
        Set<IWorkItem> modified = resolveTestCases(modifiedUris);

        // The map is read once, before any change, so persisted indexes in the next call refer to
        // records as they were when the planning page was shown.
        Map<String, List<ITestRecord>> allRecords = testRun.getAllRecordsMap();
        // Changed and removed iterations go first; added records are appended afterwards and do
        // not affect these indexes.
        persistChangedAndRemovedIterations(testRun, allRecords, modified);
        persistAddedIterations(testRun, allRecords, modified);
        //remove test cases
        persistRemovedTestCases(testRun);

        //saves test run
        testRun.save();
    }

    @NotNull
    @GwtIncompatible
    private List<SubterraURI> getUris(@NotNull Set<String> uriStrings) {
        List<SubterraURI> uris = new ArrayList<SubterraURI>();
        for (String uriString : uriStrings) {
            uris.add(SubterraURI.fromString(uriString));
        }
        return uris;
    }

    public boolean hasPlanningQueryCheckFailed() {
        return planningQueryCheckFailed;
    }

    @GwtIncompatible
    protected void persistChangedAndRemovedIterations(@NotNull ITestRunInternal testRun, @NotNull Map<String, List<ITestRecord>> allRecords, @NotNull Set<IWorkItem> modified) {
        for (IWorkItem testCase : modified) {
            List<ITestRecord> records = allRecords.get(testRun.getTestCaseIdWithProject(testCase));
            if (records == null) {
                // With an empty list, any changed iteration for this case fails the bounds check
                // below.
                records = Collections.emptyList();
            }
            IterationChanges iterationChanges = iterationChangesMap.get(testCase.getUri().toString());
            if (iterationChanges != null) {
                //changed
                for (Iteration modifiedIteration : iterationChanges.getChangedIterations()) {
                    // A persisted index at or past the end means the stored records no longer
                    // match what the client saw.
                    if (modifiedIteration.getPersistedIndex() >= records.size()) {
                        throw new RuntimeException("Test record to update does not exist: testCase=" + testCase.getProjectId() + "/" + testCase.getId() + ", iteration=" + modifiedIteration.getPersistedIndex());
                    }
                    ITestRecord record = records.get(modifiedIteration.getPersistedIndex());
                    updateTestRecord(record, modifiedIteration);
                }
                //remove
                for (Iteration removedIteration : iterationChanges.getRemovedIterations()) {
                    // Looked up by index in descending order (see getRemovedIterations); a record
                    // that is no longer there is skipped silently.
                    ITestRecord testRecord = testRun.getTestRecord(testCase, removedIteration.getPersistedIndex());
                    if (testRecord != null) {
                        if (testRecord.isExecuted()) {
                            //this can happen only if somebody started execution of the test run after we have depicted it on screen
                            throw new RuntimeException("Test record to remove is already executed: testCase=" + testCase.getProjectId() + "/" + testCase.getId() + ", iteration=" + removedIteration.getPersistedIndex());
                        }
                        testRun.getAllRecords().remove(testRecord);
                    }
                }
            }
        }
    }

    @GwtIncompatible
    protected void persistAddedIterations(@NotNull ITestRunInternal testRun, @NotNull Map<String, List<ITestRecord>> allRecords, @NotNull Set<IWorkItem> modified) {
        for (IWorkItem testCase : modified) {
            IterationChanges iterationChanges = iterationChangesMap.get(testCase.getUri().toString());
            // getAddedIterations builds a fresh list on each call, so calling it twice here is
            // harmless.
            if (iterationChanges != null && !iterationChanges.getAddedIterations().isEmpty()) {
                //create test records as requested by the user ...
                for (Iteration addedIteration : iterationChanges.getAddedIterations()) {
                    ITestRecord record = testRun.addRecord();
                    record.setTestCase(testCase);
                    updateTestRecord(record, addedIteration);
                }
            } else {
                //maintain test cases from previous version (otherwise adding a new test case and leaving iteration empty would remove that) ...
                List<ITestRecord> records = allRecords.get(testRun.getTestCaseIdWithProject(testCase));
                if (records == null || records.isEmpty()) {
                    ITestRecord record = testRun.addRecord();
                    record.setTestCase(testCase);
                }
            }
        }
    }

    @GwtIncompatible
    protected void persistRemovedTestCases(@NotNull ITestRunInternal testRun) {
        Set<IWorkItem> removed = resolveTestCases(removedUris);
        for (IWorkItem testCase : removed) {
            List<ITestRecord> recordsForTestCase = testRun.getAllRecordsForTestCase(testCase);
            // Counts the position among the case's records only for the error message.
            int iteration = 0;
            for (ITestRecord record : recordsForTestCase) {
                if (record.isExecuted()) {
                    throw new RuntimeException("Test record to remove is already executed: testCase=" + testCase.getProjectId() + "/" + testCase.getId() + ", iteration=" + iteration);
                }
                iteration++;
            }
            // All of a case's records are checked as unexecuted before any are removed. Cases
            // handled earlier in this loop are already removed from the list if a later case
            // throws.
            testRun.getAllRecords().removeAll(recordsForTestCase);
        }
    }

    @GwtIncompatible
    private void updateTestRecord(@NotNull ITestRecord record, @NotNull Iteration modifiedIteration) {
        // For a new iteration every parameter is written. For a stored one, only parameters
        // flagged as modified are written.
        IParametersManager parametersManager = record.getTestParametersManager();
        for (JSTestParameter parameter : modifiedIteration.getParameters()) {
            if (parameter.isModified() || !modifiedIteration.isPersisted()) {
                // Any result, even on a single step, blocks parameter changes (see
                // hasSomeTestResult).
                if (hasSomeTestResult(record)) {
                    //this situation can happen if user left planning page open before starting execution and changed parameters after workitem was executed
                    throw new IllegalStateException("Cannot change parameters of a test record that was already executed (even partially): testRun=" + record.getTestRun().getId() + ", testCase=" + (record.getTestCase() != null ? (record.getTestCase().getProjectId() + "/" + record.getTestCase().getId()) : ""));
                }
                String name = ObjectUtils.notNull(parameter.getName());
                // An inherited value that is not overwritten, or an empty value, is removed from
                // the record rather than stored, so the record keeps no value of its own for that
                // name.
                if ((parameter.isInherited() && !parameter.isOverwritten()) || parameter.isEmpty()) {
                    parametersManager.removeParameter(name);
                } else {
                    parametersManager.setParameter(name, parameter.getValue());
                }
            }
        }
    }

    @GwtIncompatible
    private boolean hasSomeTestResult(@NotNull ITestRecord testRecord) {
        // A record counts as having results if the record itself or any of its step results has a
        // non-null result.
        if (testRecord.getResult() != null) {
            return true;
        }
        for (ITestStepResult aStepResult : testRecord.getTestStepResults()) {
            if (aStepResult.getResult() != null) {
                return true;
            }
        }
        return false;

    }

    @NotNull
    @GwtIncompatible
    private Set<IWorkItem> resolveTestCases(@NotNull Collection<String> uris) {
        // Keeps the input order. Each instance is cast to IWorkItem, so every URI must point to a
        // work item.
        Set<IWorkItem> result = new LinkedHashSet<IWorkItem>(uris.size());
        IDataService dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
        try {
            for (String uri : uris) {
                result.add((IWorkItem) dataService.getInstance(SubterraURI.getSubterraURI(uri)));
            }
            return result;
        } catch (URISyntaxException e) {
            // A malformed URI string aborts the whole persist as an unchecked exception.
            throw new RuntimeException(e);
        }
    }

}
