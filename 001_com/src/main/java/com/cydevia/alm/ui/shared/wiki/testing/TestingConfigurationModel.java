/*
 * Holds one editable testing configuration and moves it between a Loader source, a GWT view and a
 * Persistor sink. load copies values in from a Loader. connect pushes them into a view along with
 * the allowed-value lists from the two oracles. readStateFromView pulls the user's edits back, and
 * persist writes everything out. The change methods for test case type, defect type and defect
 * project each rerun handleStateChange, which drops selections the oracles no longer allow and
 * refreshes the view. The view is transient and may be null; the shared refresh helpers check for
 * it, but readStateFromView and changeSummaryDefectCreation need connect to have run first.
 */
package com.cydevia.alm.ui.shared.wiki.testing;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.tracker.web.internal.shared.JSLinkRoleOpt;
import com.cydevia.alm.tracker.web.internal.shared.JSTypeOption;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSProject;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements GWT's IsSerializable so instances can travel over RPC; only the view is excluded from
 * that transfer, being transient.
 */
public class TestingConfigurationModel implements IsSerializable {
    /**
     * Reuse policy passed through unchanged from Loader or view to Persistor; nothing in this
     * class branches on its values.
     */
    public enum JSDefectReuseType {
        never, always, failedInGroup, failedInPrevious
    }

    /**
     * Source read once by load. The three map getters may return null, which load replaces with
     * empty maps. A null from either Integer limit getter means that limit is unset.
     */
    public interface Loader {
        String getDefectTemplate();
        String getTestCaseTemplate();
        String getTestRunTemplate();
        String getDefectToTestCaseLinkRoleId();
        String getDefectWorkItemType();
        JSDefectReuseType getDefectReuseType();
        LinkedHashMap<String, String> getFieldsToCopyFromTestCaseToDefect();
        LinkedHashMap<String, String> getFieldsToCopyFromTestRunToLinkedDefect();
        LinkedHashMap<String, String> getFieldsToCopyFromTestRunToNewDefect();
        Integer getMaxCreatedDefects();
        Integer getMaxCreatedDefectsPercent();
        String getResultErrorEnumId();
        String getResultFailedEnumId();
        String getResultPassedEnumId();
        String getStatusErrorEnumId();
        String getStatusFailedEnumId();
        String getStatusPassedEnumId();
        String getSummaryDefectSeverity();
        String getTestCaseIdCustomField();
        String getTestCaseWorkItemType();
        boolean isDefectAutoAssignementEnabled();
        boolean isRetestAllowed();
        String getTestCaseResultFieldId();
        String getTestCommentFieldId();
        String getTestCasePlanningQuery();
        String getTestRunsDeleteQuery();
        boolean isTestRunsDeleteEnabled();
        boolean isTestRunsGeneratedIdEnabled();
    }

    /**
     * Sink written by persist. The defects project arrives as an id or null. The three
     * summary-defect setters are only called while summary defect creation is enabled.
     */
    public interface Persistor {
        void setDefectTemplate(String defectTemplate);
        void setTestCaseTemplate(String testCaseTemplate);
        void setTestRunTemplate(String testRunTemplate);
        void setDefectToTestCaseLinkRoleId(String linkRole);
        void setDefectWorkItemType(String defectWorkItemType);
        void setDefectsProject(String projectId);
        void setDefectReuseType(JSDefectReuseType reuse);
        void setFieldsToCopyFromTestCaseToDefect(LinkedHashMap<String, String> fieldsToCopyToDefect);
        void setFieldsToCopyFromTestRunToLinkedDefect(LinkedHashMap<String, String> fieldsToCopyToLinkedDefect);
        void setFieldsToCopyFromTestRunToNewDefect(LinkedHashMap<String, String> fieldsToCopyToNewDefect);
        void setMaxCreatedDefects(Integer maxCreatedDefects);
        void setMaxCreatedDefectsPercent(Integer maxPercent);
        void setResultErrorEnumId(String resultErrorEnumId);
        void setResultFailedEnumId(String resultFailedEnumId);
        void setResultPassedEnumId(String resultPassedEnumId);
        void setStatusErrorEnumId(String statusErrorEnumId);
        void setStatusFailedEnumId(String statusFailedEnumId);
        void setStatusPassedEnumId(String statusPassedEnumId);
        void setSummaryDefectSeverity(String summaryDefectSeverity);
        void setTestCaseIdCustomField(String testCaseIdCustomField);
        void setTestCaseWorkItemType(String testCaseWorkItemType);
        void setDefectAutoAssignementEnabled(boolean defectAutoAssignementEnabled);
        void setRetestAllowed(boolean retestAllowed);
        void setTestCaseResultFieldId(String testCaseResultFieldId);
        void setTestCaseCommentFieldId(String fieldId);
        void setTestCasePlanningQuery(String testCasePlanningQuery);
        void setTestRunsDeleteEnabled(boolean testRunsDeleteEnabled);
        void setTestRunsDeleteQuery(String testRunsDeleteQuery);
        void setTestRunsGeneratedIdEnabled(boolean testRunsGeneratedIdEnabled);
    }

