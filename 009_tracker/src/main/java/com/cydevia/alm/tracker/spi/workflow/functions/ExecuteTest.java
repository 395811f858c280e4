/*
 * Records one execution of a test case work item. It reads the run id and result from configured
 * fields and refuses a repeat run unless retesting is allowed. It can create a linked defect, then
 * bumps counters and the pass ratio, writes or rewrites the run's comment, and finally clears the
 * input fields. TestExecutionContext wraps the function arguments and the test case, turns
 * argument keys into field ids, and validates the copy-field configuration once in its
 * constructor. execute runs the steps in a fixed order: counts rise before the pass ratio is
 * computed, and input fields are cleared only after the comment is saved. The public static
 * helpers copy field values and attachments, check copy-compatible types and clear custom fields.
 */
package com.cydevia.alm.tracker.spi.workflow.functions;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.internal.WorkItemUtils;
import com.cydevia.alm.tracker.internal.model.Attachment;
import com.cydevia.alm.tracker.internal.model.IAttachmentId;
import com.cydevia.alm.tracker.internal.model.TestSteps;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.alm.tracker.workflow.IFunction;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.data.object.DataObjectUtils;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

/**
 * Holds no per-call state of its own; everything that depends on one call lives in the
 * TestExecutionContext built at the start of execute.
 */
public class ExecuteTest implements IFunction<IWorkItem> {

    private static final Logger logger = Logger.getLogger(ExecuteTest.class);

    /**
     * Renders an archived prior result: {0} is the old title, {1} the author label, {2} the
     * creation date as yyyy-MM-dd HH:mm and {3} the old body as HTML. savePreviousResult escapes
     * {0} and {1} but inserts {3} as HTML.
     */
    private static final MessageFormat PREVIOUS_RESULT_FORMAT = new MessageFormat(
            "<p><b>{0}</b> by <b>{1}</b> on {2,date,yyyy-MM-dd HH:mm}</p><p>{3}</p>");

    /**
     * Pairs a test case field with a defect field for custom fields that copyField copies one
     * value at a time. There is no equals or hashCode, so the set holding these compares entries
     * by identity.
     */
    public static class CopyField {
        private String sourceField;
        private String targetField;

        public CopyField(String sourceField, String targetField) {
            this.sourceField = sourceField;
            this.targetField = targetField;
        }

        public String getSourceField() {
            return sourceField;
        }

        public String getTargetField() {
            return targetField;
        }

    }

    /**
     * Most getters re-read the arguments and the test case on each call, so they reflect the
     * current field values. For example, getRunCount called after updateRunCount already sees the
     * incremented count. The constructor is private, so only execute builds one.
     */
    public static class TestExecutionContext {

        /**
         * Lists field ids whose values must be non-empty. Their values are appended to the comment
         * title and the fields are cleared after the run.
         */
        private static final String ARG_FIELDS_ADDITIONAL = "fields.additional";

        private static final String DEFECT_TYPE_ARG = "defect.type";

        private static final String DEFECT_LINK_ROLE_ARG = "defect.link.role";

        private static final String DEFECT_PROJECT_ARG = "defect.project";

        /**
         * Lists the result option ids that trigger defect creation, compared against the id of the
         * current result.
         */
        private static final String DEFECT_ARG = "defect.results";

        private static final String RETEST_FIELD_ARG = "field.retest";

        private static final String RUN_ARG = "field.run";

        /**
         * Boolean that defaults to false. When it is false, a repeat run in the same test run is
         * accepted only if the retest field is checked.
         */
        private static final String RETEST_ARG = "allow.retest";

        private static final String RESULT_ARG = "field.result";

        private static final String COMMENT_ARG = "field.comment";

        private static final String PASSRATIO_ARG = "field.passratio";

        private static final String PASSCOUNT_ARG = "field.passcount";

        private static final String RUNCOUNT_ARG = "field.runcount";

        /**
         * Each entry is either one field id or "targetField=sourceField", parsed in the
         * constructor.
         */
        private static final String DEFECT_FIELDS_COPY_ARG = "defect.fields.copy";

        /**
         * These are the exact types that per-result count fields and the pass ratio field must
         * have. checkCustomFieldType compares them by equals.
         */
        private static final IPrimitiveType INTEGER_TYPE = TypeFactory.getInstance().getPrimitiveType(Integer.class);
        private static final IPrimitiveType FLOAT_TYPE = TypeFactory.getInstance().getPrimitiveType(Float.class);

