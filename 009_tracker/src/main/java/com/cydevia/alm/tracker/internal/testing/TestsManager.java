/*
 * Records test results for one project and turns failing results into defect work items. A
 * workflow call reads the run id, result and comment from a test-case work item, then calls
 * executeTestCase. That method either builds a new record through the run's fill builder, or
 * rewrites an existing record in handleRetestAndPausedState, which then calls
 * processCreatedTestRecord. processCreatedTestRecord reuses an open defect, a summary defect or a
 * strategy-chosen defect, or else creates a new one. Two pieces of state are shared: a
 * per-transaction map of test cases created so far, and a per-instance cache of defect reuse
 * strategies keyed by reuse type.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITestsFileProcessor;
import com.cydevia.alm.tracker.TestRunsConfiguration;
import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.alm.tracker.internal.RenderingProvider;
import com.cydevia.alm.tracker.internal.model.IAttachmentId;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.model.IComment;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestRunAttachment;
import com.cydevia.alm.tracker.model.ITestStepResult;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.tracker.spi.workflow.functions.ExecuteTest;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.SingleSlashSplitter;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.TransactionLocal;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Each instance is bound to one project id. Test cases, test runs, templates and link roles are
 * looked up in that project, and defects are also created there unless a defects project is
 * configured.
 */
@SuppressWarnings({"cast", "rawtypes"})
public class TestsManager {
    
    // Target project for test-case and test-run lookups and creation; also the fallback project
    // for new defects when the configured defects project is empty.
    private final String projectId;
    private final TestsPersistence persistence;
    private final TestsConfiguration configuration;
    // Filled lazily by getDefectReuseStrategy, so each reuse type gets one strategy object for the
    // life of this manager.
    private final Map<TestsConfiguration.DefectReuseType, DefectReuseStrategy> defectReuseStrategies = 
            new HashMap<TestsConfiguration.DefectReuseType, DefectReuseStrategy>();    // cache
    // Only read in executeTestCase to resolve the current user when no executedBy is given, so it
    // must be set before any call of that kind.
    private IProjectService projectService;
    
    // Maps test-case id to the work item created for it in the current transaction, so a repeated
    // request for the same id returns the first item instead of searching and creating again.
    // Being static, it is shared by all instances and keyed only by id.
    private final static TransactionLocal<Map<String, IWorkItem>> testCasesCreatedInTransaction = 
            new TransactionLocal<Map<String, IWorkItem>>() {
                // Each transaction starts with its own empty map on first access.
                @Override
                protected Map<String, IWorkItem> initialValue() {
                    return new HashMap<String, IWorkItem>();
                }
            };

    // The fields are assigned before the null checks; a null projectId, persistence or
    // configuration throws NullPointerException, while projectService is accepted as null.
    public TestsManager(String projectId, TestsPersistence persistence, TestsConfiguration configuration, IProjectService projectService) {
        this.projectId = projectId;
        this.persistence = persistence;
        this.configuration = configuration;
        
        if (projectId == null) throw new NullPointerException("projectId is null");
        if (persistence == null) throw new NullPointerException("persistence is null");
        if (configuration == null) throw new NullPointerException("configuration is null");
        this.projectService = projectService;
    }
    
    // Lookup order is the transaction map first, then a persistence search by configured type and
    // custom-field value. For example, the first call for "T1" in a transaction creates and saves
    // an item, and a second call returns it from the map.
    public IWorkItem createOrFindTestCaseWorkItem(String testCaseId, IWorkItem template) {

        final String type = configuration.getTestCaseWorkItemType();
        final String customField = configuration.getTestCaseIdCustomField();

        IWorkItem workItem = testCasesCreatedInTransaction.get().get(testCaseId);
        if (workItem == null) {
            workItem = persistence.findWorkItem(projectId, type, customField, testCaseId);
        }
        // An unresolvable search result counts as missing, so a fresh item is created instead.
        if (workItem == null || workItem.isUnresolvable()) {
            workItem = persistence.createWorkItem(projectId, type, customField, testCaseId);
            // An explicit template wins; otherwise the configured test-case template is looked up,
            // and a null result means nothing is copied.
            template = getTestCaseTemplateFromConfiguration(template);
            copyFromTemplate(template, workItem);
            // The id and title are set after the template copy, so template values for the id
            // field never survive; the title is excluded from copying anyway.
            workItem.setValue(customField, testCaseId);
            workItem.setTitle(testCaseId);
            workItem.save();
            // The item is registered only after save, so later calls in the transaction receive
            // the saved item.
            testCasesCreatedInTransaction.get().put(testCaseId, workItem);
        }
        return workItem;
    }
    
