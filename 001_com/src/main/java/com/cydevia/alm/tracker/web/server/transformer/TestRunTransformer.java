/*
 * Converts a test run between its persistent model and the JSTestRun object used by the web UI, in
 * both directions, on top of the generic workflow object transformer. When going to JS, the
 * inherited transformToJS calls the hooks overridden here: field ids, per-field read-only rules,
 * the document reference, the comments list, test records and parameters. Attachments are then
 * sorted by update time. When coming back, updateFromJS saves attachments first, runs the
 * inherited update, then performs any requested workflow action and clears the fields that the
 * chosen test case selection strategy does not use. The wrapped test run, the test management
 * service and the two savers are the state shared by all of these paths.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.tracker.internal.TestStepsUtils;
import com.cydevia.alm.tracker.internal.model.TestRecord;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.model.ICommentBase;
import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.ISelectTestCasesByOpt;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.ITestStep;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestStepResult;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.IWithAttachments;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.parameters.IParameter;
import com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsManager;
import com.cydevia.alm.tracker.web.internal.shared.JSAttachment;
import com.cydevia.alm.tracker.web.internal.shared.JSComment;
import com.cydevia.alm.tracker.web.internal.shared.JSModuleReference;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRecord;
import com.cydevia.alm.tracker.web.internal.shared.JSTestRun;
import com.cydevia.alm.tracker.web.internal.shared.JSTestStep;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkflowAction;
import com.cydevia.alm.tracker.workflow.IWorkflowManager;
import com.cydevia.alm.tracker.workflow.config.IWorkflowConfig;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.core.util.DateUtils;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.ReadOnlyException;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.IObjectEnumeration;
import com.cydevia.portal.internal.server.navigation.TestManagementServiceAccessor;
import com.cydevia.portal.server.HTMLBuilder;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.JSUser;
import com.cydevia.portal.shared.testparameters.JSTestParameter;
import com.cydevia.portal.shared.testparameters.JSTestParameters;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.renderers.JSRendererFactory;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IListType;
import com.cydevia.subterra.base.data.model.IReferenceType;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.data.model.internal.EnumType;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Adds the rules specific to test runs to WorkflowObjectTransformer. Whether workflow actions are
 * used is decided once, at construction, by hasWorkflow.
 */
public class TestRunTransformer extends WorkflowObjectTransformer implements IJSObjectTransformer {

    /**
     * Cast from the test run's own service. transformFieldToJS uses it to ask, per project,
     * whether the workflow is enabled.
     */
    @NotNull
    private final ITestManagementInternalService testManagementService;
    /**
     * Comments added from the UI go through this saver. Its override builds each comment with the
     * test run's comments manager, from the JS title and the JS text wrapped by Text.plain.
     */
    @NotNull
    private final CommentSaver commentSaver;
    /**
     * Used by updateAttachments and addElementToList, in both cases with the last argument false.
     */
    @NotNull
    private final AttachmentSaver attachmentSaver;

    /**
     * hasWorkflow must be static because it runs inside the super(...) argument list, before any
     * instance field exists. The fields below are set only after the superclass constructor
     * returns.
     */
    public TestRunTransformer(@NotNull ITestRun testRun) {
        super(testRun, hasWorkflow(testRun), false);

        // Throws ClassCastException if the run's service is not the internal implementation.
        testManagementService = (ITestManagementInternalService) testRun.getTestManagementService();

        commentSaver = new CommentSaver(testRun.getTrackerService()) {
            @Override
            @NotNull
            ICommentBase createComment(@NotNull JSComment jsComment) {
                // getTestRun() is read when the comment is created, not when the saver is built,
                // so it sees the fully constructed transformer.
                return getTestRun().getCommentsManager().createComment(Text.plain(jsComment.getText()), jsComment.getTitle());
            }
        };
        attachmentSaver = new AttachmentSaver();
    }