    /**
     * One row of the test-run-to-defect mapping as shown in the view: a test run field, a defect
     * field, and a flag saying the row also applies to linked defects. getMappingElements builds
     * these rows from the two maps, and readStateFromView folds them back.
     */
    public static class MappingElement {
        public String from;
        public String to;
        public boolean forExisting;
    }

    private String defectTemplate;
    private String testCaseTemplate;
    private String testRunTemplate;
    private String testCasePlanningQuery;
    private String testRunsDeleteQuery;
    private String resultPassedEnumId;
    private String resultFailedEnumId;
    private String resultErrorEnumId;
    private String statusPassedEnumId;
    private String statusFailedEnumId;
    private String statusErrorEnumId;
    private boolean defectAutoAssignementEnabled;
    private boolean retestAllowed;
    private boolean testRunsDeleteEnabled;
    private boolean testRunsGeneratedIdEnabled;

    private String testCaseWorkItemType;
    private String testCaseIdCustomField;
    private String testCaseResultFieldId;
    private String testCaseCommentFieldId;

    /**
     * Only handed to the view together with the defects project; it is never persisted.
     */
    private String currentProjectId;
    /**
     * Persisted by id only; it is replaced together with defectOracle in changeDefectProject,
     * because the defect-side allowed lists depend on it.
     */
    private JSProject defectsProject;
    private String defectWorkItemType;
    private String defectToTestCaseLinkRoleId;

    private String summaryDefectSeverity;
    private JSDefectReuseType defectReuseType;
    /**
     * Both limits are held as text so validate can report what the user typed; persist converts
     * them back with strToInt.
     */
    private String maxCreatedDefects;
    private String maxCreatedDefectsPercent;
    /**
     * Derived in load as true when either limit was set, and toggled afterwards by
     * changeSummaryDefectCreation. It gates the summary fields in connect, readStateFromView,
     * persist and validate.
     */
    private boolean createSummaryDefect;
    
    /**
     * Insertion-ordered maps keep mapping rows in their stored order. They start empty so
     * readStateFromView can clear them even if load never ran.
     */
    private LinkedHashMap<String, String> fieldsToCopyFromTestCaseToDefect = new LinkedHashMap<String, String>();
    private LinkedHashMap<String, String> fieldsToCopyFromTestRunToLinkedDefect = new LinkedHashMap<String, String>();
    private LinkedHashMap<String, String> fieldsToCopyFromTestRunToNewDefect = new LinkedHashMap<String, String>();
    
    /**
     * oracle answers allowed values for test cases and test runs, defectOracle for defects; load,
     * connect and the change methods query both.
     */
    private TestingConfigurationOracle oracle;
    private TestingConfigurationDefectOracle defectOracle;
    /**
     * Null until connect, and not serialized, so a model received over RPC or produced by myClone
     * starts disconnected.
     */
    private transient TestingConfigurationView view;
    
    /**
     * Used by myClone and by GWT serialization, which needs a no-argument constructor; it leaves
     * both oracles null.
     */
    public TestingConfigurationModel() {
    }
    
    public TestingConfigurationModel(TestingConfigurationOracle oracle, String currentProjectId, JSProject defectsProject, TestingConfigurationDefectOracle defectOracle) {
        this.oracle = oracle;
        this.currentProjectId = currentProjectId;
        this.defectsProject = defectsProject;
        this.defectOracle = defectOracle;
    }
    
