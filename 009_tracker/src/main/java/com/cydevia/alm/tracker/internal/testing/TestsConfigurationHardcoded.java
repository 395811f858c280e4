/*
 * Fixed TestsConfiguration values: the work item types and field ids for test cases and defects,
 * the result enum ids, the link role, defect creation limits, field copy maps and the query for
 * deleting old test runs.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.tracker.TestsConfiguration;

import java.util.LinkedHashMap;

public class TestsConfigurationHardcoded extends TestsConfiguration {

    @Override
    public String getTestCaseWorkItemType() {
        return "testcase";
    }

    @Override
    public String getTestCaseIdCustomField() {
        return "testCaseID";
    }

    @Override
    public String getResultPassedEnumId() {
        return "passed";
    }

    @Override
    public String getResultFailedEnumId() {
        return "failed";
    }

    @Override
    public String getResultErrorEnumId() {
        return "error";
    }

    @Override
    public String getDefectWorkItemType() {
        return "defect";
    }

    public static boolean isFailedResult(String resultEnumId) {
        // Anything other than "ok" or "passed" counts as failed, including null, "failed" and
        // "error".
        return !"ok".equals(resultEnumId) && !"passed".equals(resultEnumId);
    }

    @Override
    public String getDefectToTestCaseLinkRoleId() {
        return "revealed_by";
    }

    @Override
    public Integer getMaxCreatedDefects() {
        return 20;
    }

    @Override
    public Integer getMaxCreatedDefectsPercent() {
        return 30;
    }

    @Override
    public String getSummaryDefectSeverity() {
        return "blocker";
    }

    @Override
    public boolean isRetestAllowed() {
        return true;
    }

    @Override
    public String getDefectsProject() {
        return null;
    }

    @Override
    public String getTestCaseTestCommentFieldId() {
        return "testComment";
    }

    @Override
    public String getTestCaseTestResultFieldId() {
        return "testResult";
    }

    @Override
    public LinkedHashMap<String, String> getFieldsToCopyFromTestCaseToDefect() {
        // A new LinkedHashMap is built per call, so callers may change it without affecting later
        // calls, and the pairs keep their insertion order.
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        result.put("categories", "categories");
        result.put("severity", "severity");
        return result;
    }

    @Override
    public LinkedHashMap<String, String> getFieldsToCopyFromTestRunToNewDefect() {
        LinkedHashMap<String, String> result = new LinkedHashMap<>();
        // Here the key and value differ, "groupId" against "occuredInBuild", unlike the test-case
        // map whose pairs share names.
        result.put("groupId", "occuredInBuild");
        return result;
    }

    @Override
    public LinkedHashMap<String, String> getFieldsToCopyFromTestRunToLinkedDefect() {
        // A new empty map, so no test-run fields are listed for a linked defect.
        return new LinkedHashMap<>();
    }

    @Override
    public boolean isDefectAutoAssignementEnabled() {
        return true;
    }

    @Override
    public String getDefectTemplate() {
        return null;
    }

    @Override
    public String getTestRunsDeleteQuery() {
        // A range query on finishedOn whose upper bound is the $today-30d$ token, so it selects
        // runs finished more than thirty days before today.
        return "finishedOn:[19700101 TO $today-30d$]";
    }

}