    /**
     * Returns true only when three conditions hold. The run must be resolvable, the project's
     * workflow configurator must be enabled, and a workflow config must exist for the run's
     * prototype name, type id and context. The service comes from a new accessor because no
     * instance field is available yet.
     */
    @SuppressWarnings("null")
    private static boolean hasWorkflow(@NotNull ITestRun testRun) {
        ITestManagementInternalService testManagementService = (ITestManagementInternalService) new TestManagementServiceAccessor().getTestingService();
        if (testRun.isUnresolvable() || !testManagementService.getWorkflowConfigurator(testRun.getProject()).isWorkflowEnabled()) {
            return false;
        }
        IWorkflowManager workflowManager = testRun.getTrackerService().getWorkflowManager();
        // A run without a type is looked up with a null type id rather than rejected.
        String typeId = testRun.getType() != null ? testRun.getType().getId() : null;
        IWorkflowConfig workflowConfig = workflowManager.getWorkflowConfig(testRun.getPrototype().getName(), typeId, testRun.getContextId());
        return workflowConfig != null;
    }

    @Override
    protected IJSUIObject createJSInstance() {
        JSTestRun jsTestRun = new JSTestRun();
        // The short-circuit keeps isRichPageTestRun from being called on an unresolvable run; such
        // a run is always marked as not a rich page.
        jsTestRun.setRichPage(!getTestRun().isUnresolvable() && getTestRun().isRichPageTestRun());
        return jsTestRun;
    }

    @Override
    @NotNull
    public IJSUIObject transformToJS(@Nullable List fieldIds, boolean onlyFieldsForRendering, @Nullable List notFieldIds, @Nullable List noValueFieldIds,
            boolean readOnly, boolean addLabels, @Nullable String uiRole) {
        // The superclass builds the object through createJSInstance and the field hooks below;
        // only the attachment order is adjusted afterwards.
        JSTestRun result = (JSTestRun) super.transformToJS(fieldIds, onlyFieldsForRendering, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole);
        if (!getTestRun().isUnresolvable()) {
            sortAttachments(result);
        }
        return result;
    }

    /**
     * Sorts the attachments list in place with ATTACHMENTS_UPDATED_COMPARATOR and writes the same
     * list back. Null lists and lists of zero or one entry are left untouched.
     */
    private void sortAttachments(@NotNull JSTestRun result) {
        List attachments = (List) result.getValue("attachments");
        if (attachments != null && attachments.size() > 1) {
            Collections.sort(attachments, JSAttachment.ATTACHMENTS_UPDATED_COMPARATOR);
            result.setValue("attachments", attachments);
        }
    }

    @Override
    public List getAvailableTableColumns() {
        // Returns null, not an empty list; callers receive no column list for test runs.
        return null;
    }

    @Override
    protected List getActualFieldIds(List fieldIds, boolean onlyFieldsForRendering, boolean readOnly) {
        // Checked against the caller's list, before the superclass expands it. For example, null
        // fieldIds give false here, so "records" is removed even if the superclass added it.
        boolean containedRecords = fieldIds != null && fieldIds.contains("records");
        List result = super.getActualFieldIds(fieldIds, onlyFieldsForRendering, readOnly);
        if (!containedRecords) {
            // Relies on the superclass returning a mutable list.
            result.remove("records");
        }
        // workflowSignatures is removed in every case, even when it is requested explicitly.
        result.remove("workflowSignatures");
        return result;
    }

