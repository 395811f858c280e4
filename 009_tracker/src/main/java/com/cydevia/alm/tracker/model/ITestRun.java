package com.cydevia.alm.tracker.model;

import com.cydevia.alm.projects.model.ILocatedObject;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsManager;
import com.cydevia.alm.tracker.model.parameters.IParametersAndDefinitionsStruct;
import com.cydevia.alm.tracker.model.signatures.ITestRunWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignaturesManager;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Test Run ..
 */
public interface ITestRun extends IWorkflowObject, ILocatedObject, IWithAttachments<ITestRunAttachment> {

    /**
     * Prototype name of the persisted test run; the KEY_ constants below are its field names.
     */
    String PROTO = "TestRun";
    String KEY_LOCATION = "location";
    String KEY_TITLE = "title";
    String KEY_CREATED = "created";
    String KEY_AUTHOR = "author";
    String KEY_GROUP_ID = "groupId";
    String KEY_SUMMARY_DEFECT = "summaryDefect";
    String KEY_IS_TEMPLATE = "isTemplate";
    String KEY_TEMPLATE = "template";
    String KEY_QUERY = "query";
    String KEY_FINISHED_ON = "finishedOn";
    String KEY_UPDATED = "updated";
    String KEY_RECORDS = "records";
    String KEY_KEEP_IN_HISTORY = "keepInHistory";
    String KEY_ID_PREFIX = "idPrefix";
    String KEY_SELECT_TEST_CASES_BY = "selectTestCasesBy";
    String KEY_DOCUMENT = "document";
    String KEY_ATTACHMENTS = "attachments";
    String KEY_TEST_PARAMETERS = "testParameters";
    String KEY_COMMENTS = "comments";
    String KEY_HOMEPAGECONTENT = "homePageContent";
    String KEY_USE_REPORT_FROM_TEMPLATE = "useReportFromTemplate";
    /**
     * Field listing the projects the test run spans, returned by getProjectSpan.
     */
    String KEY_PROJECT_SPAN = "projectSpan";

    /**
     * Order in which these fields are listed; literals name fields with no KEY_ constant here.
     */
    public static final String[] FIELD_ORDER = { 
        "project", "status",
        KEY_GROUP_ID, "type",
        KEY_RECORDS, KEY_QUERY, KEY_IS_TEMPLATE, KEY_FINISHED_ON };

    /**
     * Fields left out when two test run versions are compared; only the update timestamp, since it
     * changes on every save.
     */
    public static final Set<String> DIFF_IGNORED_FIELDS = Collections
            .unmodifiableSet(new HashSet<>(Arrays.asList(new String[] { KEY_UPDATED })));

    /**
     * Enumeration id of the workflow status options returned by getStatus.
     */
    @NotNull
    String ENUM_ID_STATUS = "testing/testrun-status";

    /**
     * Service that owns and manages test runs.
     */
    ITestManagementService getTestManagementService();

    /**
     * @return The time when the run was created (when it was inserted into the database).
     */
    Date getCreated();

    /**
     * Human readable title of this record.
     *
     * @return null if there is no title.
     */
    @Nullable
    String getTitle();

    /**
     * Set a title for this test run.
     *
     * @param title
     */
    void setTitle(@Nullable String title);

    /**
     * @return Date of last change or creation.
     */
    @Nullable
    Date getUpdated();

    /**
     * The user who created the test run.
     */
    IUser getAuthor();

    /**
     * Test Run can be added to the group. It is used in UI for grouping.
     *
     * @return Group id or '' when is not assigned to the group.
     */
    String getGroupId();

    /**
     * Assign the test run to a group.
     *
     * @see #getGroupId()
     *
     * @param groupId
     */
    void setGroupId(String groupId);

    /**
     * @deprecated Type of the test run is not used.
     */
    @Deprecated
    void setType(IEnumOption type);

    /**
     * Should this test run be shown as template, it's an extract from workflow and workflow custom field.
     *
     * @return 'true' if this is template.
     */
    boolean isTemplate();
    
    /**
     * Set if this test run is template or not. it's an extract from workflow and workflow custom field.
     *
     * @param isTemplate
     */
    void setIsTemplate(boolean isTemplate);