    /**
     * Normalizes a null map from the Loader to a fresh empty map, so later code can iterate, clear
     * or copy the field without null checks.
     */
    private LinkedHashMap<String, String> getFieldsMap(LinkedHashMap<String, String> map) {
        if (map == null) {
            return new LinkedHashMap<String, String>();
        } else {
            return map;
        }
    }

    /**
     * Converts a Loader limit to text: 25 becomes "25", null stays null.
     */
    private String intToStr(Integer i) {
        return i != null ? i.toString() : null;
    }
    
    /**
     * Empty text yields null, "12" yields 12; non-numeric text such as "abc" makes
     * Integer.parseInt throw NumberFormatException, which is why validate checks the same strings
     * first.
     */
    private Integer strToInt(String str) {
        return JSSharedUtil.isEmptyString(str) ? null : Integer.parseInt(str);
    }

    /**
     * Copies all configuration values. The three mapping maps are copied into new LinkedHashMaps
     * so edits on the clone do not reach this instance. The oracles and defects project are shared
     * by reference, and the view is not copied.
     */
    public TestingConfigurationModel myClone() {
        TestingConfigurationModel result = new TestingConfigurationModel();
        result.oracle = oracle;
        result.currentProjectId = currentProjectId;
        result.defectsProject = defectsProject;
        result.defectOracle = defectOracle;
        
        result.testCaseTemplate = testCaseTemplate;
        result.testCasePlanningQuery = testCasePlanningQuery;
        result.testRunTemplate = testRunTemplate;
        result.defectTemplate = defectTemplate;
        
        result.resultPassedEnumId = resultPassedEnumId;
        result.resultFailedEnumId = resultFailedEnumId;
        result.resultErrorEnumId = resultErrorEnumId;
        result.statusPassedEnumId = statusPassedEnumId;
        result.statusFailedEnumId = statusFailedEnumId;
        result.statusErrorEnumId = statusErrorEnumId;
        
        result.defectAutoAssignementEnabled = defectAutoAssignementEnabled;
        result.retestAllowed = retestAllowed;

        result.defectToTestCaseLinkRoleId = defectToTestCaseLinkRoleId;
        result.defectWorkItemType = defectWorkItemType;
        
        result.fieldsToCopyFromTestCaseToDefect = new LinkedHashMap<String, String>(fieldsToCopyFromTestCaseToDefect);
        result.fieldsToCopyFromTestRunToNewDefect = new LinkedHashMap<String, String>(fieldsToCopyFromTestRunToNewDefect);
        result.fieldsToCopyFromTestRunToLinkedDefect = new LinkedHashMap<String, String>(fieldsToCopyFromTestRunToLinkedDefect);
        
        result.testCaseIdCustomField = testCaseIdCustomField;
        result.testCaseCommentFieldId = testCaseCommentFieldId;
        result.testCaseResultFieldId = testCaseResultFieldId;
        result.testCaseWorkItemType = testCaseWorkItemType;
        
        result.summaryDefectSeverity = summaryDefectSeverity;
        result.defectReuseType = defectReuseType;
        result.maxCreatedDefects = maxCreatedDefects;
        result.maxCreatedDefectsPercent = maxCreatedDefectsPercent;
        result.createSummaryDefect = createSummaryDefect;
        
        result.testRunsDeleteEnabled = testRunsDeleteEnabled;
        result.testRunsDeleteQuery = testRunsDeleteQuery;
        
        result.testRunsGeneratedIdEnabled = testRunsGeneratedIdEnabled;
        return result;
    }
    