    public void copyFromTemplate(IWorkItem template, IWorkItem workItem) {
        copyFromTemplateImpl(template, workItem);
    }
    
    // Static so field copying can run without a manager. A null template is a no-op; an
    // unresolvable template throws a user-facing error naming its id.
    public static void copyFromTemplateImpl(IWorkItem template, IWorkItem workItem) {
        if (template == null) {
            return;
        }
        if (template.isUnresolvable()) {
            throw new UserFriendlyRuntimeException(
                    Localization.getString("core.testing.templateWINotFound", new String[] { template.getId() }));
        }

        // These keys keep the target's own title, description, comments, attachments, type, author
        // and linked revisions; every other field comes from the template.
        Set<String> excludeKeys = new HashSet<String>();
        excludeKeys.add("title");
        excludeKeys.add("description");
        excludeKeys.add("comments");
        excludeKeys.add("attachments");
        excludeKeys.add("type");
        excludeKeys.add("author");
        excludeKeys.add("linkedRevisions");
        excludeKeys.add("linkedRevisionsDerived");

        template.copyTo(workItem, null, excludeKeys, true, new HashSet<String>(), new HashSet<String>());
    }

    // Two ids are built here. The performance variant wraps a plain xunit processor. Any other id
    // is passed to the registry singleton, which decides what an unknown id yields.
    public ITestsFileProcessor createTestsFileProcessor(String id) {
        if ("xunit".equals(id)) {
            return new XUnitFileProcessor(this, configuration);
        }
        if ("xunit-performance".equals(id)) {
            return new PerformanceXUnitFileProcessor(new XUnitFileProcessor(this, configuration), this);
        }
        return TestsFileProcessorRegistry.getInstance().create(id);
    }

    public ITestRun getTestRun(String id) {
        return persistence.getTestRun(projectId, id);
    }

    public ITestRun createTestRun(String id, String templateId) {
        return persistence.createTestRun(projectId, id, templateId);
    }
    
    public TestsConfiguration getConfiguration() {
        return configuration;
    }

    // Acts only when the record's result option has createDefect set to "true". Defect choice runs
    // in a fixed order: an open defect already on the record gets a retest comment; else a summary
    // defect is used unchanged; else the run's reuse strategy may pick one, which gets a comment;
    // else a new defect is created and filled.
    public void processCreatedTestRecord(ITestRecord testRecord, Text retestComment, IWorkItem defectTemplate,
            IWorkItem summaryDefect) {
        // Both the record and its test case are required, since the defect paths read the test
        // case's title, revision and fields.
        if (testRecord == null) {
            throw new IllegalArgumentException("testRecord is null");
        }
        if (testRecord.getTestCaseWithRevision() == null) {
            throw new IllegalArgumentException("testRecord.getTestCaseWithRevision() is null");
        }
        if (isFailedTestRecord(testRecord)) {
            IWorkItem defect = testRecord.getDefect();
            // A null resolution means the defect is still open, so only this path passes the
            // caller's retest comment through.
            if (defect != null && defect.getResolution() == null) {
                fillReusedDefect(testRecord, defect, true, retestComment);
            } else {
                // A summary defect gets no comment and no field copies here; it is only saved,
                // given attachments and linked to the record.
                if (summaryDefect != null) {
                    defect = summaryDefect;
                } else {
                    defect = getDefectReuseStrategy(testRecord.getTestRun()).findDefectToReuse(testRecord);
                    if (defect != null) {
                        fillReusedDefect(testRecord, defect, false, null);
                    } else {
                        String defectsProject = configuration.getDefectsProject();
                        // An empty or null configured defects project falls back to this manager's
                        // project.
                        if (ObjectUtils.emptyString(defectsProject)) {
                            defectsProject = projectId;
                        }
                        defect = persistence.createWorkItem(defectsProject, configuration.getDefectWorkItemType(), null, null);
                        defectTemplate = getDefectTemplateFromConfiguration(testRecord.getTestRun(), defectTemplate);
                        fillCreatedDefect(testRecord, defect, defectTemplate);
                        // Auto-assignment applies only to newly created defects, never to reused
                        // ones.
                        if (configuration.isDefectAutoAssignementEnabled()) {
                            defect.doAutoAssign();
                        }
                    }
                }
            }
            // The save covers all paths, including comments-only reuse. Attachments are copied
            // after it and the record is pointed at the defect last.
            defect.save();
            // The same test-case-to-defect field map drives both copyFields for new defects and
            // this attachment copy, so its entries must suit both.
            copyAttachments(testRecord.getTestCaseWithRevision(), defect, 
                configuration.getFieldsToCopyFromTestCaseToDefect());
            testRecord.setDefect(defect);
        }
    }