        private IArguments arguments;
        private IWorkItem testCase;
        private ITrackerProject project;
        private ITrackerService trackerService;
        /**
         * copyFields holds built-in WorkItem keys, copied in a single copyTo call.
         * customCopyFields holds custom field pairs, copied one at a time.
         */
        private Set<String> copyFields = new HashSet<String>();
        private Set<CopyField> customCopyFields = new HashSet<CopyField>();

        @SuppressWarnings({ "unchecked", "rawtypes" })
        private TestExecutionContext(final IArguments arguments, final IWorkItem testCase,
                ITrackerService trackerService) {
            this.arguments = arguments;
            this.testCase = testCase;
            this.project = testCase.getProject();
            this.trackerService = trackerService;

            // The WorkItem prototype tells built-in keys, which it defines, apart from custom
            // fields, which it does not.
            IPrototype workItemProto = this.trackerService.getDataService().getPrototype("WorkItem");
            ICustomFieldsService customFieldsService = this.trackerService.getDataService().getCustomFieldsService();
            Set<String> copyFieldsArg = arguments.getAsSetOptional(DEFECT_FIELDS_COPY_ARG);
            copyFields = new HashSet<String>();
            for (String copyField : copyFieldsArg) {
                // Entry is either "field" (same id on both sides) or "targetField=sourceField"
                String[] parts = copyField.split("=");
                final String targetField;
                final String sourceField;
                // For example, "severity" sets source and target to "severity". "a=b" copies test
                // case field b into defect field a. "a=b=c" splits into three parts and throws.
                if (parts.length == 1) {
                    sourceField = targetField = parts[0];
                } else if (parts.length == 2) {
                    sourceField = parts[1];
                    targetField = parts[0];
                } else {
                    throw new UserFriendlyRuntimeException(
                            Localization.getString("core.workflow.executeTest.invalidValueInCofiguredArgument",
                                    DEFECT_FIELDS_COPY_ARG));
                }
                // A source key the prototype does not define is treated as custom. Its type must
                // match the defect's custom field of the target id, resolved in the defect project
                // and for the defect type.
                boolean isCustom = !workItemProto.isKeyDefined(sourceField);
                if (isCustom) {
                    IType sourceType = testCase.getCustomFieldPrototype(sourceField).getType();
                    // getDefectProject and getDefectType read only arguments, testCase and
                    // project, which are assigned above the loop. That assignment order lets them
                    // be called here.
                    IContextId contextId = getDefectProject().getContextId();
                    ITypeOpt defectType = getDefectType();
                    IType targetType = customFieldsService
                            .getCustomField(targetField, "WorkItem", contextId, defectType).getType();
                    // The two types must be the same implementation class, and primitive types
                    // must also share a type name, so an Integer source with a Float target fails.
                    // Other kinds pass on class alone, which is looser than
                    // checkFieldTypesForCopy.
                    boolean invalidTypes = !sourceType.getClass().equals(targetType.getClass());
                    if (!invalidTypes && sourceType instanceof IPrimitiveType) {
                        invalidTypes = !((IPrimitiveType) sourceType).getTypeName()
                                .equals(((IPrimitiveType) targetType).getTypeName());
                    }
                    if (invalidTypes) {
                        throw new UserFriendlyRuntimeException(
                                Localization.getString("core.workflow.executeTest.cannotCopyFieldInTestCase",
                                        Arrays.asList(sourceField, targetField, DEFECT_FIELDS_COPY_ARG,
                                                sourceType.toString(), targetType.toString())));
                    }
                    customCopyFields.add(new CopyField(sourceField, targetField));
                } else {
                    copyFields.add(sourceField);
                }
            }
        }

        /**
         * Returns "" when no comment field is configured or it holds null. Otherwise it returns
         * the field's content as plain text; a value that is neither Text nor String makes the
         * static helper throw.
         */
        public String getTestComment() {
            String testCommentField = getTestCommentField();
            com.cydevia.core.util.types.Text comment = ExecuteTest.getTestComment(testCase, testCommentField);
            if (comment == null) {
                return "";
            } else {
                return comment.convertToPlainText().getContent();
            }
        }

        private String getTestCommentField() {
            return arguments.getAsString(COMMENT_ARG, null);
        }