    /**
     * Overwrites every stored value from the loader, then runs handleStateChange so stored work
     * item types the oracles do not allow are cleared. For example, limits 5 and null become "5"
     * and null, and createSummaryDefect becomes true.
     */
    public void load(Loader loader) {
        defectTemplate = loader.getDefectTemplate();
        testCaseTemplate = loader.getTestCaseTemplate();
        testRunTemplate = loader.getTestRunTemplate();
        testCasePlanningQuery = loader.getTestCasePlanningQuery();
        
        resultPassedEnumId = loader.getResultPassedEnumId();
        resultFailedEnumId = loader.getResultFailedEnumId();
        resultErrorEnumId = loader.getResultErrorEnumId();
        statusPassedEnumId = loader.getStatusPassedEnumId();
        statusFailedEnumId = loader.getStatusFailedEnumId();
        statusErrorEnumId = loader.getStatusErrorEnumId();
        
        defectAutoAssignementEnabled = loader.isDefectAutoAssignementEnabled();
        retestAllowed = loader.isRetestAllowed();

        defectToTestCaseLinkRoleId = loader.getDefectToTestCaseLinkRoleId();
        defectWorkItemType = loader.getDefectWorkItemType();
        
        fieldsToCopyFromTestCaseToDefect = getFieldsMap(loader.getFieldsToCopyFromTestCaseToDefect());
        fieldsToCopyFromTestRunToNewDefect = getFieldsMap(loader.getFieldsToCopyFromTestRunToNewDefect());
        fieldsToCopyFromTestRunToLinkedDefect = getFieldsMap(loader.getFieldsToCopyFromTestRunToLinkedDefect());
        
        testCaseIdCustomField = loader.getTestCaseIdCustomField();
        testCaseResultFieldId = loader.getTestCaseResultFieldId();
        testCaseCommentFieldId = loader.getTestCommentFieldId();
        testCaseWorkItemType = loader.getTestCaseWorkItemType();
        
        summaryDefectSeverity = loader.getSummaryDefectSeverity();
        defectReuseType = loader.getDefectReuseType();
        // Conversion to text happens here so the view and validate deal only with strings.
        maxCreatedDefects = intToStr(loader.getMaxCreatedDefects());
        maxCreatedDefectsPercent = intToStr(loader.getMaxCreatedDefectsPercent());
        // Summary defect creation counts as enabled whenever at least one limit was configured;
        // with both null it is off.
        createSummaryDefect = maxCreatedDefects != null || maxCreatedDefectsPercent != null;
        
        testRunsDeleteEnabled = loader.isTestRunsDeleteEnabled();
        testRunsDeleteQuery = loader.getTestRunsDeleteQuery();
        testRunsGeneratedIdEnabled = loader.isTestRunsGeneratedIdEnabled();
        
        // Must follow the assignments above, because it checks the freshly loaded types, link role
        // and severity against the oracles and may null them.
        handleStateChange();
    }

    /**
     * Writes every value to the persistor. It does not call validate itself, so callers need
     * validate to return an empty list first, or strToInt may throw on a bad limit.
     */
    public void persist(Persistor persistor) {
        persistor.setDefectTemplate(defectTemplate);
        persistor.setTestCaseTemplate(testCaseTemplate);
        persistor.setTestCasePlanningQuery(testCasePlanningQuery);
        persistor.setTestRunTemplate(testRunTemplate);
        
        persistor.setResultPassedEnumId(resultPassedEnumId);
        persistor.setResultFailedEnumId(resultFailedEnumId);
        persistor.setResultErrorEnumId(resultErrorEnumId);
        persistor.setStatusPassedEnumId(statusPassedEnumId);
        persistor.setStatusFailedEnumId(statusFailedEnumId);
        persistor.setStatusErrorEnumId(statusErrorEnumId);
        
        persistor.setDefectAutoAssignementEnabled(defectAutoAssignementEnabled);
        persistor.setRetestAllowed(retestAllowed);
        
        persistor.setDefectToTestCaseLinkRoleId(defectToTestCaseLinkRoleId);
        persistor.setDefectWorkItemType(defectWorkItemType);
        // The project is stored by id; a null project is passed as null.
        persistor.setDefectsProject(defectsProject != null ? defectsProject.getId() : null);
        
        persistor.setFieldsToCopyFromTestCaseToDefect(fieldsToCopyFromTestCaseToDefect);
        persistor.setFieldsToCopyFromTestRunToLinkedDefect(fieldsToCopyFromTestRunToLinkedDefect);
        persistor.setFieldsToCopyFromTestRunToNewDefect(fieldsToCopyFromTestRunToNewDefect);
        
        persistor.setTestCaseIdCustomField(testCaseIdCustomField);
        
        persistor.setTestCaseResultFieldId(testCaseResultFieldId);
        persistor.setTestCaseCommentFieldId(testCaseCommentFieldId);
        persistor.setTestCaseWorkItemType(testCaseWorkItemType);
        // With summary creation disabled none of these three setters is called, so the persistor
        // receives no severity and no limits.
        if (createSummaryDefect) {
            persistor.setSummaryDefectSeverity(summaryDefectSeverity);
            persistor.setMaxCreatedDefects(strToInt(maxCreatedDefects));
            persistor.setMaxCreatedDefectsPercent(strToInt(maxCreatedDefectsPercent));
        }

        persistor.setDefectReuseType(defectReuseType);
        persistor.setTestRunsDeleteEnabled(testRunsDeleteEnabled);
        persistor.setTestRunsDeleteQuery(testRunsDeleteQuery);
        persistor.setTestRunsGeneratedIdEnabled(testRunsGeneratedIdEnabled);
    }
    