    @NotNull
    private DefectReuseStrategy getDefectReuseStrategy(@NotNull ITestRun testRun) {
        TestsConfiguration.DefectReuseType defectReuseType = getTestRunsConfiguration(testRun).getDefectReuseType();
        DefectReuseStrategy defectReuseStrategy = defectReuseStrategies.get(defectReuseType);
        if (defectReuseStrategy == null) {
            // Covers any enum constant the switch does not list.
            defectReuseStrategy = new DefectReuseStrategyNever();    //a sane default
            switch (defectReuseType) {
                case never: 
                    defectReuseStrategy = new DefectReuseStrategyNever();
                    break;
                case always: 
                    defectReuseStrategy = new DefectReuseStrategyAlways();
                    break;
                case failedInGroup:
                    defectReuseStrategy = new DefectReuseStrategyForGroups(persistence, false);
                    break;
                case failedInPrevious: 
                    defectReuseStrategy = new DefectReuseStrategyForGroups(persistence, true);
                    break;
                default:
                    break;
            }
            defectReuseStrategies.put(defectReuseType, defectReuseStrategy);
        }
        return defectReuseStrategy;
    }

    // A null map copies nothing. Each entry maps a source field to a target field, and one
    // attachment-id map is shared across all entries of a single call.
    public void copyAttachments(IWorkItem source, IWorkItem target, Map<String, String> fields) {
        if (fields == null) {
            return;
        }
        Map<IAttachmentId, IAttachmentId> idAttMap = new HashMap<IAttachmentId, IAttachmentId>();
        Set<Map.Entry<String, String>> entrySet = fields.entrySet();

        for (Map.Entry<String, String> entry : entrySet) {
            String from = entry.getKey();
            String to = entry.getValue();
            
            ExecuteTest.copyAttachment(source, from, target, to, idAttMap);
        }
    }

    @Nullable
    public IWorkItem getDefectTemplateFromConfiguration(@NotNull ITestRun testRun, @Nullable IWorkItem template) {
        if (template == null) {
            String defectTemplate = getTestRunsConfiguration(testRun).getDefectTemplate();
            if (defectTemplate != null) {
                SingleSlashSplitter splitter = new SingleSlashSplitter(defectTemplate, projectId, null);
                template = persistence.findWorkItem(splitter.getValue1(), splitter.getValue2());
            }
        }
        return template;
    }

    @NotNull
    private TestRunsConfiguration getTestRunsConfiguration(@NotNull ITestRun testRun) {
        TestRunsConfiguration defaultConfig = ((ITestRunInternal) testRun).getConfiguration();
        return defaultConfig;
    }

    // Unlike the defect template, this comes from the manager-wide configuration rather than from
    // a run.
    public IWorkItem getTestCaseTemplateFromConfiguration(IWorkItem template) {
        if (template == null && configuration.getTestCaseTemplate() != null) {
            SingleSlashSplitter splitter = new SingleSlashSplitter(configuration.getTestCaseTemplate(), projectId, null);
            template = persistence.findWorkItem(splitter.getValue1(), splitter.getValue2());
        }
        return template;
    }