    /**
     * Is this test run based on some template.
     *
     * @return null if the test run has no template or the template was deleted.
     */
    ITestRun getTemplate();

    /**
     * Can be backup of query which was used to find all test cases included in this test run.
     * Is used to show the attachment "Test Plan" in exports.
     *
     * @return query string.
     */
    @Nullable
    String getQuery();

    /**
     * Stores a query string that getQuery may later return to build the test plan export.
     */
    void setQuery(String query);

    /**
     * Document from which test cases are taken when they are selected by a live document.
     */
    IModule getDocument();

    /**
     * Links the test run to the document test cases are selected from.
     */
    void setDocument(IModule document);

    /**
     * @return {@link IStatusOpt} value of the test run's workflow state.
     */
    @Override
    @Nullable
    IStatusOpt getStatus();

    /**
     * Set state of the test run's workflow.
     *
     * @param status
     */
    void setStatus(@Nullable IStatusOpt status);

    /**
     * Date when the last test record was executed.
     *
     * @return null if there is no user linked test record or no test record was updated yet.
     */
    Date getFinishedOn();

    /**
     * Set date when the last test record was executed.
     *
     * @param finishedOn
     */
    void setFinishedOn(Date finishedOn);

    /**
     * A template one can use to describe all found issues in a testing session.
     *
     * @return A defect work item or null if no one is linked yet.
     */
    IWorkItem getSummaryDefect();

    /**
     * Create a new summary defect in this test run.
     *
     * @param template A template
     *
     * @return newly created work item.
     */
    IWorkItem createSummaryDefect(IWorkItem template);

    /**
     * Create new start time of each execution of this run
     * we have to keep only one initial start time
     *  But also we have to update iteration number for summary defect in
     *  following format
     *  [N] Summary
     * Where N could be 1..n
     *
     * @param updatedStartTime of testrun to placed into description of defect
     * @param beginIteration is iteration number start position
     * @param endIteration is iteration number end positions
     * @param iteration is current iteration number
     * @param template A defect to be updated
     *
     * @return Updated defect (note: it is not necessary the same object!)
     */
    IWorkItem updateSummaryDefect(final String updatedStartTime, final int beginIteration, final int endIteration,
            final int iteration, final IWorkItem template);

    /**
     * All test records of this run.
     *
     * @return Unmodifiable list.
     */
    List<ITestRecord> getRecords();

    /**
     * Each test run contains a list of test records. If some test cases are repeated, then the records are repeated too.
     *
     * To use for example 'records.size()' instead of 'recordsCount' is a bad idea because 'records' can contain hundreds of records and the structures fields are
     * loaded lazy.
     *
     * @return all test records. Only for iteration, no need to sort or search.
     */
    List<ITestRecord> getAllRecords();

    /**
     * Records whose result has the given option id.
     */
    List<ITestRecord> getRecordsForResult(final String result);

    /**
     * Appends a new empty record to this run and returns it.
     */
    ITestRecord addRecord();

    /**
     * Return all records with the given test case id.
     * @param testCaseId does not contain project prefix!
     * @return all test records linked to test cases with the given id.
     */
    @Deprecated
    @NotNull
    List<ITestRecord> getRecordsForTestCase(@NotNull String testCaseId);

    /**
     * Return all records for this test case.
     * @param testCase having revision!
     * @return Unmodifiable list.
     */
    @NotNull
    List<ITestRecord> getRecordsForTestCase(@NotNull IWorkItem testCase);

    /**
     * Returns command records which are not parametrized test cases.
     * @param testCaseId test case id without project prefix
     * @return list of all records for testCase
     */
    @Deprecated
    @NotNull
    List<ITestRecord> getAllRecordsForTestCase(@NotNull String testCaseId);

    /**
     * Returns command records which are not parametrized test cases.
     * @param testCase test case
     * @return list of all records for testCase
     */
    @NotNull
    List<ITestRecord> getAllRecordsForTestCase(@NotNull IWorkItem testCase);

    /**
     * Removes records for particular test case.
     * @param testCaseId test case id without project prefix
     */
    @Deprecated
    void removeRecordsForTestCase(String testCaseId);

    /**
     * Remove record for particular testCase.
     * @param testCase
     */
    void removeRecordsForTestCase(@NotNull IWorkItem testCase);