    /**
     * Binds the view both ways and fills every widget from stored state plus the oracles' allowed
     * lists. updatingStarted and updatingFinished bracket the calls, and the finally block
     * guarantees the closing call even if a setter throws. Unlike load, it does not recheck work
     * item types; only the link role is rechecked.
     */
    public void connect(TestingConfigurationView view) {
        this.view = view;
        view.connect(this);
        try {
            view.updatingStarted();
            view.setDefectTemplate(this.defectTemplate);
            view.setTestCaseTemplate(this.testCaseTemplate);
            view.setTestCasePlanningQuery(this.testCasePlanningQuery);
            view.setTestRunTemplateAndExistingTemaplates(this.testRunTemplate, oracle.getTestRunTemplateIds());
            view.setResultEnumIdsAndAllowed(this.resultPassedEnumId, this.resultFailedEnumId, this.resultErrorEnumId, oracle.getTestResultEnumerationValues());
            view.setStatusEnumIdsAndAllowed(this.statusPassedEnumId, this.statusFailedEnumId, this.statusErrorEnumId, oracle.getTestStatusEnumerationValues());
            view.setDefectAutoAssignementEnabled(this.defectAutoAssignementEnabled);
            view.setRetestAllowed(this.retestAllowed);
            view.setDefectTypeAndAllowed(this.defectWorkItemType, defectOracle.getAllowedTypes());
            
            // Runs after the defect type is in the view; it may null the stored link role and
            // sends the view only the roles usable with the current test case type.
            checkAndFixLinkRoleAndFilterAllowedValues();
            
            view.setTestCaseToDefectMappingAndAllowed(this.fieldsToCopyFromTestCaseToDefect, 
                oracle.getWorkItemAllowedFields(this.testCaseWorkItemType), defectOracle.getAllowedFields(this.defectWorkItemType));
            view.setTestCaseIdCustomFieldAndAllowed(this.testCaseIdCustomField, oracle.getWorkItemStringCustomFields(this.testCaseWorkItemType));
            view.setTestCaseCommentFieldId(this.testCaseCommentFieldId, oracle.getWorkItemTestCommentCustomFields(this.testCaseWorkItemType));
            view.setTestCaseResultFieldId(this.testCaseResultFieldId, oracle.getWorkItemTestResultEnumCustomFields(this.testCaseWorkItemType));
            // Both mapping maps are shown as a single row list, with forExisting marking rows
            // shared with the linked-defect map.
            view.setTestRunToDefectMappingAndAllowed(getMappingElements(), 
                oracle.getTestRunAllowedFields(), defectOracle.getAllowedFields(this.defectWorkItemType));
            view.setCreateSummaryDefect(createSummaryDefect);
            view.showSummaryDefectOptions(createSummaryDefect);
            // The limits and severity are only pushed while summary creation is enabled;
            // showSummaryDefectOptions above controls their visibility.
            if (createSummaryDefect) {
                view.setMaxCreatedDefects(maxCreatedDefects);
                view.setMaxCreatedDefectsPercent(maxCreatedDefectsPercent);
                view.setSummaryDefectSeverityAndAllowed(summaryDefectSeverity, defectOracle.getAllowedSeverities(defectWorkItemType));
            }
            view.setTestCaseWorkItemTypeAndAllowed(this.testCaseWorkItemType, oracle.getAllowedTypes());
            view.setDefectProject(defectsProject, currentProjectId);
            view.setDefectReuseType(defectReuseType);
            view.setTestRunsDeleteEnabled(testRunsDeleteEnabled);
            view.setTestRunsDeleteQuery(testRunsDeleteQuery);
            view.setTestRunsGeneratedIdEnabled(testRunsGeneratedIdEnabled);
        } finally {
            view.updatingFinished();
        }
    }