        /**
         * Read without a default. updateRunCount increments whatever field id this returns, and
         * that field's type is not checked.
         */
        public String getRunCountField() {
            return arguments.getAsString(RUNCOUNT_ARG);
        }

        /**
         * The run field is required: an empty value throws emptyRequiredField, and a non-empty
         * value must be a String.
         */
        public String getTestRun() {
            return (String) loadValue(arguments, testCase, RUN_ARG, String.class);
        }

        public IEnumOption getTestResult() {
            return (IEnumOption) loadValue(arguments, testCase, RESULT_ARG, IEnumOption.class);
        }

        /**
         * calculatePassRatio calls this after updateRunCount, so the count already includes the
         * current run.
         */
        public Number getRunCount() {
            return (Number) loadValue(arguments, testCase, RUNCOUNT_ARG, Number.class);
        }

        /**
         * Optional field: an empty or unset pass count counts as 0.
         */
        public Number getPassedCount() {
            Number passedCount = (Number) loadValueOptional(arguments, testCase, PASSCOUNT_ARG, Number.class);
            if (passedCount == null) {
                passedCount = 0;
            }
            return passedCount;
        }

        /**
         * Defaults to type id "defect". The id is wrapped with the work item type enum of the test
         * case's project, even when the defect goes to another project.
         */
        public ITypeOpt getDefectType() {
            String defectTypeId = arguments.getAsString(DEFECT_TYPE_ARG, "defect");
            return (ITypeOpt) project.getWorkItemTypeEnum().wrapOption(defectTypeId);
        }

        public ILinkRoleOpt getDefectLinkRole() {
            String defectLinkRole = arguments.getAsString(DEFECT_LINK_ROLE_ARG, "relates_to");
            return (ILinkRoleOpt) project.getWorkItemLinkRoleEnum().wrapOption(defectLinkRole);
        }

        /**
         * Without defect.project, the defect goes to the test case's own project. Otherwise the
         * tracker project with that id is looked up.
         */
        public IProject getDefectProject() {
            String defectProjectId = arguments.getAsString(DEFECT_PROJECT_ARG, null);
            IProject defectProject;
            if (defectProjectId == null) {
                defectProject = testCase.getProject();
            } else {
                defectProject = trackerService.getTrackerProject(defectProjectId);
            }
            return defectProject;
        }

        /**
         * Builds a new map on each call, and any listed field that is null, blank or an empty
         * collection throws. execute reads it twice, for the title and for clearing, and both
         * reads happen before any field is cleared.
         */
        public Map<String, Object> getAdditionalValues() {
            Map<String, Object> additionalValues = new HashMap<String, Object>();
            Set<String> fieldIds = arguments.getAsSetOptional(ARG_FIELDS_ADDITIONAL);
            for (String fieldId : fieldIds) {
                final Object value = testCase.getValue(fieldId);
                if (isEmpty(value)) {
                    throw new UserFriendlyRuntimeException(Localization
                            .getString("core.workflow.executeTest.notExpectedField", fieldId, ARG_FIELDS_ADDITIONAL));
                }
                additionalValues.put(fieldId, value);
            }
            return additionalValues;
        }

        public Set<String> getDefectCopyFields() {
            return copyFields;
        }

        public Set<CopyField> getDefectCustomCopyFields() {
            return customCopyFields;
        }

        /**
         * The argument key comes from the result id, so result "failed" reads argument
         * "field.failed.count". A configured field must be an Integer custom field; without one,
         * null is returned and no count changes.
         */
        public String getCountField() {
            String countFieldArg = "field." + getTestResult().getId() + ".count";
            String countField = arguments.getAsString(countFieldArg, null);
            if (countField != null) {
                checkCustomFieldType(testCase, countField, INTEGER_TYPE, countFieldArg);
            }
            return countField;
        }

        public IWorkItem getTestCase() {
            return testCase;
        }

        /**
         * Returns null when no pass ratio field is configured. Otherwise the field must be a Float
         * custom field or a configuration exception is thrown.
         */
        public String getPassRatioField() {
            String fieldPassRatio = arguments.getAsString(PASSRATIO_ARG, null);
            if (fieldPassRatio != null) {
                checkCustomFieldType(testCase, fieldPassRatio, FLOAT_TYPE, PASSRATIO_ARG);
            }
            return fieldPassRatio;
        }

