package com.cydevia.alm.ui.server.testing;

import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

/**
 * Groups test records by result option id: per-result counts, per-result test case path sets, one
 * combined path set and the projects the test cases belong to. A null result id is a key of its
 * own.
 */
public class TestRecordsData {

    private Map<String, Integer> countsMap = new HashMap<String, Integer>();
    private Map<String, Set<String>> testCasePathsMap = new HashMap<String, Set<String>>();
    private Set<String> allTestCasePaths = new HashSet<String>();

    private Set<String> projectScope = new HashSet<String>();

    /**
     * Process test records and calculate data.
     *
     * @param addedRecords test records to process
     */
    public TestRecordsData(Collection<ITestRecord> addedRecords) {
        for (ITestRecord record : addedRecords) {
            addRecord(record);
        }
    }

    private void addRecord(ITestRecord record) {
        // A record without a result falls into the null key, so getCount(null) reports unexecuted
        // records.
        String resultId = record.getResult() != null ? record.getResult().getId() : null;

        // calculate test records count
        Integer count = countsMap.get(resultId);
        if (count == null) {
            count = 0;
        }
        count = count + 1;
        countsMap.put(resultId, count);

        // calculate test case paths set
        String testCasePath = null;
        IWorkItem testCase = record.getTestCaseWithRevision();
        if (testCase != null) {
            String projectId = testCase.getProjectId();
            // Paths look like "projectA/TC-1"; the project prefix keeps equal ids from different
            // projects apart.
            testCasePath = projectId + "/" + testCase.getId();

            if (!projectScope.contains(projectId)) {
                projectScope.add(projectId);
            }
        }

        Set<String> testCasePaths = testCasePathsMap.get(resultId);
        if (testCasePaths == null) {
            testCasePaths = new HashSet<String>();
            testCasePathsMap.put(resultId, testCasePaths);
        }
        // A record without a test case adds null to both path sets, and createQuery then writes it
        // as id:"null".
        testCasePaths.add(testCasePath);

        // calculate test case paths set for all test records
        allTestCasePaths.add(testCasePath);
    }

    /**
     * Provides statistics about number of records by result option id.
     *
     * @param resultId result option id of test record or <code>null</code>
     * @return number of test records for specific result option
     */
    public Integer getCount(String resultId) {
        return countsMap.get(resultId);
    }

    /**
     * Creates work item query for all test cases.
     *
     * @return query or <code>null</code> if there are no test cases
     */
    public String getTestCasesQuery() {
        return createQuery(allTestCasePaths);
    }

    /**
     * Creates work item query for test cases related to specific test result.
     *
     * @param resultId result option id of test record or <code>null</code>
     * @return query or <code>null</code> if there are no test cases
     */
    public String getTestCaseQuery(String resultId) {
        return createQuery(testCasePathsMap.get(resultId));
    }

    /**
     * Returns null for a null or empty set, so a result option with no records yields no query.
     */
    private String createQuery(Set<String> paths) {
        if (paths == null || paths.isEmpty()) {
            return null;
        }

        StringBuilder builder = new StringBuilder();
        for (String path : paths) {
            // A space separates each term from the one before it.
            if (builder.length() > 0) {
                builder.append(" ");
            }
            builder.append("id:\"" + path + "\"");
        }
        return builder.toString();
    }

    /**
     *
     * @return project id if the scope of all test cases is limited to one project or <code>null</code> otherwise
     */
    @Nullable
    public String getCommonTestCaseProjectId() {
        // With zero or several projects this returns null, leaving the caller to build a query
        // without a project.
        if (projectScope.size() == 1) {
            return projectScope.iterator().next();
        } else {
            return null;
        }
    }
}