    /**
     * Copies the user's edits back into the model and needs a connected view. Work item types and
     * the defects project are not read here; they change only through the change methods.
     */
    public void readStateFromView() {
        testCasePlanningQuery = view.getTestCasePlanningQuery();
        defectTemplate = view.getDefectTemplate();
        testCaseTemplate = view.getTestCaseTemplate();
        testRunTemplate = view.getTestRunTemplate();
        resultPassedEnumId = view.getResultPassedEnumId();
        resultFailedEnumId = view.getResultFailedEnumId();
        resultErrorEnumId = view.getResultErrorEnumId();
        statusPassedEnumId = view.getStatusPassedEnumId();
        statusFailedEnumId = view.getStatusFailedEnumId();
        statusErrorEnumId = view.getStatusErrorEnumId();
        defectAutoAssignementEnabled = view.isDefectAutoAssignementEnabled();
        retestAllowed = view.isRetestAllowed();
        defectToTestCaseLinkRoleId = view.getLinkRole();
        testCaseIdCustomField = view.getTestCaseIdCustomField();
        
        testCaseResultFieldId = view.getTestCaseResultFieldId();
        testCaseCommentFieldId = view.getTestCaseCommentFieldId();
        // Takes the view's map object itself rather than a copy.
        fieldsToCopyFromTestCaseToDefect = view.getTestCaseToDefectMapping();
        List<MappingElement> mapping = view.getTestRunToDefectMapping();
        // Both maps are rebuilt from the rows. Every row goes into the new-defect map, and only
        // rows flagged forExisting go into the linked-defect map. Rows (A→X, true) and (B→Y,
        // false) give new {A:X, B:Y} and linked {A:X}.
        fieldsToCopyFromTestRunToNewDefect.clear();
        fieldsToCopyFromTestRunToLinkedDefect.clear();
        for (MappingElement mappingElement: mapping) {
            fieldsToCopyFromTestRunToNewDefect.put(mappingElement.from, mappingElement.to);
            if (mappingElement.forExisting) {
                fieldsToCopyFromTestRunToLinkedDefect.put(mappingElement.from, mappingElement.to);
            }
        }
        // While summary creation is disabled, the stored limits and severity keep their previous
        // values instead of taking the view's.
        if (createSummaryDefect) {
            maxCreatedDefects = view.getMaxCreatedDefects();
            maxCreatedDefectsPercent = view.getMaxCreatedDefectsPercent();
            summaryDefectSeverity = view.getSummaryDefectSeverity();
        }
        defectReuseType = view.getDefectReuseType();
        testRunsDeleteQuery = view.getTestRunsDeleteQuery();
        testRunsDeleteEnabled = view.isTestRunsDeleteEnabled();
        testRunsGeneratedIdEnabled = view.isTestRunsGeneratedIdEnabled();
    }

    /**
     * Ignores a repeat of the current type. Otherwise it stores the new type, which
     * handleStateChange may immediately null if the oracle does not allow it.
     */
    public void changeTestCaseType(String testCaseType) {
        if (testCaseWorkItemType != null && testCaseWorkItemType.equals(testCaseType)) {
            return;
        }
        testCaseWorkItemType = testCaseType;
        handleStateChange();
    }

    public void changeDefectType(String defectType) {
        if (defectWorkItemType != null && defectWorkItemType.equals(defectType)) {
            return;
        }
        defectWorkItemType = defectType;
        handleStateChange();
    }

    /**
     * Compares projects with JSSharedUtil.areEqual and returns early on a match. Otherwise it
     * swaps in the new project and its oracle, then revalidates every defect-side selection
     * against that oracle.
     */
    public void changeDefectProject(JSProject newProject, TestingConfigurationDefectOracle newDefectOracle) {
        if (JSSharedUtil.areEqual(newProject, this.defectsProject)) {
            return;
        }
        defectsProject = newProject;
        defectOracle = newDefectOracle;
        
        handleStateChange();
    }
    
