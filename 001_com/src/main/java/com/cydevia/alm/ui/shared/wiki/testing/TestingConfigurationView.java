/*
 * Contract for the screen that edits the testing configuration, which connect links to a
 * TestingConfigurationModel. Most settings come as a setter that receives the current value, often
 * together with the options allowed for it, and a getter that returns what the user chose. Numbers
 * such as the defect limits travel as strings. The result and status settings are each three
 * enumeration ids, for passed, failed and error, chosen from one shared option list.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public interface TestingConfigurationView {
    void connect(TestingConfigurationModel model);

    void updatingStarted();
    void updatingFinished();

    void setDefectTypeAndAllowed(String currentValue, ArrayList<JSTypeOption> allowedValues);

    void setTestCaseWorkItemTypeAndAllowed(String currentValue, ArrayList<JSTypeOption> allowedValues);

    void setLinkRoleAndAllowed(String currentValue, ArrayList<JSLinkRoleOpt> allowedValues);

    String getLinkRole();

    void setSummaryDefectSeverityAndAllowed(String currentValue, ArrayList<JSEnumOption> allowedValues);

    String getSummaryDefectSeverity();

    /**
     * Takes the current test case field to defect field mapping together with the allowed fields
     * on each side, as maps; getTestCaseToDefectMapping returns the edited mapping in the same
     * form.
     */
    void setTestCaseToDefectMappingAndAllowed(
            LinkedHashMap<String, String> testCaseToDefectFieldMapping,
            LinkedHashMap<String, String> allowedTestCaseFields,
            LinkedHashMap<String, String> allowedDefectFields);

    LinkedHashMap<String, String> getTestCaseToDefectMapping();

    void setTestCaseIdCustomFieldAndAllowed(String currentValue, LinkedHashMap<String, String> allowedValues);

    String getTestCaseIdCustomField();

    void setTestCaseCommentFieldId(String currentValue, LinkedHashMap<String, String> allowedValues);

    String getTestCaseCommentFieldId();

    void setTestCaseResultFieldId(String currentValue, LinkedHashMap<String, String> allowedValues);

    String getTestCaseResultFieldId();

    /**
     * The test run mapping is a list of TestingConfigurationModel.MappingElement entries rather
     * than a map, while the allowed test run and defect fields are still maps.
     */
    void setTestRunToDefectMappingAndAllowed(
            List<TestingConfigurationModel.MappingElement> testRunToDefectFieldMapping,
            LinkedHashMap<String, String> allowedTestRunFields,
            LinkedHashMap<String, String> allowedDefectFields);

    List<TestingConfigurationModel.MappingElement> getTestRunToDefectMapping();

    void setCreateSummaryDefect(boolean isCreate);
    void showSummaryDefectOptions(boolean isShow);

    String getDefectTemplate();
    String getTestCaseTemplate();
    String getTestRunTemplate();
    /**
     * Returned as strings, so any numeric check or conversion is up to the caller.
     */
    String getMaxCreatedDefects();
    String getMaxCreatedDefectsPercent();
    String getResultPassedEnumId();
    String getResultFailedEnumId();
    String getResultErrorEnumId();
    String getStatusPassedEnumId();
    String getStatusFailedEnumId();
    String getStatusErrorEnumId();

    void setResultEnumIdsAndAllowed(String passedId, String failedId, String errorId, ArrayList<JSEnumOption> allowedValues);
    void setStatusEnumIdsAndAllowed(String passedId, String failedId, String errorId, ArrayList<JSEnumOption> allowedValues);

    boolean isDefectAutoAssignementEnabled();

    boolean isRetestAllowed();

    boolean isTestRunsDeleteEnabled();

    String getTestRunsDeleteQuery();

    boolean isTestRunsGeneratedIdEnabled();

    void setDefectTemplate(String currentValue);
    void setTestCaseTemplate(String currentValue);
    /**
     * Takes the current test run template together with the list of existing template ids offered
     * for it.
     */
    void setTestRunTemplateAndExistingTemaplates(String currentValue, ArrayList<String> allowedValues);
    void setMaxCreatedDefects(String currentValue);
    void setMaxCreatedDefectsPercent(String currentValue);

    void setDefectAutoAssignementEnabled(boolean currentValue);
    void setRetestAllowed(boolean currentValue);
    void setDefectProject(JSProject currentValue, String projectPredicate);
    void setDefectReuseType(TestingConfigurationModel.JSDefectReuseType currentValue);
    TestingConfigurationModel.JSDefectReuseType getDefectReuseType();

    String getTestCasePlanningQuery();

    void setTestCasePlanningQuery(String query);

    void setTestRunsDeleteQuery(String query);

    void setTestRunsDeleteEnabled(boolean enabled);

    void setTestRunsGeneratedIdEnabled(boolean enabled);
}