        /**
         * A retest is allowed when allow.retest is true or when the retest checkbox field on the
         * test case is checked.
         */
        public boolean isRetestAllowed() {
            if (!arguments.getAsBoolean(RETEST_ARG, false) && !isExplicitRetest()) {
                return false;
            }
            return true;
        }

        private boolean isExplicitRetest() {
            boolean retestChecked = false;
            String retestField = getRetestField();
            if (retestField != null) {
                // Boolean.TRUE.equals treats null or any non-Boolean value as unchecked.
                retestChecked = Boolean.TRUE.equals(testCase.getValue(retestField));
            }
            return retestChecked;
        }

        public String getRetestField() {
            return arguments.getAsString(RETEST_FIELD_ARG, null);
        }

        /**
         * getTestResult reads a required field, so this throws when the result field is empty.
         */
        public boolean shouldCreateDefect() {
            Collection<String> defectResults = arguments.getAsSetOptional(DEFECT_ARG);
            return defectResults.contains(getTestResult().getId());
        }

        /**
         * The result and run fields are always listed, and the retest and comment fields only when
         * configured. Counter and ratio fields are never listed, so they accumulate across runs.
         */
        public Collection<String> getFieldsToClear() {
            final Collection<String> result = new LinkedList<String>();
            result.add(arguments.getAsString(RESULT_ARG));
            result.add(arguments.getAsString(RUN_ARG));
            String retestField = getRetestField();
            if (retestField != null) {
                result.add(retestField);
            }
            String testCommentField = getTestCommentField();
            if (testCommentField != null) {
                result.add(testCommentField);
            }

            Map<String, Object> additionalValues = getAdditionalValues();
            for (String additionalFieldId : additionalValues.keySet()) {
                result.add(additionalFieldId);
            }
            return result;
        }

        private Object loadValue(final IArguments arguments, final IWorkItem workItem, final String fieldParameterName,
                final Class<?> valueType) {
            return ExecuteTest.loadValue(arguments, workItem, fieldParameterName, valueType, true);
        }

        private Object loadValueOptional(final IArguments arguments, final IWorkItem workItem,
                final String fieldParameterName, final Class<?> valueType) {
            return ExecuteTest.loadValue(arguments, workItem, fieldParameterName, valueType, false);
        }

        /**
         * Only validates configuration; the field's value is not read.
         */
        private void checkCustomFieldType(IWorkItem workItem, String fieldId, IType expected, String argumentId) {
            ICustomField customFieldType = workItem.getCustomFieldPrototype(fieldId);
            if (!expected.equals(customFieldType.getType())) {
                throwConfigurationException(Localization.getString("core.tracker.message.wrongTypeOfField", fieldId,
                        argumentId, expected.toString(), customFieldType.getType().toString()));
            }
        }

    }

    /**
     * Turns the argument into a field id and reads its value. An empty value throws when required
     * and is otherwise returned as it is, for example null or "". A non-empty value must be an
     * instance of valueType.
     */
    public static Object loadValue(final IArguments arguments, final IWorkItem workItem, final String fieldIdArg,
            final Class<?> valueType, final boolean isRequired) {
        String fieldId = arguments.getAsString(fieldIdArg);
        Object value = workItem.getValue(fieldId);
        if (isEmpty(value)) {
            if (isRequired) {
                throw new UserFriendlyRuntimeException(
                        Localization.getString("core.workflow.executeTest.emptyRequiredField", fieldId, fieldIdArg));
            }
        } else {
            checkType(valueType, value, fieldId, fieldIdArg);
        }
        return value;
    }

    private static void checkType(final Class<?> valueType, final Object value, final String fieldId,
            String argumentId) {
        // Uses the runtime class, so a valueType of Number accepts both Integer and Float values.
        if (!valueType.isAssignableFrom(value.getClass())) {
            throwConfigurationException(Localization.getString("core.workflow.executeTest.incompatibileFieldValue",
                    fieldId, argumentId, valueType.getName(), value.getClass().getName()));
        }
    }

    private static void throwConfigurationException(final String error) {
        throw new UserFriendlyRuntimeException(
                Localization.getString("core.workflow.executeTest.invalidWorkflowConfiguration", error));
    }