    /**
     * Needs a connected view. The severity list is refreshed on enabling, because the defect type
     * may have changed while the options were hidden.
     */
    public void changeSummaryDefectCreation(boolean value) {
        createSummaryDefect = value;
        view.showSummaryDefectOptions(createSummaryDefect);
        if (createSummaryDefect) {
            view.setSummaryDefectSeverityAndAllowed(summaryDefectSeverity, defectOracle.getAllowedSeverities(defectWorkItemType));
        }
    }
    
    /**
     * Types are checked first because every later lookup is keyed by them. The defect-dependent
     * checks run only while a defect type is valid, but the test case field lists are refreshed
     * regardless. The view bracket is closed in finally, as in connect.
     */
    private void handleStateChange() {
        try {
            if (view != null) {
                view.updatingStarted();
            }
            // Replaces each type with null when its oracle no longer lists it.
            this.testCaseWorkItemType = checkWorkItemType(this.testCaseWorkItemType, oracle.getAllowedTypes());
            this.defectWorkItemType = checkWorkItemType(this.defectWorkItemType, defectOracle.getAllowedTypes());
            if (view != null) {
                view.setTestCaseWorkItemTypeAndAllowed(this.testCaseWorkItemType, oracle.getAllowedTypes());
                view.setDefectTypeAndAllowed(this.defectWorkItemType, defectOracle.getAllowedTypes());
            }
            if (this.defectWorkItemType != null) {
                checkAndFixLinkRoleAndFilterAllowedValues();
                checkAndFixSummaryDefectSeverity();
                updateTestCaseToDefectMapping();
                updateTestRunToDefectMapping();
            }
            updateTestCaseIdCustomField();
        } finally {
            if (view != null) {
                view.updatingFinished();
            }
        }
    }

    /**
     * Returns the given type only when some allowed option has an equal id, and returns null
     * otherwise or when the input is null. Defect types reuse it despite the parameter name. With
     * allowed ids T1 and T2, T3 gives null.
     */
    private String checkWorkItemType(String testCaseWorkItemType, ArrayList<JSTypeOption> allowedTypes) {
        if (testCaseWorkItemType != null) {
            for (JSTypeOption type: allowedTypes) {
                if (testCaseWorkItemType.equals(type.id)) {
                    return testCaseWorkItemType;
                }
            }
        }
        return null;
    }

    /**
     * Refreshes the three test case field pickers, whose choices depend on the current test case
     * type; the stored ids are sent unchanged.
     */
    private void updateTestCaseIdCustomField() {
        if (view != null) {
            view.setTestCaseIdCustomFieldAndAllowed(testCaseIdCustomField, oracle.getWorkItemStringCustomFields(testCaseWorkItemType));
            view.setTestCaseResultFieldId(testCaseResultFieldId, oracle.getWorkItemTestResultEnumCustomFields(testCaseWorkItemType));
            view.setTestCaseCommentFieldId(testCaseCommentFieldId, oracle.getWorkItemTestCommentCustomFields(testCaseWorkItemType));
        }
    }

    /**
     * Rebuilds the test run mapping rows and pairs them with the test run fields and the current
     * defect type's fields.
     */
    private void updateTestRunToDefectMapping() {
        if (view != null) {
            LinkedHashMap<String, String> allowedFieldsLeft = oracle.getTestRunAllowedFields();
            LinkedHashMap<String, String> allowedFieldsRight = defectOracle.getAllowedFields(defectWorkItemType);
            List<MappingElement> selectedValues = getMappingElements();
            view.setTestRunToDefectMappingAndAllowed(selectedValues, allowedFieldsLeft, allowedFieldsRight);
        }
    }

    /**
     * Produces one row per new-defect entry. forExisting is true only when the linked-defect map
     * holds the same target for that source. With new {A:X} and linked {A:Z}, the row is (A→X,
     * false), and readStateFromView would then drop A:Z. Linked entries without a new-defect
     * counterpart produce no row.
     */
    private List<MappingElement> getMappingElements() {
        List<MappingElement> result = new ArrayList<MappingElement>();
        for (Map.Entry<String, String> entry: fieldsToCopyFromTestRunToNewDefect.entrySet()) {
            MappingElement value = new MappingElement();
            value.from = entry.getKey();
            value.to = entry.getValue();
            value.forExisting = value.to != null && value.to.equals(fieldsToCopyFromTestRunToLinkedDefect.get(value.from));
            result.add(value);
        }
        return result;
    }

