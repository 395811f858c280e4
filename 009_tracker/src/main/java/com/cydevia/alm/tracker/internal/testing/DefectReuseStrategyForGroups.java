/*
 * Finds a defect to reuse for a test record in widening scopes: first the current test run's own
 * records, then other runs sharing its group id, and finally, when reuseFromPrevious is set, the
 * latest other run or that run's group. Group and previous-run lookups go through TestsPersistence
 * queries built from the test case's project-qualified id. A defect that is found but already
 * resolved ends the group search with null instead of falling through to older runs.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;

import java.util.List;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefectReuseStrategyForGroups extends AbstractDefectReuseStrategy {

    @NotNull
    private static final Logger logger = Logger.getLogger(DefectReuseStrategyForGroups.class);

    /**
     * Enables the last, previous-run stage of find; without it the search ends after the current
     * group.
     */
    private final boolean reuseFromPrevious;
    @NotNull
    private TestsPersistence persistence;

    public DefectReuseStrategyForGroups(@NotNull TestsPersistence persistence, boolean reuseFromPrevious) {
        this.persistence = persistence;
        this.reuseFromPrevious = reuseFromPrevious;
    }

    @Override
    @NotNull
    protected AbstractFinder createFinder(@NotNull ITestRecord record) {
        return new Finder(record);
    }

    private class Finder extends AbstractFinder {

        public Finder(@NotNull ITestRecord testRecord) {
            super(testRecord);
        }

        @Override
        @Nullable
        public IWorkItem find() {
            // Order matters: an open defect in the current run wins over any group match, and a
            // group match wins over previous runs.
            IWorkItem defectFromCurrentTestRun = searchDefectInCurrentTestRun();
            if (defectFromCurrentTestRun != null) {
                return defectFromCurrentTestRun;
            }

            if (hasGroup(currentTestRun)) {
                IWorkItem defectFromTestRunGroup = searchDefectInTestRunGroup(currentTestRun.getGroupId(), /* sameGroup= */true);
                if (defectFromTestRunGroup != null) {
                    return defectFromTestRunGroup;
                }
            }

            if (reuseFromPrevious) {
                return searchDefectInPreviousTestRunGroup();
            }
            return null;
        }

        private boolean hasGroup(@NotNull ITestRun testRun) {
            // An empty group id counts as no group, so the group stage and the group-wide previous
            // search are skipped.
            return !ObjectUtils.emptyString(testRun.getGroupId());
        }

        @Nullable
        private IWorkItem searchDefectInCurrentTestRun() {
            List<ITestRecord> testRecords = currentTestRun.getAllRecordsForTestCase(testCase);
            for (ITestRecord testRecord : testRecords) {
                IWorkItem defect = testRecord.getDefect();
                // Unlike the group search, a resolved defect here is skipped, and the loop moves
                // on to the next record.
                if (defect != null && isResolvableAndNotSummaryDefect(defect, currentTestRun) && defect.getResolution() == null) {
                    return defect;
                }
            }
            return null;
        }

        @Nullable
        private IWorkItem searchDefectInTestRunGroup(@NotNull String groupId, boolean sameGroup) {
            // Example: test case TC-1 in project P and group G1 give records.testCase.id:"P/TC-1"
            // AND groupId:"G1".
            String query = createTestRunsByTestCaseQuery() + " AND groupId:\"" + groupId + "\""; //NON-NLS-1$
            List<ITestRun> testRuns = persistence.findTestRuns(currentTestRun.getProjectId(), query, null, -1);
            for (ITestRun testRun : testRuns) {
                IWorkItem defect = getDefectForTestCase(testRun);
                boolean resolvableAndNotSummaryDefect = isResolvableAndNotSummaryDefect(defect, testRun);
                // The check needs the run's summary defect, so forget runs only after it.
                testRun.forget();
                if (resolvableAndNotSummaryDefect) {
                    IWorkItem defectFinal = ObjectUtils.notNull(defect);
                    logLastFoundDefect(defectFinal, sameGroup);
                    // The first run with a qualifying defect decides; a resolved defect returns
                    // null rather than trying later runs.
                    return defectFinal.getResolution() == null ? defectFinal : null;
                }
            }
            return null;
        }

        @Nullable
        private IWorkItem searchDefectInPreviousTestRunGroup() {
            String previousTestRunsQuery = createQueryForPreviousTestRuns();
            // Fetches at most one other run of this test case, ordered by the ~created sort key.
            List<ITestRun> testRuns = persistence.findTestRuns(currentTestRun.getProjectId(), previousTestRunsQuery, "~created", 1); //NON-NLS-1$
            if (testRuns.isEmpty()) {
                return null;
            }

            ITestRun previousTestRun = testRuns.get(0);
            // When both runs have groups, the previous run's whole group is searched; otherwise
            // only that run's own records are checked.
            if (hasGroup(currentTestRun) && hasGroup(previousTestRun)) {
                return searchDefectInTestRunGroup(previousTestRun.getGroupId(), /* sameGroup= */false);
            } else {
                IWorkItem defect = getDefectForTestCase(previousTestRun);
                if (defect != null) {
                    logLastFoundDefect(defect, false);
                }
                // The defect is logged even when resolved, but it is returned only when it has no
                // resolution.
                return defect != null && defect.getResolution() == null ? defect : null;
            }
        }

        @NotNull
        private String createQueryForPreviousTestRuns() {
            String query = createTestRunsByTestCaseQuery();
            query += " AND NOT id:\"" + currentTestRun.getId() + "\""; //NON-NLS-1$
            if (hasGroup(currentTestRun)) {
                // Example: current run R5 in group G2 gives records.testCase.id:"P/TC-1" AND NOT
                // id:"R5" AND NOT groupId:"G2" AND HAS_VALUE:groupId, so the previous run must
                // belong to a different group.
                query += " AND NOT groupId:\"" + currentTestRun.getGroupId() + "\" AND HAS_VALUE:groupId"; //NON-NLS-1$
            }
            return query;
        }

        @NotNull
        private String createTestRunsByTestCaseQuery() {
            return "records.testCase.id:\"" //NON-NLS-1$
                    + testCase.getProjectId()
                    + "/" + testCase.getId() + "\"";
        }

        @Nullable
        private IWorkItem getDefectForTestCase(@NotNull ITestRun testRun) {
            List<ITestRecord> previousRecords = testRun.getRecordsForTestCase(testCase);
            for (ITestRecord previousRecord : previousRecords) {
                IWorkItem defect = previousRecord.getDefect();
                // Returns the first resolvable, non-summary defect whatever its resolution;
                // callers apply the resolution check.
                if (isResolvableAndNotSummaryDefect(defect, testRun)) {
                    return defect;
                }
            }
            return null;
        }

        private void logLastFoundDefect(@NotNull IWorkItem defect, boolean sameGroup) {
            String testCaseId = "" + testCase.getProjectId() + '/' + testCase.getId(); //NON-NLS-1$
            String defectId = "" + defect.getProjectId() + '/' + defect.getId(); //NON-NLS-1$
            logger.info(DefectReuseStrategyForGroups.class.getSimpleName() + ": reuse from previous: " + reuseFromPrevious + //NON-NLS-1$
                    ", test case: " + testCaseId + //NON-NLS-1$
                    " last defect found from " + (sameGroup ? "same" : "previous") + //NON-NLS-1$ //NON-NLS-2$
                    " group: " + defectId + //NON-NLS-1$
                    ", resolution: " + defect.getResolution()); //NON-NLS-1$
        }

    }

}