    /**
     * Treats as empty: null, a String or Text that is blank after trimming, and an empty
     * Collection. Any other value, including 0 or false, counts as filled.
     */
    @SuppressWarnings("rawtypes")
    private static boolean isEmpty(final Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty();
        }
        if (value instanceof Collection) {
            return ((Collection) value).isEmpty();
        }
        if (value instanceof Text) {
            return ((Text) value).getContent().trim().isEmpty();
        }
        return false;
    }

    @Override
    public void execute(@NotNull final ICallContext<IWorkItem> context, @NotNull final IArguments arguments) {
        // Building the context first means copy-field configuration errors abort the call before
        // anything is written.
        final TestExecutionContext executionContext = new TestExecutionContext(arguments, context.getTarget(),
                context.getTrackerService());

        final IWorkItem workItem = context.getTarget();

        final ITrackerService trackerService = context.getTrackerService();

        final String testRun = executionContext.getTestRun();

        final IEnumOption testResult = executionContext.getTestResult();

        // An existing comment for this run means the test was already executed in it, so a second
        // execution is a retest.
        IComment comment = loadComment(workItem, testRun);

        if (comment != null && !executionContext.isRetestAllowed()) {
            String retestField = executionContext.getRetestField();
            handleInvalidRetestCall(retestField);
        }

        // For result "failed" and run "R1", the title is "Test failed in test run:R1". loadComment
        // later matches this marker, either at the end of the title or followed by the " (" that
        // addAdditionalFields appends.
        String commentTitle = "Test " + testResult.getId() + " in test run:" + testRun;

        commentTitle = addAdditionalFields(executionContext, commentTitle);

        String commentContent = executionContext.getTestComment();

        // The defect is saved inside createDefect, before the counters and the comment change, so
        // a later failure in this call leaves the saved defect in place.
        if (executionContext.shouldCreateDefect()) {
            IWorkItem defect = createDefect(executionContext, trackerService, commentTitle, commentContent);
            // Adds a blank-line separator only when there is existing comment text, so the content
            // never starts with empty lines.
            if (!commentContent.equals("")) {
                commentContent = commentContent + "\n\n";
            }
            commentContent = commentContent + "Defect created:" + defect.getId();
        }

        // The result count and run count must rise before calculatePassRatio, which divides by the
        // updated run count.
        updateResultCount(executionContext);

        updateRunCount(executionContext);

        calculatePassRatio(executionContext);

        // A first run creates a new comment. A retest first archives the old comment as a child
        // and then overwrites it, so the archive captures the old title, author, date and text.
        if (comment == null) {
            comment = workItem.createComment(com.cydevia.core.util.types.Text.plain(commentContent), commentTitle,
                    null);
        } else {
            savePreviousResult(comment);
            updateComment(trackerService, commentTitle, commentContent, comment);
        }

        comment.save();

        // Runs last because the title, the comment content and the copy values are all read from
        // the fields being cleared.
        clearTestFields(executionContext);
    }

    /**
     * Always throws. When a retest field is configured, the message tells the user to check it;
     * otherwise it says retesting is disabled in the workflow.
     */
    public static void handleInvalidRetestCall(String retestField) {
        String retestSolution;
        if (retestField != null) {
            retestSolution = Localization.getString("core.workflow.executeTest.uncheckedRetestField", retestField);
        } else {
            retestSolution = Localization.getString("core.workflow.executeTest.disabledRetestingInWorkflow");
        }
        throw new UserFriendlyRuntimeException(
                Localization.getString("core.workflow.executeTest.alreadyExecutedInTestRun", retestSolution));
    }

    /**
     * Returns a Text value unchanged and wraps a String as plain Text. It returns null when no
     * field is given or the field is null, and throws a configuration exception for any other
     * value type.
     */
    public static com.cydevia.core.util.types.Text getTestComment(IWorkItem testCase, String testCommentField) {
        com.cydevia.core.util.types.Text comment = null;
        if (testCommentField != null) {
            Object testCommentObject = testCase.getValue(testCommentField);
            if (testCommentObject instanceof com.cydevia.core.util.types.Text) {
                comment = (com.cydevia.core.util.types.Text) testCommentObject;
            } else if (testCommentObject instanceof String) {
                comment = com.cydevia.core.util.types.Text.plain((String) testCommentObject);
            } else if (testCommentObject != null) {
                throwConfigurationException(Localization.getString(
                        "core.workflow.executeTest.incompatibileCommentFieldValue", testCommentField,
                        TestExecutionContext.COMMENT_ARG,
                        com.cydevia.core.util.types.Text.class.getName(), String.class.getName(),
                        testCommentObject.getClass().getName()));
            }
        }
        return comment;
    }

    /**
     * For additional values {env: linux, build: 42}, the title gains " (env:linux, build:42)". The
     * entry order follows HashMap iteration.
     */
    private String addAdditionalFields(final TestExecutionContext executionContext, String commentTitle) {
        Map<String, Object> additionalValues = executionContext.getAdditionalValues();
        if (!additionalValues.isEmpty()) {
            final StringBuilder titleAddition = new StringBuilder();
            titleAddition.append(" (");
            for (Map.Entry<String, Object> additionalValue : additionalValues.entrySet()) {
                titleAddition.append(additionalValue.getKey());
                titleAddition.append(":");
                titleAddition.append(additionalValue.getValue().toString());
                titleAddition.append(", ");
            }
            // Swaps the trailing ", " left by the loop for the closing ")".
            titleAddition.replace(titleAddition.length() - 2, titleAddition.length(), ")");
            commentTitle = commentTitle + titleAddition.toString();
        }
        return commentTitle;
    }

    private void clearTestFields(final TestExecutionContext executionContext) {
        clearFields(executionContext.getTestCase(), executionContext.getFieldsToClear());
    }

    /**
     * Overwrites the title, the text, the creation date (set to now) and the author (set to the
     * current user), so the reused comment reads as if newly written.
     */
    private void updateComment(ITrackerService trackerService, String commentTitle, String commentContent,
            IComment comment) {
        comment.setValue("title", commentTitle);
        comment.setValue("text", com.cydevia.core.util.types.Text.plain(commentContent));
        comment.setValue("created", new Date());
        ISecurityService securityService = trackerService.getDataService().getSecurityService();
        IUser currentUser = trackerService.getTrackerUser(securityService.getCurrentUser());
        comment.setValue("author", currentUser);
    }

    /**
     * Adds a saved child comment titled "Previous result". The parent's text is converted to HTML,
     * and a null text gives an empty paragraph. It must run before updateComment overwrites the
     * parent.
     */
    public void savePreviousResult(IComment comment) {
        com.cydevia.core.util.types.Text commentText = comment.getText();
        String commentTextHTML = commentText != null ? commentText.convertToHTML().getContent() : "";
        com.cydevia.core.util.types.Text previousResult = com.cydevia.core.util.types.Text
                .html(PREVIOUS_RESULT_FORMAT.format(
                        new Object[] { escapeHtml(comment.getTitle()), escapeHtml(comment.getAuthor().getLabel()),
                                comment.getCreated(), commentTextHTML }));
        comment.createChildComment(previousResult, "Previous result", null).save();
    }

    /**
     * Null stays null. The five HTML-special characters become entities, so "a<b" becomes
     * "a&lt;b"; every other character is copied unchanged.
     */
    private static String escapeHtml(String value) {
        if (value == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Increments the configured run count field, so a field that held null becomes 1.
     */
    private void updateRunCount(final TestExecutionContext executionContext) {
        increment(executionContext.getTestCase(), executionContext.getRunCountField());
    }

    /**
     * Skipped when no count field is configured for the current result id.
     */
    private void updateResultCount(final TestExecutionContext configuration) {
        String countField = configuration.getCountField();
        if (countField != null) {
            increment(configuration.getTestCase(), countField);
        }
    }

    private void calculatePassRatio(final TestExecutionContext context) {
        String fieldPassRatio = context.getPassRatioField();
        if (fieldPassRatio != null) {
            // Numerator is a float, so the division is in floating point. For example, a pass
            // count of 3 and an updated run count of 4 store 0.75. The run count is truncated by
            // intValue.
            float passratio = context.getPassedCount().floatValue() / context.getRunCount().intValue();
            context.getTestCase().setValue(fieldPassRatio, passratio);
        }
    }

    /**
     * Builds the defect in the defect project. It sets the configured type, the title "<test
     * title> - <comment title>", the test case's severity and the escaped comment inside a pre
     * block. It then links the defect to the test case, copies the configured fields, auto-assigns
     * and saves.
     */
    private IWorkItem createDefect(final TestExecutionContext context, final ITrackerService trackerService,
            final String commentTitle, String commentContentString) {
        IWorkItem workItem = context.getTestCase();

        IWorkItem defect = trackerService.createWorkItem(context.getDefectProject());

        defect.setType(context.getDefectType());
        defect.setTitle(workItem.getTitle() + " - " + commentTitle);
        defect.setSeverity(workItem.getSeverity());
        String description = "<i>Test Failure Comment:</i><pre>" + escapeHtml(commentContentString) + "</pre>";
        defect.setDescription(Text.html(description));
        // The link points at the test case's current data revision, which records the state the
        // test was run against.
        defect.addLinkedItem(workItem, context.getDefectLinkRole(), workItem.getDataRevision(), false);
        copyValuesToDefect(context, workItem, defect);

        defect.doAutoAssign();
        defect.save();

        return defect;
    }

    /**
     * Built-in fields are copied in one copyTo call, skipped when none are configured. Custom
     * fields are copied pair by pair through copyField.
     */
    private void copyValuesToDefect(final TestExecutionContext context, final IWorkItem workItem,
            final IWorkItem defect) {
        Set<String> defectCopyFields = context.getDefectCopyFields();
        if (!defectCopyFields.isEmpty()) {
            workItem.copyTo(defect, defectCopyFields, null, false, null, null);
        }
        Set<CopyField> customCopyFields = context.getDefectCustomCopyFields();
        for (CopyField copyField : customCopyFields) {
            String sourceField = copyField.getSourceField();
            String targetField = copyField.getTargetField();
            copyField(workItem, sourceField, defect, targetField);
        }
    }

    /**
     * Merges rather than replaces when a collection is involved. Source items are added to the
     * target collection unless already present, and a non-null scalar is added to a collection
     * target unless present. A Structure is rebuilt for the target from cloned raw data, so the
     * two objects do not share a map. Anything else, including null, is set directly.
     */
    @SuppressWarnings("unchecked")
    public static void copyField(final IPObject source, final String sourceField, final IPObject target,
            final String targetField) {
        Object value = source.getValue(sourceField);
        if (value instanceof Collection) {
            Collection<Object> sourceCollection = (Collection<Object>) value;
            // Adds to the collection that getValue returns, without calling setValue afterwards.
            Collection<Object> targetCollection = (Collection<Object>) target.getValue(targetField);
            for (Object object : sourceCollection) {
                if (!targetCollection.contains(object)) {
                    targetCollection.add(object);
                }
            }
        } else if (target.getValue(targetField) instanceof Collection) {
            Collection<Object> targetCollection = (Collection<Object>) target.getValue(targetField);
            if (value != null && !targetCollection.contains(value)) {
                targetCollection.add(value);
            }
        } else if (value instanceof Structure) {
            Structure valueStruct = (Structure) value;
            Structure cpValue = (Structure) source.getDataSvc()
                    .createStructureForTypeId(target, valueStruct.getPrototype().getStructTypeId(),
                            DataObjectUtils.cloneMap(valueStruct.getRawData()));
            target.setValue(targetField, cpValue);
        } else {
            target.setValue(targetField, value);
        }
    }

    /**
     * For Text, copies the attachments the text refers to, records old-to-new ids in idAttMap,
     * rewrites references and sets the target field. For TestSteps, it walks the target field's
     * steps, copies attachments referenced in each cell, rewrites references by round-tripping
     * through HTML, updates the target description and saves the target. Any other value type does
     * nothing.
     */
    public static void copyAttachment(IWorkItem source, String sourceField, IWorkItem target, String targetField,
            Map<IAttachmentId, IAttachmentId> idAttMap) {
        Object valueSource = source.getValue(sourceField);
        if (valueSource instanceof Text) {
            IPObjectList att = source.getAttachmentsContainedByText((Text) valueSource, true);
            copyAttachments(att, target, idAttMap);
            Text newValue = WorkItemUtils.updateAttachmentReferences((Text) valueSource, idAttMap);
            target.setValue(targetField, newValue);
        } else if (valueSource instanceof TestSteps) {
            Object valueTarget = target.getValue(targetField);
            for (ITestStep step : ((TestSteps) valueTarget).getSteps()) {
                for (Text txt : step.getValues()) {
                    IPObjectList att = source.getAttachmentsContainedByText(txt, true);
                    copyAttachments(att, target, idAttMap);
                }
            }
            String content = TestStepsUtils.toHtml((TestSteps) valueTarget);
            Text newValue = WorkItemUtils.updateAttachmentReferences(Text.html(content), idAttMap);
            ITestSteps testSteps = TestStepsUtils.fromHtml(target, newValue.getContent());
            target.setCustomField(targetField, testSteps);
            Text targetDescription = target.getDescription();
            Text updatedDescription = targetDescription == null ? null
                    : WorkItemUtils.updateAttachmentReferences(targetDescription, idAttMap);
            target.setDescription(updatedDescription);
            target.save();
        }

    }

    /**
     * Attachments already in idAttMap are skipped, so repeated calls with one map create each copy
     * only once. An IOException is logged and that attachment gets no map entry, so references to
     * it stay unchanged.
     */
    private static void copyAttachments(List<Attachment> sourceAttachments, IWorkItem target,
            Map<IAttachmentId, IAttachmentId> idAttMap) {
        if (sourceAttachments != null) {
            for (Attachment sourceAttachment : sourceAttachments) {
                if (idAttMap.containsKey(sourceAttachment.getAttachmentId())) {
                    continue;
                }
                try {
                    // Reads the whole attachment into memory before creating the copy on the
                    // target.
                    ByteArrayInputStream content = new ByteArrayInputStream(
                            StreamUtils.suckStream(sourceAttachment.getDataStream(), false));
                    Attachment destAttachment = (Attachment) target.createAttachment(sourceAttachment.getFileName(),
                            sourceAttachment.getTitle(), content);
                    destAttachment.save();
                    idAttMap.put(sourceAttachment.getAttachmentId(), destAttachment.getAttachmentId());
                } catch (IOException e) {
                    logger.error(e.getMessage(), e);
                }
            }
        }
    }

    /**
     * A list target accepts an equal list type, or a single value whose type equals the list's
     * item type. A non-list target needs the same type class: primitives must share a type name
     * and references must be equal; other kinds pass on class alone. A mismatch throws.
     */
    public static void checkFieldTypesForCopy(String sourceField, IType sourceType, String targetField,
            IType targetType) {
        boolean invalidTypes = false;
        if (targetType instanceof IListType) {
            if (sourceType instanceof IListType) {
                invalidTypes = !sourceType.equals(targetType);
            } else {
                IListType targetListType = (IListType) targetType;
                invalidTypes = !sourceType.equals(targetListType.getItemType());
            }
        } else {
            invalidTypes = !sourceType.getClass().equals(targetType.getClass());
            if (!invalidTypes) {
                if (targetType instanceof IPrimitiveType) {
                    // The cast of sourceType is valid because the class check above already
                    // matched.
                    invalidTypes = !((IPrimitiveType) sourceType).getTypeName()
                            .equals(((IPrimitiveType) targetType).getTypeName());
                } else if (targetType instanceof IReferenceType) {
                    invalidTypes = !sourceType.equals(targetType);
                }
            }
        }
        if (invalidTypes) {
            throw new UserFriendlyRuntimeException(
                    Localization.getString("core.workflow.executeTest.incompatibleTypesForFieldCopy", sourceField,
                            targetField, sourceType.toString(), targetType.toString()));
        }
    }

    /**
     * Works only on PObject instances and edits their raw data directly, removing only keys that
     * hold a custom value. Any other implementation is left untouched.
     */
    public static void clearFields(final IWorkItem workItem, final Collection<String> fields) {
        if (workItem instanceof PObject) {
            final IDataObject rawData = ((PObject) workItem).getData();
            for (String field : fields) {
                if (rawData.getCustomValue(field) != null) {
                    rawData.removeCustomKey(field);
                }
            }
        }
    }

    /**
     * The last comment whose title contains " in test run:<run>" wins, so with several matches the
     * latest in iteration order is reused. The run must end the title or be followed by " (", so
     * run "1" does not match a title for run "12".
     */
    private IComment loadComment(final IWorkItem workItem, final String testRun) {
        IComment comment = null;
        Collection<IComment> comments = workItem.getComments();
        for (IComment c : comments) {
            String marker = " in test run:" + testRun;
            if (c.getTitle() != null && (c.getTitle().endsWith(marker) || c.getTitle().contains(marker + " ("))) {
                comment = c;
            }
        }
        return comment;
    }

    /**
     * Null counts as 0, so 4 becomes 5 and null becomes 1. A non-null value must be an Integer or
     * the cast throws.
     */
    private void increment(final IWorkItem workItem, final String fieldId) {
        Object value = workItem.getValue(fieldId);
        Integer number;
        if (value == null) {
            number = 0;
        } else {
            number = (Integer) value;
        }
        workItem.setValue(fieldId, number + 1);
    }
}