    // The template is copied first, so the configured field maps for the test case and the test
    // run override template values. The description uses live links, unlike reused-defect
    // comments.
    private void fillCreatedDefect(ITestRecord testRecord, IWorkItem defect, IWorkItem defectTemplate) {
        copyFromTemplate(defectTemplate, defect);
        IWorkItem testCase = testRecord.getTestCaseWithRevision();
        copyFields(testCase, defect, configuration.getFieldsToCopyFromTestCaseToDefect());
        copyFields(testRecord.getTestRun(), defect, configuration.getFieldsToCopyFromTestRunToNewDefect());
        IEnumOption result = testRecord.getResult();
        // A result option without a name falls back to its id. For example, result "Failed" and
        // test case "Login" give the title Failed, the localized colon, a space, then Login.
        String resultName = result.getName() != null ? result.getName() : result.getId();
        defect.setTitle(resultName + Localization.getString("definition.colon") + " " + testCase.getTitle());
        defect.setDescription(createDefectDescription(testRecord, false, null, true, defect.getContextId()));
        String roleId = configuration.getDefectToTestCaseLinkRoleId();
        // With no link role configured, no link is added; otherwise the link targets the test case
        // at its record revision.
        if (!ObjectUtils.emptyString(roleId))
            defect.addLinkedItem(testCase, persistence.getWorkItemLinkRole(projectId, roleId), testCase.getRevision(), false);
    }

    // Test-run fields are copied only for a non-empty map. The comment body comes from the retest
    // comment when retest is true, and from the record's own comment otherwise. The comment is
    // saved here, but the defect itself is saved by the caller.
    private void fillReusedDefect(ITestRecord testRecord, IWorkItem defect, boolean retest, Text retestComment) {
        Map<String, String> fields = configuration.getFieldsToCopyFromTestRunToLinkedDefect();
        if (fields != null && !fields.isEmpty()) {
            copyFields(testRecord.getTestRun(), defect, fields);
        }
        IEnumOption result = testRecord.getResult();
        String resultName = result.getName() != null ? result.getName() : result.getId();
        String commentTitle = Localization.getString(
                "core.testing.reusedDefect.title", new String[] { resultName, testRecord.getTestRun().getId() } );
        IComment comment = defect.createComment(
                createDefectDescription(testRecord, retest, retestComment, false, defect.getContextId()), commentTitle, null);
        comment.save();
    }

    // Builds an HTML text: the header with run and test-case links, then the rendered record.
    // forDescription switches the header links between live and non-live rendering.
    private Text createDefectDescription(ITestRecord testRecord, boolean retest, Text testComment, boolean forDescription, @NotNull IContextId contextId) {
        final StringBuilder html = new StringBuilder();
        appendHeader(html, testRecord, forDescription, contextId);
        if (!retest) {
            testComment = testRecord.getComment();
        }
        html.append(RenderingProvider.getInstance().renderTestRecord(testRecord, getRetestComment(testComment)));
        return new Text("text/html", html.toString());
    }

    @Nullable
    private String getRetestComment(@Nullable Text testComment) {
        // Converts any text format to HTML content; a missing comment stays null so the renderer
        // receives none.
        return testComment == null ? null : testComment.convertToHTML().getContent();
    }

    // An iteration of -1 means the index is unknown, so it is derived from the record's position
    // among the run's records for that test case, and shown only when there are at least two. The
    // shown number is one-based: position 0 displays as iteration 1.
    private void appendIterationIfNeeded(@NotNull StringBuilder html, @NotNull ITestRecord testRecord) {
        boolean displayIteration = false;
        ITestRun testRun = testRecord.getTestRun();
        IWorkItem testCase = testRecord.getTestCaseWithRevision();
        int iteration = testRecord.getIteration();
        
        if (iteration == -1) {
            List<ITestRecord> allRecords = testRun.getAllRecordsForTestCase(testCase);
            iteration = allRecords.indexOf(testRecord);
            displayIteration = allRecords.size() > 1;
        } else {
            displayIteration = testRecord.isIteration();
        }            
        if (displayIteration) {
            html.append(
                      new StringBuilder(" ").append(
                               Localization.getString("core.testing.iterations.testRecordTitleSeparator")).append(" ").append(
                                        Localization.getString("core.testing.iterations.numIteration", new String[] {Integer.toString(iteration + 1)})).toString());
        }
    }