    /**
     * Sends the stored test case mapping with the field lists for the current test case and defect
     * types; the map is not filtered against them here.
     */
    private void updateTestCaseToDefectMapping() {
        if (view != null) {
            LinkedHashMap<String, String> allowedFieldsLeft = oracle.getWorkItemAllowedFields(testCaseWorkItemType);
            LinkedHashMap<String, String> allowedFieldsRight = defectOracle.getAllowedFields(defectWorkItemType);
            view.setTestCaseToDefectMappingAndAllowed(fieldsToCopyFromTestCaseToDefect, allowedFieldsLeft, allowedFieldsRight);
        }
    }
    
    /**
     * A null severity is kept. A non-null severity is cleared when the current defect type's
     * allowed severities lack its id. The view gets the allowed list either way.
     */
    private void checkAndFixSummaryDefectSeverity() {
        ArrayList<JSEnumOption> allowed = defectOracle.getAllowedSeverities(defectWorkItemType);
        if (summaryDefectSeverity != null) {
            boolean found = false;
            for (JSEnumOption elem: allowed) {
                if (summaryDefectSeverity.equals(elem.id)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                summaryDefectSeverity = null;
            }
        }
        if (view != null) {
            view.setSummaryDefectSeverityAndAllowed(summaryDefectSeverity, allowed);
        }
    }
    
    /**
     * Keeps only link roles the oracle offers for the defect type that are also allowed to the
     * test case type. The stored role is cleared unless it is among those kept, even when the
     * oracle offers it for another test case type.
     */
    private void checkAndFixLinkRoleAndFilterAllowedValues() {
        ArrayList<JSLinkRoleOpt> options = defectOracle.getAllowedLinkRoles(defectWorkItemType);
        ArrayList<JSLinkRoleOpt> allowed = new ArrayList<JSLinkRoleOpt>();
        boolean found = false;
        for (JSLinkRoleOpt option: options) {
            if (option.isAllowedToType(testCaseWorkItemType)) {
                allowed.add(option);
                if (defectToTestCaseLinkRoleId != null && defectToTestCaseLinkRoleId.equals(option.id)) {
                    found = true;
                }
            }
        }
        if (!found) {
            defectToTestCaseLinkRoleId = null;
        }
        if (view != null) {
            view.setLinkRoleAndAllowed(defectToTestCaseLinkRoleId, allowed);
        }
    }


    /**
     * Returns localized error messages, where an empty list means valid. Only the summary limits
     * are checked, and only while summary creation is enabled; there at least one limit must be
     * filled.
     */
    public List<String> validate() {
        List<String> result = new ArrayList<String>();
        if (createSummaryDefect) {
            // Integer.MAX_VALUE leaves the count without a practical upper bound; text too large
            // for an int fails parsing and is reported as not a number.
            checkInt(result, maxCreatedDefects, Integer.MAX_VALUE);
            checkInt(result, maxCreatedDefectsPercent, 100);
            if (JSSharedUtil.isEmptyString(maxCreatedDefects) && JSSharedUtil.isEmptyString(maxCreatedDefectsPercent)) {
                result.add(Localization.getString("administration.testing.summaryDefectCountsEmpty"));
            }
        }
        return result;
    }

    /**
     * Empty text is skipped. Otherwise the value must parse and be greater than zero, and at most
     * maxValue when maxValue is positive. With maxValue 100, "0" adds the lessThanZero message,
     * "150" adds moreThanMaxValue, and "x" adds notANumber.
     */
    private void checkInt(List<String> result, String value, int maxValue) {
        if (!JSSharedUtil.isEmptyString(value)) {
            try {
                int valueInt = Integer.parseInt(value);
                if (valueInt <= 0) {
                    result.add(Localization.getString("administration.testing.lessThanZero", value));
                }
                if (maxValue > 0 && valueInt > maxValue) {
                    result.add(Localization.getString("administration.testing.moreThanMaxValue", value, "" + maxValue));
                }
            } catch (Exception e) {
                result.add(Localization.getString("administration.testing.notANumber", value));
            }
        }
    }
}
