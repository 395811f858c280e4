/*
 * Finds a defect to reuse by querying the index database directly for the latest records of the
 * same test case that carry a defect, across the test runs of the current run's project. The
 * finder builds the SQL, walks the rows newest first, and stops at the first defect that is
 * resolvable and is not that run's summary defect. That defect is reused only while it has no
 * resolution. The database handle arrives through member injection in the constructor.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.google.inject.Inject;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.index.IDb;

import java.sql.ResultSet;
import java.util.Collection;
import java.util.Collections;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefectReuseStrategyAlways extends AbstractDefectReuseStrategy {

    @NotNull
    private static final Logger logger = Logger.getLogger(DefectReuseStrategyAlways.class);

    // reuse condition requires to search for defect (working) in the last 20 records
    private static final int CHECKED_RECORDS_LIMIT = 20;

    /**
     * Stays null until the global injector calls setDB from the constructor, and find depends on
     * it.
     */
    private IDb db = null;

    public DefectReuseStrategyAlways() {
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setDB(IDb db) {
        this.db = db;
    }

    @Override
    @NotNull
    protected AbstractFinder createFinder(@NotNull ITestRecord testRecord) {
        return new Finder(testRecord);
    }

    private class Finder extends AbstractFinder {

        public Finder(@NotNull ITestRecord testRecord) {
            super(testRecord);
        }

        @Override
        @Nullable
        public IWorkItem find() {
            String query = createSqlQuery();

            Collection<IWorkItem> result = ObjectUtils.notNull(db.executeQuery(query, new IDb.DbWorker<Collection<IWorkItem>>() {
                @Override
                @NotNull
                public Collection<IWorkItem> run(@NotNull ResultSet resultSet) throws Exception {
                    IDataService dataService = testCase.getDataSvc();
                    // Rows come newest first, so the first qualifying defect decides the outcome:
                    // if it already has a resolution, an empty list is returned and no older
                    // defect is tried.
                    while (resultSet.next()) {
                        ITestRun testRun = (ITestRun) dataService.getInstance(db.valueToUri(resultSet.getObject(1)));
                        IWorkItem defect = (IWorkItem) dataService.getInstance(db.valueToUri(resultSet.getObject(2)));
                        boolean resolvableAndNotSummaryDefect = isResolvableAndNotSummaryDefect(defect, testRun);
                        // The summary-defect check reads the test run, so it runs before forget is
                        // called on that run.
                        testRun.forget();
                        if (resolvableAndNotSummaryDefect) {
                            logLastFoundDefect(defect);
                            return defect.getResolution() == null ? Collections.singleton(defect) : Collections.<IWorkItem> emptyList();
                        }
                    }
                    return Collections.emptyList();
                }
            }, null, false));

            // The worker's collection holds either the single reusable defect or nothing.
            return CollectionsUtil.getFirst(result);
        }

        protected String createSqlQuery() {
            // The test case is matched by its own project id, while runs are filtered by the
            // current run's project, so the two projects may differ. Records without a defect are
            // excluded, and at most CHECKED_RECORDS_LIMIT rows come back, newest executed first.
            // For example, test case TC-1 in project A with a current run in A selects the 20
            // latest defect-bearing records of TC-1 in A's runs.
            return String.format("select FK_P_TESTRUN, FK_DEFECT " +
                                 "from STRUCT_TESTRUN_RECORDS " +
                                 "inner join TESTRUN on STRUCT_TESTRUN_RECORDS.FK_URI_P_TESTRUN = TESTRUN.C_URI " +
                                 "where TESTRUN.FK_PROJECT = (select C_PK from PROJECT where C_ID = '%s') " +
                                 "and FK_TESTCASE = (select C_PK from WORKITEM where C_ID = '%s' AND FK_PROJECT = (select C_PK from PROJECT where C_ID = '%s')) " +
                                 "and FK_DEFECT is not null " +
                                 "order by C_EXECUTED desc " +
                                 "limit %s",
                    escapeSql(currentTestRun.getProjectId()), escapeSql(testCase.getId()), escapeSql(testCase.getProjectId()), CHECKED_RECORDS_LIMIT);
        }

        // doubles single quotes so the value stays inside its SQL string literal
        private String escapeSql(String value) {
            // A null value passes through, and String.format then writes the text null into the
            // query.
            return value == null ? null : value.replace("'", "''");
        }

        protected void logLastFoundDefect(@NotNull IWorkItem defect) {
            String testCaseId = "" + testCase.getProjectId() + '/' + testCase.getId(); //NON-NLS-1$
            String defectId = "" + defect.getProjectId() + '/' + defect.getId(); //NON-NLS-1$
            logger.info("DefectReuseStrategyAlways" + //NON-NLS-1$
                    ": test case: " + testCaseId + //NON-NLS-1$
                    ", last defect found: " + defectId + //NON-NLS-1$
                    ", resolution: " + defect.getResolution()); //NON-NLS-1$
        }

    }

}