    // Writes two bold-labelled lines: the run link with an optional iteration suffix, then the
    // test-case link, each ending in a line break.
    private void appendHeader(@NotNull StringBuilder html, @NotNull ITestRecord testRecord,
            boolean liveLinks, @NotNull IContextId contextId) {
        ITestRun testRun = testRecord.getTestRun();
        html.append("<b>").append(Localization.getString("core.testing.label.testRun")).append(
            Localization.getString("definition.colon")).append("</b> ");
        html.append(RenderingProvider.getInstance().renderTestRunLink(testRun, liveLinks, contextId));
        appendIterationIfNeeded(html, testRecord);
        html.append("<br/>");
        html.append("<b>").append(Localization.getString("field.TestRecord.testCase.label")).append(
                   Localization.getString("definition.colon")).append("</b> ");
        html.append(RenderingProvider.getInstance().renderTestCaseLink(testRecord, liveLinks, contextId));
        html.append("<br/>");
    }

    // A null map copies nothing. For each entry, from the source key to the target value, field
    // types are checked before the copy, in map iteration order.
    public static void copyFields(IPObject fromObject, IPObject toObject, Map<String, String> fields) {
        if (fields == null) {
            return;
        }
        Set<Map.Entry<String, String>> entrySet = fields.entrySet();

        for (Map.Entry<String, String> entry : entrySet) {
            String from = entry.getKey();
            String to = entry.getValue();
            
            ExecuteTest.checkFieldTypesForCopy(from, fromObject.getFieldType(from), to, toObject.getFieldType(to));
            ExecuteTest.copyField(fromObject, from, toObject, to);
        }
    }

    // A record counts as failed only when its result option carries createDefect exactly equal to
    // "true"; a null result or any other value means no defect.
    private static boolean isFailedTestRecord(ITestRecord testRecord) {
        if (testRecord.getResult() == null) {
            return false;
        }
        IEnumOption result = testRecord.getResult();
        String createDefect = result.getProperty("createDefect");
        return "true".equals(createDefect);
    }

    // Workflow entry point with the test case as target. Argument names select the run, result,
    // comment and retest fields, and configured defaults apply when they are absent. Execution
    // always targets iteration 0 with the current user, no time, no duration and no attachments.
    public void processExecuteTestWFAction(ICallContext<IWorkItem> context, IArguments arguments) {
        IWorkItem workItem = context.getTarget();
        String id = (String) ExecuteTest.loadValue(arguments, workItem, "field.run", String.class, true);
        ITestRunInternal testRun = persistence.getTestRun(projectId, id);
        // The prepared object returned by the context replaces the loaded run, and that is the
        // object saved later.
        testRun = context.prepareObjectForModification(testRun);

        String resultArg = arguments.getAsString("field.result", null);
        String resultFieldID = resultArg != null ? resultArg : getConfiguration().getTestCaseTestResultFieldId();
        IEnumOption result = getTestResult(workItem, resultFieldID);

        String commentArg = arguments.getAsString("field.comment", null);
        String commentFieldID = commentArg != null ? commentArg : getConfiguration().getTestCaseTestCommentFieldId();
        Text commentValue = getTestComment(workItem, commentFieldID);


        String defectTemplateID = arguments.getAsString("templateDefectId", null);
        
        String retestFieldID = arguments.getAsString("field.retest", null);
        Boolean retestChecked = (Boolean) ExecuteTest.loadValue(arguments, workItem, "field.retest", Boolean.class, false);
        // Retest needs both the configuration switch and a checked field; a null field value
        // counts as unchecked.
        boolean allowRetest = configuration.isRetestAllowed() && retestChecked != null && retestChecked;
        IWorkItem defectTemplate = persistence.findWorkItem(projectId, defectTemplateID);
        
        IUser currentUser = context.getTrackerService().getProjectsService().getCurrentUser();
        boolean executed = executeTestCase(testRun, null, currentUser, null, null, workItem, 0, 
                new TestCaseResultData(result.getId(), commentValue, new ArrayList<ITestCaseResultData.AttachmentData>()), 
                defectTemplate, allowRetest, null, null);
        
        // False means the first record was already executed and could be neither retested nor
        // resumed; no fields are cleared and nothing is saved.
        if (!executed) {
            ExecuteTest.handleInvalidRetestCall(retestFieldID);
        }
        else {
            Collection<String> fields = new LinkedList<String>();
            // The field ids, not their values, are collected here so the run, comment, result and
            // retest fields on the work item are emptied after a successful execution.
            String runFieldID = arguments.getAsString("field.run");
            fields.add(runFieldID);
            fields.add(commentFieldID);
            fields.add(resultFieldID);
            fields.add(retestFieldID);
            ExecuteTest.clearFields(workItem, fields);
            testRun.save();
        }
    }