    @Override
    protected void transformFieldToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, boolean addLabels, boolean addValue,
            String uiRole) {
        // Fields are handled one by one below. Most read-only rules depend on whether the run is a
        // template and on its selectTestCasesBy option. For example, a non-template run using
        // staticLiveDoc gets document, query and projectSpan all marked read-only.
        ITestRun testRun = (ITestRun) object;
        if ("summaryDefect".equals(fieldId)) {
            // When the run has no summary defect, nothing is set for this field and the superclass
            // is not called.
            IPObject summaryDefect = (IPObject) object.getValue(fieldId);
            if (summaryDefect != null) {

                // The defect is rendered to GWT HTML and sent as HTML text, instead of as a normal
                // reference value.
                HTMLBuilder builder = (HTMLBuilder) ServerUiContext.getInstance().createHtmlBuilderFor().gwt();
                JSRendererFactory.getInstance().render(builder, transformToJS(summaryDefect, false), true, true);
                jsObject.setValue(fieldId, new JSText(builder.toString(), true, false));
            }
        } else if ("records".equals(fieldId)) {

            // The record summary is rendered without links and replaces the raw records value; the
            // superclass is not called for this field.
            String result = renderTestRecordsField(ServerUiContext.getInstance().createHtmlFragmentBuilderFor().gwt(), false);
            jsObject.setValue(fieldId, new JSText(result, true, false));
        } else if ("selectTestCasesBy".equals(fieldId)) {
            // The selection strategy can be changed only on templates.
            if (!testRun.isTemplate()) {
                jsObject.setReadOnly(fieldId);
            }
            super.transformFieldToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, addValue, uiRole);
        } else if ("document".equals(fieldId)) {
            if (!testRun.isTemplate()) {
                ISelectTestCasesByOpt selBy = testRun.getSelectTestCasesBy();
                // A non-template run's document is locked only for the staticLiveDoc strategy; a
                // missing strategy leaves it editable.
                if (selBy != null && "staticLiveDoc".equals(selBy.getId())) {
                    jsObject.setReadOnly(fieldId);
                }
            }
            super.transformFieldToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, addValue, uiRole);
        } else if ("query".equals(fieldId)) {
            if (!testRun.isTemplate()) {
                ISelectTestCasesByOpt selBy = testRun.getSelectTestCasesBy();
                // The query is locked for both static strategies, because both are already
                // resolved to a fixed set of test cases.
                if (selBy != null && ("staticQueryResult".equals(selBy.getId()) || "staticLiveDoc".equals(selBy.getId()))) {
                    jsObject.setReadOnly(fieldId);
                }
            }
            super.transformFieldToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, addValue, uiRole);
        } else if ("status".equals(fieldId) && testManagementService.getWorkflowConfigurator(testRun.getProject()).isWorkflowEnabled() && testRun.isTemplate()) {
            jsObject.setReadOnly(fieldId);
            super.transformFieldToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, addValue, uiRole);
        } else if ("type".equals(fieldId) && testManagementService.getWorkflowConfigurator(testRun.getProject()).isWorkflowEnabled()) {
            if (!testRun.isTemplate()) {
                // On a non-template run, the type can be set once: it stays editable while empty
                // and is locked as soon as it has a value.
                if (testRun.getValue(fieldId) != null) {
                    jsObject.setReadOnly(fieldId);
                }
            }
            // The type is required whenever the workflow is enabled, for templates as well.
            jsObject.setRequired(fieldId);
            super.transformFieldToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, addValue, uiRole);
        } else if ("projectSpan".equals(fieldId)) {
            if (!testRun.isTemplate()) {
                ISelectTestCasesByOpt selBy = testRun.getSelectTestCasesBy();
                // Project span stays editable only for dynamicQueryResult, manualSelection, or
                // when no strategy is set.
                if (selBy != null && !"dynamicQueryResult".equals(selBy.getId()) && !"manualSelection".equals(selBy.getId())) {
                    jsObject.setReadOnly(fieldId);
                }
            }
            super.transformFieldToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, addValue, uiRole);
        } else {
            super.transformFieldToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, addValue, uiRole);
        }
    }

    /**
     * Writes the localized total label and the total count from getRecordsCount, then the
     * per-result counts in parentheses. Each result appears in the order of the
     * "testing/test-result" enumeration, and results with no records are skipped. For example, 5
     * records with 3 of one result and 2 of another give the label, 5, then " (3 name1, 2 name2)".
     * The whole builder content is returned, so text already in the builder is included.
     */
    @NotNull
    public String renderTestRecordsField(@NotNull HtmlFragmentBuilder builder, boolean withLinks) {
        ITestRun testRun = (ITestRun) object;
        Map<IEnumOption, Integer> map = getRecordsMap();
        builder.text(builder.context().localization().getString("core.testing.records.total"));
        // A null result id means the total count, as opposed to one result.
        addResultValue(builder, testRun, withLinks, null, testRun.getRecordsCount());
        if (!map.isEmpty()) {
            IEnumType type = TypeFactory.getInstance().getEnumType("testing/test-result");
            IEnumeration testRunResultEnum = testRun.getDataSvc().getEnumerationForEnumId(type, testRun.getContextId());
            List<IEnumOption> enumOptions = testRunResultEnum.getAllOptions();
            builder.text(" (");
            // Empty before the first listed result, so ", " appears only between entries.
            String separator = "";
            for (IEnumOption enumOption : enumOptions) {
                // The map is keyed by the records' result options, so a lookup succeeds only when
                // the enumeration's option is equal to them. Results outside the enumeration are
                // counted in the total but never listed.
                Integer value = map.get(enumOption);
                if (value != null) {
                    builder.text(separator);
                    addResultValue(builder, testRun, withLinks, enumOption.getId(), value);
                    builder.text(" " + enumOption.getName());
                    separator = ", ";
                }
            }
            builder.text(")");
        }
        return builder.toString();
    }

    /**
     * With links, the number becomes an anchor to the run's records tab, at the run's current
     * revision and filtered by resultId. Otherwise it is wrapped in a plain span.
     */
    private void addResultValue(@NotNull HtmlFragmentBuilder builder, @NotNull ITestRun testRun, boolean withLinks, @Nullable String resultId, int value) {
        HtmlTagBuilder tag;
        if (withLinks) {
            tag = builder.tag().a();
            PortalLink link = builder.context().createPortalLink().project(testRun.getProjectId()).testRun(testRun.getId()).revision(testRun.getRevision()).tabRecords()
                    .result(resultId);
            tag.attributes().href(link);
        } else {
            tag = builder.tag().span();
        }
        tag.append().text(String.valueOf(value));
    }

    /**
     * Counts records per result option, for example two passed and one failed give two entries, 2
     * and 1. Records without a result are counted under a null key, which HashMap allows.
     */
    @NotNull
    public Map<IEnumOption, Integer> getRecordsMap() {
        ITestRun testRun = (ITestRun) object;
        Map<IEnumOption, Integer> map = new HashMap<IEnumOption, Integer>();
        List<ITestRecord> records = testRun.getRecords();
        for (ITestRecord iTestRecord : records) {
            IEnumOption result = iTestRecord.getResult();
            Integer value = map.get(result);
            if (value == null) {
                value = Integer.valueOf(0);
            }
            value = Integer.valueOf(value.intValue() + 1);
            map.put(iTestRecord.getResult(), value);
        }
        return map;
    }

    @Override
    protected void transformReferenceToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, IReferenceType type, IPObject value,
            boolean addLabels) {
        // The document is presented as an option of the "@document" enumeration instead of a plain
        // reference. Allowed values are set regardless of addAllowedValues.
        if ("document".equals(fieldId)) {
            // Value and allowed values are sent only when the field is readable; the module editor
            // is still assigned when it is not.
            if (canReadField(fieldId)) {
                IEnumType documentEnumType = new EnumType("@document");
                IEnumOption currentOption = null;

                if (value != null) {
                    @SuppressWarnings("null")
                    @NotNull
                    IPObject documentKey = value;

                    // The reference is resolved before it is cast to IModule and wrapped as an
                    // option.
                    documentKey.resolve();

                    final IModule module = (IModule) documentKey;

                    // The enumeration is looked up in the test run's context and cast, so the
                    // module object can be wrapped as an option.
                    IObjectEnumeration enumeration = (IObjectEnumeration) dataService.getEnumerationForEnumId(documentEnumType, object.getContextId());
                    currentOption = enumeration.wrapObject(module);
                }

                jsObject.setAllowedValues(fieldId, getEnumAvailableOptions(fieldId, documentEnumType, currentOption, true, false));
                jsObject.setValue(fieldId, transformEnumValueToJS(currentOption, true));
            }

            if (addEditorInfo) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSModuleEditor);
            }
        } else {
            super.transformReferenceToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, type, value, addLabels);
        }
    }

    @Override
    protected String getIDConstraintQuery() {
        // The object is the test run. The query restricts ids to the owning project.
        ITestRun testRun = getTestRun();
        // For example, a project whose local id object name is "demo" gives "project.id:demo".
        return "project.id:" + testRun.getProject().getLocalId().getObjectName();
    }

    @Override
    protected Object transformStructValueToJS(IStructure structure, IStructType type) {
        // The parameters struct is rendered from the run's parameter manager, not from the
        // structure passed in. Each parameter becomes a name and value pair; a value that is not a
        // String throws ClassCastException.
        if ("ParametersAndDefinitions".equals(type.getStructTypeId())) { //$NON-NLS-1$
            List<IParameter> parameters = getTestRun().getTestParametersManager().getParameters();
            ArrayList<JSTestParameter> parametersToRender = new ArrayList<JSTestParameter>();
            for (IParameter parameter : parameters) {
                String name = parameter.getName();
                String value = (String) parameter.getValue();
                parametersToRender.add(new JSTestParameter(name, value));
            }
            return new JSTestParameters(parametersToRender);
        }

        // Any other struct type falls back to the one-argument overload.
        return transformStructValueToJS(structure);
    }

    @Override
    public Object transformStructValueToJS(IStructure structure) {
        // Only test records are converted; every other structure yields null.
        if (structure instanceof ITestRecord) {
            ITestRecord record = (ITestRecord) structure;
            JSTestRecord jsRecord = new JSTestRecord();

            IWorkItem testCase = record.getTestCaseWithRevision();
            IWorkItem defect = record.getDefect();
            ITestRun testRun = record.getTestRun();
            IUser executedBy = record.getExecutedBy();
            Date executed = record.getExecuted();
            Float duration = record.getDuration();

            // The iteration is available only on the TestRecord implementation; other records
            // report 0.
            jsRecord.iteration = record instanceof TestRecord ? ((TestRecord) record).getIteration() : 0;
            jsRecord.testCase = (JSWorkItem) transformToJS(testCase, JSWorkItem.getFieldIdsForRenderingStatic(), true, false, true);
            jsRecord.defect = (JSWorkItem) transformToJS(defect, JSWorkItem.getFieldIdsForRenderingStatic(), true, false, true);

            jsRecord.result = transformEnumValueToJS(record.getResult());

            jsRecord.testRun = (JSTestRun) transformToJS(testRun, JSTestRun.getFieldIdsForRenderingStatic(), false, false, true);
            jsRecord.executedBy = (JSUser) transformToJS(executedBy, true);
            jsRecord.executed = executed;
            if (duration != null) {
                // A missing duration leaves the field unset; otherwise DateUtils formats the
                // seconds inside the localized seconds template.
                jsRecord.duration = Localization.getString("definition.format.seconds", DateUtils.formatSeconds(duration.floatValue()));
            }

            Text comment = record.getComment();
            if (comment != null) {
                // The HTML and content-lossy flags are copied along with the text, so the client
                // renders it the same way.
                jsRecord.comment = new JSText(comment.getContent(), comment.isHtml(), comment.isContentLossy());
            }
            // Step results are paired with the steps defined on the same test case revision that
            // was fetched above.
            jsRecord.stepResults = transformTestStepResults(record.getTestStepResults(), testCase);
            jsRecord.attachments = transformAttachments(record.getAttachments());

            // forget is called only here, after transformTestStepResults has read the test case's
            // steps.
            forgetIfNotNull(testCase);
            forgetIfNotNull(defect);
            return jsRecord;
        }
        return null;
    }

    /**
     * Each attachment is sent with only fileName, url and id. An empty list gives an empty result,
     * and a null list throws NullPointerException in the loop.
     */
    @NotNull
    private List<JSAttachment> transformAttachments(List<ITestRunAttachment> attachments) {
        ArrayList<JSAttachment> result = new ArrayList<>();
        ArrayList<String> fields = new ArrayList<String>();
        fields.add("fileName");
        fields.add("url");
        fields.add("id");
        for (ITestRunAttachment attachment : attachments) {
            result.add((JSAttachment) transformToJS(attachment, fields, true, true, true));
        }
        return result;
    }

    /**
     * Pairs each step result with the step at the same index. Any step result beyond the defined
     * steps keeps the column labels but has no step values. For example, 3 results and 2 steps
     * give steps 1 and 2 with values and step 3 with none. An empty input returns an empty list
     * without reading the test case.
     */
    private List<JSTestStep> transformTestStepResults(List<ITestStepResult> testStepResults, IWorkItem testCase) {
        List<JSTestStep> result = new ArrayList<>();
        if (!testStepResults.isEmpty()) {
            ITestSteps testSteps = TestStepsUtils.getTestStepsFromCFOrDesc(testCase);
            // When the test case yields no steps, both lists are empty, so the results keep their
            // status and comment but have no columns.
            List<ITestStep> steps = testSteps != null ? testSteps.getSteps() : new ArrayList<ITestStep>();
            List<ITestStepKeyOpt> keys = testSteps != null ? testSteps.getKeys() : new ArrayList<ITestStepKeyOpt>();

            List<String> keyLabels = new ArrayList<String>();
            List<String> widths = new ArrayList<String>();
            for (ITestStepKeyOpt key : keys) {
                keyLabels.add(key.getName());
                // An empty string is added for a missing width, so widths stays aligned index for
                // index with keyLabels.
                if (key.getColumnWidth() != null) {
                    widths.add(key.getColumnWidth());
                } else {
                    widths.add("");
                }
            }

            // go through test step results; a result without a matching step gets no step values
            for (int index = 0; index < testStepResults.size(); index++) {
                ITestStepResult stepResult = testStepResults.get(index);
                ITestStep step = index < steps.size() ? steps.get(index) : null;
                List<String> stepValues = new ArrayList<String>();
                if (step != null) {
                    for (Text value : step.getValues()) {
                        // Null cells are kept as null rather than skipped, so each value stays
                        // under its column label.
                        stepValues.add(value != null ? value.convertToHTML().getContent() : null);
                    }
                }
                // Step numbers shown to the user are 1-based.
                JSTestStep jsTestStep = new JSTestStep(index + 1, keyLabels, stepValues, widths);

                // convert comment to basic plain text
                jsTestStep.setActualResult(stepResult.getComment() != null ? stepResult.getComment().convertToPlainText().getContent() : null);
                jsTestStep.status = transformEnumValueToJS(stepResult.getResult());
                jsTestStep.attachments = transformAttachments(stepResult.getAttachments());

                result.add(jsTestStep);
            }
            return result;
        }
        return result;
    }

    @NotNull
    @SuppressWarnings("null")
    private ITestRun getTestRun() {
        return (ITestRun) getPObject();
    }

    private void forgetIfNotNull(IWorkItem workItem) {
        if (workItem != null) {
            workItem.forget();
        }
    }

    /**
     * Applies per-parameter change flags from the client. Removed deletes both the value and the
     * definition, and it takes precedence over the other flags. Added creates the definition
     * before the value is set, and an empty value removes the value but keeps the definition.
     * Entries with no flag or a null name are ignored.
     */
    @Override
    protected void updateFieldFromJS(String fieldId, IType keyType, Object value) {
        if ("testParameters".equals(fieldId)) {
            List<JSTestParameter> jsParameters = ((JSTestParameters) value).getParameters();
            IParametersAndDefinitionsManager manager = getTestRun().getTestParametersManager();
            for (JSTestParameter jsParameter : jsParameters) {
                String name = jsParameter.getName();
                if (name != null) {
                    if (jsParameter.isRemoved()) {
                        manager.removeParameter(name);
                        manager.removeParameterDefinition(name);
                    } else if (jsParameter.isModified() || jsParameter.isAdded()) {
                        if (jsParameter.isAdded()) {
                            manager.addParameterDefinition(name);
                        }
                        if (isEmptyParameter(jsParameter)) {
                            manager.removeParameter(name);
                        } else {
                            manager.setParameter(name, jsParameter.getValue());
                        }
                    }
                }
            }
        } else {
            super.updateFieldFromJS(fieldId, keyType, value);
        }
    }

    /**
     * What counts as empty is decided by JSSharedUtil.isEmptyString.
     */
    private boolean isEmptyParameter(@NotNull JSTestParameter jsParameter) {
        return JSSharedUtil.isEmptyString(jsParameter.getValue());
    }

    /**
     * Clears the fields the current strategy does not use, including when the strategy is null.
     * The query is kept for strategies that need a document, and project span entries are cleared
     * in place.
     */
    private void updateFieldsByTestCaseSelectionStrategy() {
        ITestRun testRun = getTestRun();
        String selectById = testRun.getSelectTestCasesBy() != null ? testRun.getSelectTestCasesBy().getId() : null;
        if (!JSTestRun.needsDocument(selectById)) {
            testRun.setDocument(null);
        }
        if (!JSTestRun.needsQuery(selectById) && !JSTestRun.needsDocument(selectById)) {
            testRun.setQuery(null);
        }
        if (!JSTestRun.needsProjectSpan(selectById)) {
            testRun.getProjectSpan().clear();
        }
    }

    @Override
    protected Object transformValueFromJS(IType keyType, Object value) {
        // A Module reference arrives as an enum option whose id is a module path string. An id
        // that is null or that JSModuleReference cannot parse yields a null module.
        if (keyType instanceof IReferenceType) {
            IReferenceType referenceType = (IReferenceType) keyType;
            if ("Module".equals(referenceType.getPrototype())) {
                IModule module = null;
                JSEnumOption moduleOption = (JSEnumOption) value;
                String modulePath = moduleOption != null ? moduleOption.getId() : null;
                JSModuleReference moduleReference = JSModuleReference.fromString(modulePath);
                if (moduleReference != null) {
                    // The module is looked up in the project of the test run's context, not in a
                    // project named by the client.
                    String projectId = getPObject().getContextId().getContextName();
                    IProject project = trackerService.getTrackerProject(projectId);
                    // The location joins space and name with "/", for example space "A" and name
                    // "B" give "A/B".
                    ILocation moduleLocation = Location.getLocation(moduleReference.getSpace() + "/" + moduleReference.getName());
                    module = trackerService.getModuleManager().getModule(project, moduleLocation);
                }
                return module;
            }
        }
        return super.transformValueFromJS(keyType, value);
    }

    @Override
    public void updateFromJS(IJSUIObject jsObject) {
        // Runs first, so the generic update below sees only the attachments that updateAttachments
        // writes back.
        updateAttachments(jsObject);
        if (!usesWorkflowActions) {
            super.updateFromJS(jsObject);
            updateFieldsByTestCaseSelectionStrategy();
            return;
        }
        // With workflow actions, a status value holding a JSWorkflowAction is taken out before the
        // generic update, so it is not written as a field value. The action runs after the other
        // fields are applied.
        Integer wfActionId = null;
        Object status = jsObject.getValue("status");
        if (status instanceof JSWorkflowAction) {
            jsObject.removeValue("status");
            wfActionId = ((JSWorkflowAction) status).actionId;
        }
        super.updateFromJS(jsObject);
        if (wfActionId != null) {
            getWorkflowObject().performAction(wfActionId);
        }
        // Runs last on both paths, so values just sent for unused fields are cleared again.
        updateFieldsByTestCaseSelectionStrategy();
    }

    /**
     * Removes the attachment list, saves each entry through attachmentSaver, and writes back only
     * the entries not flagged as added. A missing list is replaced by an empty one.
     */
    private void updateAttachments(@NotNull IJSUIObject jsObject) {
        @SuppressWarnings("unchecked")
        List<JSAttachment> atts = (List<JSAttachment>) jsObject.removeValue("attachments");
        List<JSAttachment> newAtts = new ArrayList<JSAttachment>();
        if (atts != null) {
            for (JSAttachment att : atts) {
                attachmentSaver.save(att, (IWithAttachments) getTestRun(), false);
                if (!att.isAdded()) {
                    newAtts.add(att);
                }
            }
        }
        jsObject.setValue("attachments", newAtts);
    }

    @Override
    protected boolean isFieldReadOnly(String fieldId, boolean isCalculated) {
        if ("useReportFromTemplate".equals(fieldId)) {
            // The field is editable only on a template whose base rule also allows editing;
            // otherwise it is always read-only.
            if (getTestRun().isTemplate() && !super.isFieldReadOnly(fieldId, isCalculated)) {
                return false;
            }
            return true;
        }
        return super.isFieldReadOnly(fieldId, isCalculated);
    }

    @Override
    protected void addElementToList(String fieldId, IType itemType, IJSListItem element) {
        // Comments and attachments go through the shared savers; everything else uses the generic
        // list handling.
        if ("comments".equals(fieldId)) {
            commentSaver.addComment((JSComment) element);
        } else if ("attachments".equals(fieldId)) {
            JSAttachment jsAtt = (JSAttachment) element;
            IWithAttachments<ITestRunAttachment> container = (IWithAttachments) getTestRun();
            attachmentSaver.save(jsAtt, container, false);
        } else {
            super.addElementToList(fieldId, itemType, element);
        }
    }

    @Override
    protected void transformListToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, IListType type, Collection collection) {
        if ("comments".equals(fieldId)) {
            // The passed collection is replaced with the root comments from the comments manager.
            collection = getTestRun().getCommentsManager().getRootComments();
            // Without comment permission, the list cannot be edited, added to or removed from;
            // with it, any read-only mark is cleared.
            if (!canCommentTestRuns()) {
                jsObject.setReadOnly(fieldId);
                jsObject.setCannotAdd(fieldId);
                jsObject.setCannotRemove(fieldId);
            } else {
                jsObject.removeReadOnly(fieldId);
            }
        }
        super.transformListToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, type, collection);
    }

    private boolean canCommentTestRuns() {
        // Returns false when isNotRevisionObject() is false, before the permission check is
        // reached.
        if (!isNotRevisionObject()) {
            return false;
        }

        return getTestRun().can().comment();
    }

    @SuppressWarnings("FindBugsReimplementedAssertionReturn")
    @Override
    protected boolean removeElementFromList(String fieldId, IType itemType, IJSListItem element) {
        // Attachments are removed by resolving their URI to the persistent object and deleting it
        // directly, then true is returned. Both checked failures are rethrown as RuntimeException.
        if ("attachments".equals(fieldId)) {
            JSAttachment att = (JSAttachment) element;
            try {
                dataService.delete((IPObject) dataService.getInstance(SubterraURI.getSubterraURI(att.getUri())));
                return true;
            } catch (ReadOnlyException e) {
                throw new RuntimeException(e);
            } catch (URISyntaxException e) {
                throw new RuntimeException(e);
            }
        }
        return super.removeElementFromList(fieldId, itemType, element);
    }

}