    /**
     * Use this rather than the size of getRecords, because record fields load lazily and a run can
     * hold hundreds of records.
     */
    int getRecordsCount();

    /**
     * Counts records with the given result option id without loading each record.
     */
    int getRecordsCount(final String result);

    /**
     * Deletes the test run.
     */
    void delete();

    /**
     * Builds query strings for the test cases of this run, split by execution state.
     */
    String createQueryForAllExecutedTestCases();

    String createQueryForExecutedTestCases(final String filter);

    String createQueryForNotExecutedTestCases();

    /**
     * Returns only a filter for not executed test cases, not a complete query.
     */
    String createFilterForNotExecutedTestCases();

    String createQueryForAllTestCases();

    /**
     * Display label of the test run.
     */
    String getLabel();

    /**
     * @return whether the test run should stay in history or not.
     */
    boolean isKeepInHistory();

    /**
     * If it is set to true, it will not be deleted automatically when status history reaches limit.
     *
     * @param keepInHistory
     */
    void setKeepInHistory(boolean keepInHistory);

    /**
     * How test cases are selected; option ids are listed in ISelectTestCasesByOpt.
     */
    ISelectTestCasesByOpt getSelectTestCasesBy();

    void setSelectTestCasesBy(ISelectTestCasesByOpt selectTestCasesBy);

    /**
     * Takes an option id such as ISelectTestCasesByOpt.OPT_MANUAL_SELECTION.
     */
    void setSelectTestCasesBy(String optionId);

    /**
     * @return list of all attachments of this test run.
     */
    @Override
    @NotNull
    IPObjectList getAttachments();

    /**
     * @param id unique id of returning attachment of the test run.
     * @return Attachment with particular id or null when attachment is not found.
     */
    @Override
    @Nullable
    ITestRunAttachment getAttachment(@NotNull String id);

    /**
     * Creates new attachment in this record.
     * @param fileName for the new attachment.
     * @param title for the new attachment. Can be null.
     * @param input file to be attached.
     * @return the create attachment.
     */
    @Override
    @NotNull
    ITestRunAttachment createAttachment(@NotNull String fileName, @Nullable String title, @NotNull InputStream input);

    /**
     * @return Rich content of this test run.
     */
    Text getWikiContent();

    /**
     * Set Rich content of this test run.
     * @param content
     */
    void setWikiContent(Text content);

    /**
     * @return test parameters
     */
    @Nullable
    IParametersAndDefinitionsStruct getTestParameters();

    /**
     * Manager used to change test parameters and their definitions on this run.
     */
    @NotNull
    IParametersAndDefinitionsManager getTestParametersManager();

    /**
     * @param idPrefix Related work items will be identified by this id prefix.
     */
    void setIdPrefix(@NotNull String idPrefix);

    /**
     * @return prefix for related work items or null if test run has not id prefix.
     */
    @Nullable
    String getIdPrefix();

    /**
     * Comments of the test run; create new ones through getCommentsManager.
     */
    @NotNull
    IPObjectList<ITestRunComment> getComments();

    /**
     * Manager that creates test run comments with titles.
     */
    @NotNull
    ITestRunCommentsManager getCommentsManager();

    /**
     * Tells whether the run uses rich page content for its report.
     */
    boolean isRichPageTestRun();

    /**
     * Rich page content of the run's report, or null when none is set.
     */
    @Nullable
    Text getHomePageContent();

    /**
     * Set the homepageContent for the testrun.
     *
     * @param homePageContent
     */
    void setHomePageContent(@Nullable Text homePageContent);

    /**
     * When true, the report from the template is used instead of the run's own content.
     */
    boolean isUseReportFromTemplate();

    void setUseReportFromTemplate(boolean useReportFromTemplate);

    /**
     * @return Workflow Signatures Manager of the test run.
     */
    @Override
    @NotNull
    IWorkflowSignaturesManager<ITestRunWorkflowSignature> getWorkflowSignaturesManager();

    /**
     * Signatures collected along the test run's workflow.
     */
    @Override
    @NotNull
    List<ITestRunWorkflowSignature> getWorkflowSignatures();

    /**
     * Projects covered by this test run.
     */
    @NotNull
    List<IProject> getProjectSpan();
}