    // An empty field throws a required-field error. A value counts as a test result only when it
    // is an option of the "testing/test-result" enumeration; any other value raises a type error
    // naming the field.
    private static IEnumOption getTestResult(IWorkItem testCase, String testResultField) {
        Object value = testCase.getValue(testResultField);
        if (value == null) {
            throw new UserFriendlyRuntimeException(
                    Localization.getString("core.workflow.executeTest.emptyRequiredField2", 
                            new String[] {testResultField} ));
        }
        IEnumOption result = value instanceof IEnumOption ? (IEnumOption) value : null;
        if (result != null && "testing/test-result".equals(result.getEnumId())) {
            return result;
        }
        throw new UserFriendlyRuntimeException(Localization.getString(
                "core.testing.message.invalidTestCaseTestResultFieldType", new String[] {testResultField}));      
    }
    
    // No field id or an empty value gives null. Text is used as is, a String is wrapped as plain
    // text, and any other type raises a user-facing error.
    private static Text getTestComment(IWorkItem testCase, String testCommentField) {
        Text comment = null;
        if (testCommentField != null) {
            Object testCommentObject = testCase.getValue(testCommentField);

            if (testCommentObject instanceof Text) {
                comment = (Text) testCommentObject;
            } else if (testCommentObject instanceof String) {
                comment = Text.plain((String) testCommentObject);
            } else if (testCommentObject != null) {
                throw new UserFriendlyRuntimeException(Localization.getString("core.testing.message.invalidTestCaseTestCommentFieldType", 
                        new String[]{testCommentField}));
            }
        }
        return comment;
    }
    
    /**
     * @return true if the test record was executed, false otherwise.
     */
    public boolean executeTestCase(ITestRunInternal testRun, String testRunRevision, @Nullable IUser executedBy, Date executed, 
            Float duration, IWorkItem testCase, int iteration, ITestCaseResultData resultData, IWorkItem defectTemplate,
            boolean allowRetest, IWorkItem summaryDefect, @Nullable List<IParameterStruct> parameters) {
        
        // The records for this test case are indexed by iteration, so the iteration argument
        // selects which existing record, if any, is reused.
        List<ITestRecord> records = testRun.getAllRecordsForTestCase(testCase);
        
        if (executedBy == null) {
            executedBy = ObjectUtils.notNull(projectService.getCurrentUser());
        }
        
        // A new record is filled when none exist, when the index is past the end, or when the
        // targeted record is only planned. For example, with two records, iteration 2 creates a
        // third.
        if (records.isEmpty() || iteration >= records.size() || records.get(iteration).isPlanned()) {
            testRun.fillRecord().testCase(testCase).iteration(iteration).testRunRevision(testRunRevision).executedBy(executedBy)
                .executed(executed).duration(duration).result(resultData.getResultId()).comment(resultData.getComment())
                .defectTemplate(defectTemplate).summaryDefect(summaryDefect).resultData(resultData).parameters(parameters).finish();
        }
        else if (!configuration.isRetestAllowed() || !allowRetest) {
            // When retest is not permitted, only a paused record may be completed; an executed
            // record returns false and is left untouched.
            if (!records.get(iteration).isPaused()) {
                return false;
            }
            else {
                handleRetestAndPausedState(testRun, testRunRevision, testCase, records, iteration, executedBy, executed, 
                                           duration, resultData, defectTemplate, summaryDefect);
            }
        } 
        else {
            // With retest permitted, the existing record is overwritten whether paused or already
            // executed.
            handleRetestAndPausedState(testRun, testRunRevision, testCase, records, iteration, executedBy, executed, 
                                       duration, resultData, defectTemplate, summaryDefect);
        }
        return true;
    }

