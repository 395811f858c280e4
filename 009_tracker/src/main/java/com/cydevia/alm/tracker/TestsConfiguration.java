/*
 * A plain settings bean for importing test results into the tracker. It holds templates, work item
 * types, result and status enum ids, field-copy maps and limits on how many defects are created.
 * Most String getters pass the stored value through StringUtils.getNullIfEmptyTrimmed. The status
 * enum ids, the test case field ids and the queries are returned exactly as set.
 * shouldCreateSummaryDefect is the only decision logic and compares failure counts against the two
 * limits. Defect template and reuse type live in a lazily created TestRunsConfiguration, which the
 * deprecated accessors reach through getTestRunsConfiguration.
 */
package com.cydevia.alm.tracker;

import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;

import java.util.LinkedHashMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestsConfiguration {

    /**
     * No field of this type exists in this class; values are read and written only on
     * TestRunsConfiguration, through the deprecated accessors at the end.
     */
    public static enum DefectReuseType {
        never, always, failedInGroup, failedInPrevious
    }

    @Nullable
    public String getTestRunsDeleteQuery() {
        return testRunsDeleteQuery;
    }

    public void setTestRunsDeleteQuery(@Nullable String testRunsDeleteQuery) {
        this.testRunsDeleteQuery = testRunsDeleteQuery;
    }

    public boolean isTestRunsDeleteEnabled() {
        return testRunsDeleteEnabled;
    }

    public void setTestRunsDeleteEnabled(boolean testRunsDeleteEnabled) {
        this.testRunsDeleteEnabled = testRunsDeleteEnabled;
    }

    public boolean isTestRunsGeneratedIdEnabled() {
        return testRunsGeneratedIdEnabled;
    }

    public void setTestRunsGeneratedIdEnabled(boolean testRunsGeneratedIdEnabled) {
        this.testRunsGeneratedIdEnabled = testRunsGeneratedIdEnabled;
    }

    /**
     * Fields hold the raw text given to the setter; normalization happens only in the getters, so
     * what is read back can differ from what was set.
     */
    private String testRunTemplate;

    private String defectToTestCaseLinkRoleId;
    private String defectWorkItemType;
    private String defectsProject;

    /**
     * The result goes through StringUtils.getNullIfEmptyTrimmed, unlike
     * getTestCaseTestResultFieldId and the status ids, which return the field untouched.
     */
    public String getTestCaseTemplate() {
        return StringUtils.getNullIfEmptyTrimmed(testCaseTemplate);
    }

    public void setTestCaseTemplate(String testCaseTemplate) {
        this.testCaseTemplate = testCaseTemplate;
    }

    private String testCaseTemplate;

    public String getTestRunTemplate() {
        return StringUtils.getNullIfEmptyTrimmed(testRunTemplate);
    }

    public void setTestRunTemplate(String testRunTemplate) {
        this.testRunTemplate = testRunTemplate;
    }

    public String getDefectToTestCaseLinkRoleId() {
        return StringUtils.getNullIfEmptyTrimmed(defectToTestCaseLinkRoleId);
    }

    public void setDefectToTestCaseLinkRoleId(String defectToTestCaseLinkRoleId) {
        this.defectToTestCaseLinkRoleId = defectToTestCaseLinkRoleId;
    }

    public String getDefectWorkItemType() {
        return StringUtils.getNullIfEmptyTrimmed(defectWorkItemType);
    }

    public void setDefectWorkItemType(String defectWorkItemType) {
        this.defectWorkItemType = defectWorkItemType;
    }

    public String getDefectsProject() {
        return StringUtils.getNullIfEmptyTrimmed(defectsProject);
    }

    public void setDefectsProject(String defectsProject) {
        this.defectsProject = defectsProject;
    }

    /**
     * Returns the stored map itself, so changes made by a caller change this configuration; it is
     * null until a setter is called. LinkedHashMap keeps insertion order, so entries are iterated
     * in the order they were added.
     */
    public LinkedHashMap<String, String> getFieldsToCopyFromTestCaseToDefect() {
        return fieldsToCopyFromTestCaseToDefect;
    }

    public void setFieldsToCopyFromTestCaseToDefect(LinkedHashMap<String, String> fieldsToCopyFromTestCaseToDefect) {
        this.fieldsToCopyFromTestCaseToDefect = fieldsToCopyFromTestCaseToDefect;
    }

    private LinkedHashMap<String, String> fieldsToCopyFromTestCaseToDefect;

    public LinkedHashMap<String, String> getFieldsToCopyFromTestRunToLinkedDefect() {
        return fieldsToCopyFromTestRunToLinkedDefect;
    }

    public void setFieldsToCopyFromTestRunToLinkedDefect(LinkedHashMap<String, String> fieldsToCopyFromTestRunToLinkedDefect) {
        this.fieldsToCopyFromTestRunToLinkedDefect = fieldsToCopyFromTestRunToLinkedDefect;
    }

    private LinkedHashMap<String, String> fieldsToCopyFromTestRunToLinkedDefect;

    public LinkedHashMap<String, String> getFieldsToCopyFromTestRunToNewDefect() {
        return fieldsToCopyFromTestRunToNewDefect;
    }

    public void setFieldsToCopyFromTestRunToNewDefect(LinkedHashMap<String, String> fieldsToCopyFromTestRunToNewDefect) {
        this.fieldsToCopyFromTestRunToNewDefect = fieldsToCopyFromTestRunToNewDefect;
    }

    private LinkedHashMap<String, String> fieldsToCopyFromTestRunToNewDefect;

    /**
     * Null disables the absolute limit: shouldCreateSummaryDefect skips this check when the value
     * is null.
     */
    public Integer getMaxCreatedDefects() {
        return maxCreatedDefects;
    }

    public void setMaxCreatedDefects(Integer maxCreatedDefects) {
        this.maxCreatedDefects = maxCreatedDefects;
    }

    private Integer maxCreatedDefects;

    /**
     * A whole-number percentage; null disables the relative check in shouldCreateSummaryDefect.
     */
    public Integer getMaxCreatedDefectsPercent() {
        return maxCreatedDefectsPercent;
    }

    public void setMaxCreatedDefectsPercent(Integer maxCreatedDefectsPercent) {
        this.maxCreatedDefectsPercent = maxCreatedDefectsPercent;
    }

    private Integer maxCreatedDefectsPercent;

    /**
     * Returns true only when failures plus errors exceed at least one configured limit, and either
     * limit alone is enough. With zero or negative totalTests, or with both limits null, it
     * returns false; the first guard also keeps the division below from dividing by zero.
     */
    public boolean shouldCreateSummaryDefect(int totalTests, int totalFailures, int totalErrors) {
        if (totalTests > 0) {

            int failedCount = totalFailures + totalErrors;
            // Integer division truncates toward zero, so 1 failure and 0 errors out of 3 tests
            // gives 100 / 3 = 33. A percent limit of 33 then does not trigger, because 33 > 33 is
            // false.
            int failedPercentage = failedCount * 100 / totalTests;

            // Both comparisons are strict. For example, with maxCreatedDefects 5, 4 failures plus
            // 1 error gives 5 and returns false, while one more failure gives 6 and returns true.
            if ((maxCreatedDefects != null && failedCount > maxCreatedDefects.intValue())
                    || (maxCreatedDefectsPercent != null && failedPercentage > maxCreatedDefectsPercent.intValue())) {
                return true;
            }
        }
        return false;
    }

    public String getResultErrorEnumId() {
        return StringUtils.getNullIfEmptyTrimmed(resultErrorEnumId);
    }

    public void setResultErrorEnumId(String resultErrorEnumId) {
        this.resultErrorEnumId = resultErrorEnumId;
    }

    private String resultErrorEnumId;

    public String getResultFailedEnumId() {
        return StringUtils.getNullIfEmptyTrimmed(resultFailedEnumId);
    }

    public void setResultFailedEnumId(String resultFailedEnumId) {
        this.resultFailedEnumId = resultFailedEnumId;
    }

    private String resultFailedEnumId;

    public String getResultPassedEnumId() {
        return StringUtils.getNullIfEmptyTrimmed(resultPassedEnumId);
    }

    public void setResultPassedEnumId(String resultPassedEnumId) {
        this.resultPassedEnumId = resultPassedEnumId;
    }

    private String resultPassedEnumId;

    /**
     * Returned as stored, with no trimming or empty-to-null handling, unlike the result enum ids
     * above.
     */
    public String getStatusErrorEnumId() {
        return statusErrorEnumId;
    }

    public void setStatusErrorEnumId(String statusErrorEnumId) {
        this.statusErrorEnumId = statusErrorEnumId;
    }

    private String statusErrorEnumId;

    public String getStatusFailedEnumId() {
        return statusFailedEnumId;
    }

    public void setStatusFailedEnumId(String statusFailedEnumId) {
        this.statusFailedEnumId = statusFailedEnumId;
    }

    private String statusFailedEnumId;

    public String getStatusOkEnumId() {
        return statusOkEnumId;
    }

    public void setStatusOkEnumId(String statusOkEnumId) {
        this.statusOkEnumId = statusOkEnumId;
    }

    private String statusOkEnumId;

    public String getSummaryDefectSeverity() {
        return StringUtils.getNullIfEmptyTrimmed(summaryDefectSeverity);
    }

    public void setSummaryDefectSeverity(String summaryDefectSeverity) {
        this.summaryDefectSeverity = summaryDefectSeverity;
    }

    private String summaryDefectSeverity;

    public String getTestCaseIdCustomField() {
        return StringUtils.getNullIfEmptyTrimmed(testCaseIdCustomField);
    }

    public void setTestCaseIdCustomField(String testCaseIdCustomField) {
        this.testCaseIdCustomField = testCaseIdCustomField;
    }

    private String testCaseIdCustomField;

    public String getTestCaseWorkItemType() {
        return StringUtils.getNullIfEmptyTrimmed(testCaseWorkItemType);
    }

    public void setTestCaseWorkItemType(String testCaseWorkItemType) {
        this.testCaseWorkItemType = testCaseWorkItemType;
    }

    private String testCaseWorkItemType;

    public boolean isDefectAutoAssignementEnabled() {
        return defectAutoAssignementEnabled;
    }

    public void setDefectAutoAssignementEnabled(boolean defectAutoAssignementEnabled) {
        this.defectAutoAssignementEnabled = defectAutoAssignementEnabled;
    }

    private boolean defectAutoAssignementEnabled;

    public boolean isRetestAllowed() {
        return retestAllowed;
    }

    public void setRetestAllowed(boolean retestAllowed) {
        this.retestAllowed = retestAllowed;
    }

    private boolean retestAllowed;

    public String getTestCaseTestResultFieldId() {
        return testCaseTestResultFieldId;
    }

    public void setTestCaseTestResultFieldId(String testCaseTestResultFieldId) {
        this.testCaseTestResultFieldId = testCaseTestResultFieldId;
    }

    private String testCaseTestResultFieldId;

    public String getTestCaseTestCommentFieldId() {
        return testCaseTestCommentFieldId;
    }

    public void setTestCaseTestCommentFieldId(String testCaseTestCommentFieldId) {
        this.testCaseTestCommentFieldId = testCaseTestCommentFieldId;
    }

    private String testCaseTestCommentFieldId;

    public String getTestCasePlanningQuery() {
        return testCasePlanningQuery;
    }

    public void setTestCasePlanningQuery(String testCasePlanningQuery) {
        this.testCasePlanningQuery = testCasePlanningQuery;
    }

    /**
     * These settings are exposed by the accessors at the top of the class.
     */
    private String testCasePlanningQuery;
    private boolean testRunsDeleteEnabled;
    private String testRunsDeleteQuery;
    private boolean testRunsGeneratedIdEnabled;

    private transient boolean createOnlyOneDefectForGroupAllowed;

    /**
     * Creates a default TestRunsConfiguration on first access, so callers always get an object.
     * That object is kept and reused on later calls until the setter replaces it.
     */
    @NotNull
    public TestRunsConfiguration getTestRunsConfiguration() {
        if (testRunsConfiguration == null) {
            testRunsConfiguration = new TestRunsConfiguration();
        }
        return (TestRunsConfiguration) ObjectUtils.notNull(testRunsConfiguration);
    }

    /**
     * If null is passed here, the next getTestRunsConfiguration call replaces it with a fresh
     * default instance, and any earlier settings are gone.
     */
    public void setTestRunsConfiguration(@NotNull TestRunsConfiguration testRunsConfiguration) {
        this.testRunsConfiguration = testRunsConfiguration;
    }

    /**
     * Delegates through getTestRunsConfiguration, so even a read creates the nested configuration
     * if none exists yet.
     */
    @Deprecated
    public String getDefectTemplate() {
        return getTestRunsConfiguration().getDefectTemplate();
    }

    @Deprecated
    public void setDefectTemplate(String defectTemplate) {
        getTestRunsConfiguration().setDefectTemplate(defectTemplate);
    }

    @Deprecated
    public DefectReuseType getDefectReuseType() {
        return getTestRunsConfiguration().getDefectReuseType();
    }

    @Deprecated
    public void setDefectReuseType(DefectReuseType defectReuseType) {
        getTestRunsConfiguration().setDefectReuseType(defectReuseType);
    }

    /**
     * Being transient, Java serialization skips this field. After deserialization it is null until
     * the getter rebuilds a default instance, and any defect template or reuse type set before is
     * lost.
     */
    @Nullable
    private transient TestRunsConfiguration testRunsConfiguration;

}
