/*
 * Represents one exported row: a work item, optionally paired with a test record and, for test
 * steps, with one step and its result. For each field id it answers two queries, the type and the
 * value. It checks test step result and test record fields first, then test step columns, and
 * falls back to the work item's own fields and custom fields. The step index sets the mode: -1
 * means no step columns, 0 means the first step shares its row with the work item, and a higher
 * index gives a step-only row, where work item fields yield null.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.tracker.Formatter;
import com.cydevia.alm.tracker.internal.RenderingProvider;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestStepResult;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class ExportObject implements IExportObject {
    @NotNull
    private IWorkItem workItem;
    private ITestRecord testRecord;
    private boolean hasTestRecordFields;
    
    private boolean hasTestStepFields;
    private String testStepFieldId;
    private int testStepIndex;
    private ITestStep testStep;
    private ITestStepResult testStepResult;
    /**
     * Step key options in column order; a key's position here is the position of its value in
     * testStep.getValues().
     */
    private List<ITestStepKeyOpt> testStepKeys;
    private boolean isTestStepOnly;

    /**
     * Types built on first use by the private getters below and then reused.
     */
    private IType intType;
    private IType textType;
    private IType resultType;
    private RenderingProvider.ITestStepsRenderer testStepsRenderer;
    
    public ExportObject(@NotNull IWorkItem workItem, ITestRecord testRecord, boolean hasTestRecordFields) {
        // Index -1 switches off all test step columns.
        this(workItem, testRecord, hasTestRecordFields, null, -1, null, null, null, null);
    }
    
    public ExportObject(@NotNull IWorkItem workItem, ITestRecord testRecord, boolean hasTestRecordFields,
            String testStepFieldId, int testStepIndex, ITestStep testStep, ITestStepResult testStepResult,
            List<ITestStepKeyOpt> testStepKeys, RenderingProvider.ITestStepsRenderer testStepsRenderer) {
        this.workItem = workItem;
        this.testRecord = testRecord;
        this.hasTestRecordFields = hasTestRecordFields;
        
        this.testStepFieldId = testStepFieldId;
        this.testStepIndex = testStepIndex;
        // Index 0 enables step columns while keeping work item fields; from index 1 on, work item
        // fields are suppressed. For example, steps with indexes 0, 1 and 2 give one full row and
        // two step-only rows.
        this.hasTestStepFields = testStepIndex >= 0;
        this.isTestStepOnly = testStepIndex > 0;
        this.testStep = testStep;
        this.testStepResult = testStepResult;
        this.testStepKeys = testStepKeys;
        this.testStepsRenderer = testStepsRenderer;
    }

    @Override
    public IType getType(String fieldId) {
        // Test record columns get a type only when the row was built with hasTestRecordFields set,
        // whether or not testRecord is null.
        if(hasTestRecordFields) {
            if(fieldId.equals("_testRecord.comment")) {
                return getTextType();
            } 
            if(fieldId.equals("_testRecord.result")) {
                return getResultType();
            } 
        }
        
        if(hasTestStepFields) {
            if(fieldId.equals("_testRecord.testStepResults.comment")) {
                return getTextType();
            } 
            if(fieldId.equals("_testRecord.testStepResults.result")) {
                return getResultType();
            } 
            if(ExportObjectPrototype.isTestStepField(fieldId)) {
                // The step number column is Integer. Other step columns are Text when their key
                // appears in testStepKeys, and null otherwise.
                if(ExportObjectPrototype.getTestStepIdFieldId(testStepFieldId).equals(fieldId)) {
                    return getIntType();
                }
                
                String testStepKey = ExportObjectPrototype.getTestStepkey(fieldId);
                for(ITestStepKeyOpt key : testStepKeys) {
                    if(testStepKey.equals(key.getId())) {
                        return getTextType();
                    }
                }
                return null;
            }
        }

        if(!isTestStepOnly) {
            // Prototype key types come first; custom fields are consulted only for ids the custom
            // fields service lists as valid for this work item.
            IType type = workItem.getPrototype().getKeyType(fieldId);
            if(type != null)
                return type;
            
            ICustomFieldsService customFieldsService = workItem.getTrackerService().getDataService().getCustomFieldsService();
            if(customFieldsService.getValidCustomFieldIds(workItem).contains(fieldId)) {
                return workItem.getCustomFieldPrototype(fieldId).getType();
            }
        }
        return null;
    }

    @Override
    public Object getValue(String fieldId) {
        // The step result is checked before the test record, because each has its own comment and
        // result ids.
        if(testStepResult != null) {
            if(fieldId.equals("_testRecord.testStepResults.comment")) {
                return testStepResult.getComment();
            }
            if(fieldId.equals("_testRecord.testStepResults.result")) {
                return testStepResult.getResult();
            }
        }
        if(testRecord != null) {
            if(fieldId.equals("_testRecord.comment")) {
                return testRecord.getComment();
            }
            if(fieldId.equals("_testRecord.result")) {
                return testRecord.getResult();
            }
        }
        if(ExportObjectPrototype.isTestStepField(fieldId) && testStepFieldId != null && testStep != null) {
            if(ExportObjectPrototype.getTestStepIdFieldId(testStepFieldId).equals(fieldId)) {
                // Step numbers are 1-based, so index 0 yields 1.
                return testStepIndex + 1;
            }
            
            String testStepKey = ExportObjectPrototype.getTestStepkey(fieldId);
            // The key's position i selects the i-th stored value, so a step with fewer values than
            // keys yields null for the remaining keys. A value that is found is passed through the
            // renderer.
            for(int i = 0; i < testStepKeys.size(); i++) {
                ITestStepKeyOpt key = testStepKeys.get(i);
                if(testStepKey.equals(key.getId())) {
                    List<Text> values = testStep.getValues();
                    if(i < values.size()) {
                        return testStepsRenderer.renderTestStepValue(values.get(i));
                    } else {
                        return null;
                    }
                }
            }
            return null;
        }

        if(!isTestStepOnly) {
            // Comments are read with false as the argument, and the description goes through the
            // rich text transformation; any other id uses the work item's own value.
            if ("comments".equals(fieldId)) {
                return workItem.getComments(false);
            }
            if ("description".equals(fieldId)) {
                return Formatter.transformRichTextValue(workItem, workItem.getDescription());
            }
            return workItem.getValue(fieldId);
        }
        return null;
    }
    
    private IType getIntType() {
        // Looked up once from TypeFactory and cached in the field.
        if(intType == null) {
            intType = TypeFactory.getInstance().getPrimitiveType(Integer.class);
        }
        return intType;
    }

    private IType getTextType() {
        if(textType == null) {
            textType = TypeFactory.getInstance().getPrimitiveType(Text.class);
        }
        return textType;
    }

    private IType getResultType() {
        if(resultType == null) {
            resultType = TypeFactory.getInstance().getEnumType("testing/test-result");
        }
        return resultType;
    }
}