    private void handleRetestAndPausedState(ITestRunInternal testRun, String testRunRevision, IWorkItem testCase,
            List<ITestRecord> records, int iteration, @NotNull IUser executedBy, Date executed, Float duration, ITestCaseResultData resultData,
            IWorkItem defectTemplate, IWorkItem summaryDefect) {
        // Paused records are continued: their revision is kept unless missing, and steps, comments
        // and attachments are updated in place. Other records are retested: revision, steps and
        // attachments are replaced and the new comment is appended. Both paths finish with defect
        // processing.
        ITestRecord record = records.get(iteration);
        boolean isPaused = record.isPaused();
        record.setResult((IEnumOption) null);
        record.setExecutedBy(executedBy);
        if (executed == null) {
            // A missing execution time defaults to the current time; a missing duration keeps the
            // record's previous duration.
            executed = new Date();
        }
        record.setExecuted(executed);
        if (duration !=null) {
            record.setDuration(duration);
        }
        
        record.setResult(resultData.getResultId());
        // A paused record keeps the test-case revision it started with; a retest moves it to the
        // given test case.
        if (record.getTestCaseWithRevision() == null || !isPaused) {
            record.setTestCaseWithRevision(testCase);
        }
        

        // Parameters are refilled for this iteration and revision, with null passed as the
        // parameter list.
        testRun.fillTestRecordParameters(record, iteration, testRunRevision, null);
        
        if (isPaused) {
            handlePausedTestSteps(resultData, record);
        } else {
            deleteTestStepsAttachments(record);
        
            // Without step data the existing step results stay, though their attachments were
            // already removed above.
            if (!resultData.getTestStepResultsData().isEmpty()){
                record.getTestStepResults().clear();                                                   
                // The step index follows the order of the step data, which matches the positions
                // of results added after the clear. For example, the third entry attaches files to
                // step 2.
                int step = 0;
                for (ITestCaseResultData.ITestStepResultData stepResuldData : resultData.getTestStepResultsData()) {
                    record.addTestStepResult(stepResuldData.getResultId(), stepResuldData.getComment());
                    
                    for (ITestCaseResultData.AttachmentData attachmentData : stepResuldData.getAttachments()) {
                        // Only attachments marked added and not deleted are created, since the
                        // retest starts from empty steps.
                        if (!attachmentData.isDeleted() && attachmentData.isAdded()) {
                            record.createAttachmentForTestStepResult(step, attachmentData.getFileName(), attachmentData.getTitle(),
                                                                     attachmentData.getInputStream());
                        }
                    }
                    
                    ++step;
                }
            }
        }
            
        // A null comment leaves the record's comment unchanged.
        if (resultData.getComment() != null) {
            if (isPaused) {
                record.setComment(resultData.getComment());
            } else {
                // A retest appends to the old comment rather than replacing it. Old text "A" and
                // new text "B" become A, a line break, the bold localized separator with a colon
                // and a line break, then B.
                Text comment = record.getComment();
                String separator = new StringBuilder("<b>")
                                   .append(Localization.getString("core.workflow.executeTest.commentSeparatorHTML"))
                                   .append(Localization.getString("definition.colon"))
                                   .append("</b><br>").toString();
                if (comment == null) {
                    record.setComment(Text.html(new StringBuilder(separator)
                                                .append(resultData.getComment().convertToHTML().getContent()).toString()));
                } else {
                    String html = comment.convertToHTML().getContent();
                    html = new StringBuilder(String.valueOf(html)).append("<br>").toString();
                    html = new StringBuilder(html).append(separator).toString();
                    html = new StringBuilder(html).append(resultData.getComment().convertToHTML().getContent()).toString();
                    record.setComment(Text.html(html));
                }
            }
        }
            
        if (isPaused) { 
            handlePausedTestCaseAttachments(resultData, record);
        } else {               
            handleTestRecordAttachments(resultData, record);
        }
        

        // The template is resolved again here, so a null argument still picks up the run's
        // configured defect template.
        defectTemplate = getDefectTemplateFromConfiguration(testRun, defectTemplate);
        // The new comment reaches the defect only when the record already has an open defect; the
        // other paths use the record's own comment.
        processCreatedTestRecord(record, resultData.getComment(), defectTemplate, summaryDefect);
    }

    // Deleted entries are first deleted from the record and removed from the caller's list, which
    // changes resultData. The second loop then sees only surviving entries, so an entry flagged
    // both deleted and added is not recreated.
    private void handlePausedTestCaseAttachments(@NotNull ITestCaseResultData resultData, @NotNull ITestRecord record) {
        Iterator<ITestCaseResultData.AttachmentData> it = resultData.getAttachments().iterator();
        while (it.hasNext()) {   
            ITestCaseResultData.AttachmentData attachment = it.next();
            if (attachment.isDeleted()) {
                record.deleteAttachment(attachment.getFileName());
                it.remove();
            }
        }
        for (ITestCaseResultData.AttachmentData attachmentData : resultData.getAttachments()) {
            if (attachmentData.isAdded()) {
                record.createAttachment(attachmentData.getFileName(), attachmentData.getTitle(),
                                        attachmentData.getInputStream());
            }
        }
    }

    // Steps are matched by position, so the record must already hold at least as many step results
    // as there are step entries; otherwise the list lookup throws IndexOutOfBoundsException.
    private void handlePausedTestSteps(@NotNull ITestCaseResultData resultData, @NotNull ITestRecord record) {
        int step = 0;
        for (ITestCaseResultData.ITestStepResultData stepResuldData : resultData.getTestStepResultsData()) {
            ITestStepResult pausedTestStepResult = record.getTestStepResults().get(step);
            pausedTestStepResult.setComment(stepResuldData.getComment());
            pausedTestStepResult.setResult(stepResuldData.getResultId()); 
            Iterator<ITestCaseResultData.AttachmentData> it = stepResuldData.getAttachments().iterator();
            while (it.hasNext()) {   
                ITestCaseResultData.AttachmentData attachment = it.next();
                if (attachment.isDeleted()) {
                    pausedTestStepResult.deleteAttachment(attachment.getFileName());
                    it.remove();
                }
            }
            for (ITestCaseResultData.AttachmentData attachmentData : stepResuldData.getAttachments()) {
                if (attachmentData.isAdded()) {
                    record.createAttachmentForTestStepResult(step, attachmentData.getFileName(), attachmentData.getTitle(),
                                                             attachmentData.getInputStream());
                }
            }                 
            ++step;
        }
    }

    // Each attachment list is copied before deleting, so the loop does not iterate over a list it
    // is modifying.
    private void deleteTestStepsAttachments(@NotNull ITestRecord record) {
        List<ITestStepResult> testStepResults = record.getTestStepResults();
        for (ITestStepResult testStepResult : testStepResults) {
            List<ITestRunAttachment> attachments = new ArrayList<ITestRunAttachment>(testStepResult.getAttachments());
            for (ITestRunAttachment testStepAttachment : attachments) {
                testStepResult.deleteAttachment(testStepAttachment.getFileName());
            }
        }
    }

    // Every existing record attachment is deleted, using a copy as above, before the added,
    // non-deleted entries are created, so the result fully replaces the record's attachments.
    private void handleTestRecordAttachments(@NotNull ITestCaseResultData resultData, @NotNull ITestRecord record) {
        ArrayList<ITestRunAttachment> attachments = new ArrayList<ITestRunAttachment>(record.getAttachments());
        for (ITestRunAttachment attachment : attachments) {
            record.deleteAttachment(attachment.getFileName());
        }
        
        for (ITestCaseResultData.AttachmentData attachmentData : resultData.getAttachments()) {
            if (!attachmentData.isDeleted() && attachmentData.isAdded()) {
                record.createAttachment(attachmentData.getFileName(), attachmentData.getTitle(),
                                        attachmentData.getInputStream());
            }
        }
    }
    
}
