/*
 * Serves as the test management facade over the tracker. It resolves testing configuration per
 * project or globally, and it passes test run creation, lookup and search to one shared
 * TestsPersistence. For work that depends on the current configuration, such as creating test
 * cases, processing records and executing test cases, it builds a fresh TestsManager on each call.
 * Project ids are turned into context ids through the tracker project, and a null project id
 * selects the global default context. It also reads enumerations and custom fields for test
 * results and steps, creates and finds import and migration jobs through the job service, and
 * gathers the latest test records of a test case from an SQL search sorted by execution time.
 */
package com.cydevia.alm.tracker.internal;

import com.google.inject.Inject;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IParametersLibrary;
import com.cydevia.alm.tracker.IScopeSelector;
import com.cydevia.alm.tracker.ITestManagementPolicy;
import com.cydevia.alm.tracker.ITestResultsImportJobUnit;
import com.cydevia.alm.tracker.ITestsFileProcessor;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.TestRunsConfiguration;
import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.alm.tracker.internal.model.ITestRunInternal;
import com.cydevia.alm.tracker.internal.testing.ITestCaseResultData;
import com.cydevia.alm.tracker.internal.testing.ITestManagementInternalService;
import com.cydevia.alm.tracker.internal.testing.ITestRunWorkflowConfigurator;
import com.cydevia.alm.tracker.internal.testing.TestCaseResultData;
import com.cydevia.alm.tracker.internal.testing.TestManagementPolicy;
import com.cydevia.alm.tracker.internal.testing.TestRunWorkflowConfigurator;
import com.cydevia.alm.tracker.internal.testing.TestsConfigurationHardcoded;
import com.cydevia.alm.tracker.internal.testing.TestsManager;
import com.cydevia.alm.tracker.internal.testing.TestsPersistence;
import com.cydevia.alm.tracker.internal.testing.TestsPersistenceImpl;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.ITestStepKeyOpt;
import com.cydevia.alm.tracker.model.ITestSteps;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;
import com.cydevia.alm.tracker.workflow.IArguments;
import com.cydevia.alm.tracker.workflow.ICallContext;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.persistence.ICustomFieldsService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;
import com.cydevia.subterra.base.data.model.ICustomField;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Holds one TestsPersistence and one TestManagementPolicy for its whole lifetime, both built in
 * the constructor, while configuration is read again from the config service on every call that
 * needs it.
 */
public class TestManagementService implements ITestManagementInternalService {

    /**
     * Read once when the class loads from a JVM system property, so changing the property later
     * has no effect; Integer.getInteger falls back to 50 when the property is unset or not an
     * integer.
     */
    private static final int MAX_CREATED_TESTCASE_NOTIFICATIONS = Integer.getInteger(
            "com.cydevia.maxNotificationsAboutCreatedTestCases", 50);

    private static final Logger log = Logger.getLogger(TestManagementService.class);

    /**
     * Config key under which TestsConfiguration data is read and saved per context, optionally
     * narrowed by a test run type.
     */
    public static final String TESTS_CONFIG = "com.cydevia.tests.config";
    /**
     * Config key for the parameters library; getTestParametersLibrary reads it only when a project
     * id is given.
     */
    static final String TEST_PARAMETERS_LIBRARY_CONFIG = "com.cydevia.test.parameters.library";
    public static final String TEST_PARAMETERS_LIBRARY_FILENAME = "test-parameters-library.xml";

    /**
     * Folder segment of the path that isConfigurationDefined checks.
     */
    public static final String TESTING_CONFIGURATION_FOLDER = "configuration";

    private final ITrackerService trackerService;
    private final IDataService dataService;
    private final IRepositoryConfigService configService;
    private final IJobService jobsService;
    /**
     * Shared by all calls of this service and by every TestsManager built in createManager.
     */
    private final TestsPersistence persistence;
    /**
     * Created once in the constructor, returned by getPolicy and also handed to each parameters
     * library built by getTestParametersLibrary.
     */
    private TestManagementPolicy policy;

    /**
     * The data service is taken from the tracker service rather than injected, so both refer to
     * the same store; the cluster service is only passed on to the persistence.
     */
    @Inject
    public TestManagementService(ITrackerService trackerService, IRepositoryConfigService configService,
            IJobService jobsService, ClusterService clusterService) {
        super();
        this.trackerService = trackerService;
        this.configService = configService;
        this.jobsService = jobsService;
        this.dataService = trackerService.getDataService();
        this.persistence = new TestsPersistenceImpl(trackerService, clusterService);
        this.policy = new TestManagementPolicy(trackerService);
    }

    /**
     * Only the presence of the file is checked, not its content; a null projectId checks below the
     * base from Location.getLocation("default", "/", null) instead of the project location.
     */
    @Override
    public boolean isConfigurationDefined(@Nullable String projectId) {
        ILocation fileLocation = null;
        if (projectId != null) {
            fileLocation = trackerService.getTrackerProject(projectId).getLocation();
        } else {
            fileLocation = Location.getLocation("default", "/", null);
        }
        // The same relative path is appended to either base, so project and global configuration
        // files share one layout.
        fileLocation = fileLocation.append(".cydevia/testing/" + TESTING_CONFIGURATION_FOLDER + "/configuration.xml");

        IRepositoryService repositoryService = PlatformContext.getPlatform()
                .lookupService(IRepositoryService.class);
        IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection(fileLocation);
        return connection.exists(fileLocation);
    }

    /**
     * Passes a null type to the private overload, so no type-specific variant is requested.
     */
    @Override
    @NotNull
    public TestsConfiguration getConfiguration(@Nullable String projectId) {
        return getConfiguration(projectId, null);
    }

    /**
     * The type selects which tests configuration is read, and only its test run part is returned.
     */
    @Override
    @NotNull
    public TestRunsConfiguration getTestRunsConfiguration(@Nullable String projectId, @Nullable String type) {
        return getConfiguration(projectId, type).getTestRunsConfiguration();
    }

    /**
     * Falls back to a new TestsConfigurationHardcoded whenever the config service returns no
     * config or a config without data, so callers never get null; the stored data under
     * TESTS_CONFIG is cast to TestsConfiguration.
     */
    @NotNull
    private TestsConfiguration getConfiguration(@Nullable String projectId, @Nullable String type) {
        IConfig readConfiguration = configService.getReadConfiguration(TESTS_CONFIG, type,
                getContextOrGlobalId(projectId));
        if (readConfiguration != null && readConfiguration.getData() != null) {
            return (TestsConfiguration) readConfiguration.getData();
        }
        return new TestsConfigurationHardcoded();
    }

    /**
     * Looks the tracker project up on every call; nothing is cached.
     */
    @NotNull
    private IContextId getContextId(@NotNull String projectId) {
        return trackerService.getTrackerProject(projectId).getContextId();
    }

    /**
     * Every project-optional method here goes through this, so a null project id means the global
     * context of "default".
     */
    @NotNull
    private IContextId getContextOrGlobalId(@Nullable String projectId) {
        return projectId != null ? getContextId(projectId) : ContextId.getGlobalContextId("default");
    }

    /**
     * A null projectId saves to the global context; the config is forwarded as given.
     */
    @Override
    public void saveConfiguration(@Nullable String projectId, @Nullable TestsConfiguration config) {
        configService.saveConfiguration(TESTS_CONFIG, getContextOrGlobalId(projectId), config);
    }

    /**
     * A new manager per call means each operation sees the configuration as it is stored at that
     * moment, while all managers share this service's persistence.
     */
    @NotNull
    private TestsManager createManager(@Nullable String projectId) {
        return new TestsManager(projectId, persistence, getConfiguration(projectId), trackerService.getProjectsService());
    }

    @Override
    public IWorkItem createOrFindTestCaseWorkItem(String projectId, String testCaseId, IWorkItem proto) {
        return createManager(projectId).createOrFindTestCaseWorkItem(testCaseId, proto);
    }

    @Override
    public ITestsFileProcessor createTestsFileProcessor(String projectId, String configFile) {
        return createManager(projectId).createTestsFileProcessor(configFile);
    }

    /**
     * Goes through persistence, unlike the three-argument overload, which reads straight from the
     * data service.
     */
    @Override
    public ITestRun getTestRun(String projectId, String id) {
        return persistence.getTestRun(projectId, id);
    }

    /**
     * Builds a cross-context object id from the project's context and a TestRun local id; a
     * non-null revision pins the id to that revision, while null leaves it without one.
     */
    @Override
    @NotNull
    public ITestRun getTestRun(@NotNull String projectId, @NotNull String id, @Nullable String revision) {
        IProject project = trackerService.getProjectsService().getProject(projectId);
        IContextId contextId = project.getContextId();
        ILocalId localId;
        if (revision == null) {
            localId = LocalId.getLocalId("TestRun", id);
        } else {
            localId = LocalId.getLocalIdWithRevision("TestRun", id, revision);
        }
        IObjectId objectId = ObjectId.getCrossContextObjectId(contextId, localId);
        return (ITestRun) trackerService.getDataService().getInstance(objectId);
    }

    @Override
    @NotNull
    public ITestRun createTestRun(@NotNull String projectId, @NotNull String project, @Nullable String templateName) {
        return persistence.createTestRun(projectId, project, templateName);
    }

    @Override
    @NotNull
    public ITestRun createTestRun(@NotNull String projectId, @NotNull String id, @Nullable String templateName,
            boolean asTemplate) {
        return persistence.createTestRun(projectId, id, templateName, asTemplate);
    }

    /**
     * The boolean passed to findTestRunsOrTemplates is the only difference between the two
     * searches: false for runs, true for templates.
     */
    @Override
    public List<ITestRun> searchTestRuns(String condition, String sort, int limit) {
        return persistence.findTestRunsOrTemplates(false, condition, sort, limit);
    }

    @Override
    public List<ITestRun> searchTestRunTemplates(String condition, String sort, int limit) {
        return persistence.findTestRunsOrTemplates(true, condition, sort, limit);
    }

    /**
     * The project comes from the record's test run, and the manager receives null for its second
     * parameter.
     */
    @Override
    public void processCreatedTestRecord(ITestRecord record, IWorkItem requirementTemlate, IWorkItem defectTemplate) {
        if (record == null) {
            throw new IllegalArgumentException("testRecord is null");
        }
        String projectId = record.getTestRun().getProject().getId();
        createManager(projectId).processCreatedTestRecord(record, null, requirementTemlate, defectTemplate);
    }

    @Override
    @Nullable
    public IWorkItem getDefectTemplateFromConfiguration(@NotNull ITestRun testRun,
            @Nullable IWorkItem currentTemplate) {
        return createManager(testRun.getProjectId()).getDefectTemplateFromConfiguration(testRun, currentTemplate);
    }

    /**
     * Calls a static helper on TestsManager, which needs no project configuration, so no manager
     * is built.
     */
    @Override
    public void copyFromTemplate(IWorkItem template, IWorkItem wi) {
        TestsManager.copyFromTemplateImpl(template, wi);
    }

    @Override
    public void processExecuteTestWFAction(String projectId, ICallContext context, IArguments arguments) {
        createManager(projectId).processExecuteTestWFAction(context, arguments);
    }

    /**
     * The manager's project comes from the test run, and the run is cast to ITestRunInternal
     * before being passed on; the result is whatever the manager returns.
     */
    @Override
    public boolean executeTestCase(ITestRun testRun, @Nullable String baseline, IUser user, Date executionTime,
            Float duration, IWorkItem testCase, int resultIndex, ITestCaseResultData data, IWorkItem defectTemplate,
            boolean onlyAfterFailed, IWorkItem requirementTemplate, @Nullable List<IParameterStruct> parameters) {
        if (testRun == null) {
            throw new IllegalArgumentException("testRun is null");
        }

        return createManager(testRun.getProject().getId()).executeTestCase((ITestRunInternal) testRun, baseline, user,
                executionTime, duration, testCase, resultIndex, data, defectTemplate, onlyAfterFailed,
                requirementTemplate, parameters);

    }

    /**
     * Logs a warning on every call, then returns the result of the two-argument getTestRun.
     */
    @Override
    public ITestRun getLightweightTestRun(String projectId, String id) {
        log.warn("Method 'getLightweightTestRun' is deprecated, use 'getTestRun' instead");
        return getTestRun(projectId, id);
    }

    /**
     * Always throws; nothing is searched.
     */
    @SuppressWarnings("dep-ann")
    @Override
    @Deprecated
    public List<ITestRecord> searchTestRecords(String condition, String sort, int limit) {
        throw new UnsupportedOperationException(
                "Deprecated since 3.8.1 with no direct replacement. Please contact our technical support.");
    }

    /**
     * Looks the job service up from the platform rather than using the injected field, and wraps a
     * GenericJobException from the factory in a RuntimeException. The unit is only created, not
     * spawned or scheduled, unlike in startMigrationTestStepsJob.
     */
    @Override
    public ITestResultsImportJobUnit createTestResultsImportJobUnit() {
        try {
            IJobService jobsService = PlatformContext.getPlatform().lookupService(IJobService.class);
            IJobUnitFactory factory = jobsService.getJobUnitRepository().getJobUnitFactory(
                    "xUnitFileImport");

            // The job gets the localized default name.
            String jobName = Localization.getString("macro.import-automated-test-results.jobNameDefault");
            return (ITestResultsImportJobUnit) factory.createJobUnit(jobName);
        } catch (GenericJobException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns the first match found while scanning, or null when no root job qualifies; a job
     * qualifies only if its unit comes from the xUnitFileImport factory, the same one
     * createTestResultsImportJobUnit uses.
     */
    @Override
    public ITestResultsImportJobUnit getRunningTestResultsImportJobUnit(ITestRun testRun) {
        IJobService jobsService = PlatformContext.getPlatform().lookupService(IJobService.class);
        List<IJob> rootJobs = jobsService.getJobManager().getRootJobs();
        for (int idx = rootJobs.size() - 1; idx >= 0; --idx) {
            // walk from the end of the list; only jobs without a status yet are considered
            IJob rootJob = rootJobs.get(idx);
            if (rootJob.getStatus() == null) {
                IJobUnit jobUnit = rootJob.getJobUnit();
                String creatorName = jobUnit.getCreator().getName();
                if ("xUnitFileImport".equals(creatorName)) {
                    ITestResultsImportJobUnit importJobUnit = (ITestResultsImportJobUnit) jobUnit;
                    // Matching is by test run id alone.
                    if (testRun.getId().equals(importJobUnit.getTestRunId())) {
                        return importJobUnit;
                    }
                }
            }
        }
        return null;
    }

    /**
     * The result and status lookups go through getContextId, so unlike getTestStepsKeys they have
     * no global fallback for a null project id.
     */
    @Override
    public IEnumeration getTestRecordResultEnum(String projectId) {
        return dataService.getEnumerationForEnumId(TypeFactory.getInstance().getEnumType("testing/test-result"),
                getContextId(projectId));
    }

    @Override
    public IEnumeration getTestRunStatusEnum(String projectId) {
        return dataService.getEnumerationForEnumId(TypeFactory.getInstance().getEnumType("testing/testrun-status"),
                getContextId(projectId));
    }

    /**
     * The type enumeration comes from the TestRun type field rather than from an enum id.
     */
    @Override
    public IEnumeration<ITypeOpt> getTestRunTypeEnum(String projectId) {
        return dataService.getEnumerationForKey("TestRun", "type", getContextId(projectId));
    }

    /**
     * Finds the link role whose id equals the configured defect-to-test-case role id, with a
     * null-aware comparison; returns null when no option matches, for example when the configured
     * id names a role the project does not define.
     */
    @Override
    public ILinkRoleOpt getConfiguredDefectToTestCaseLinkRole(String projectId) {
        TestsConfiguration config = getConfiguration(projectId);
        IEnumeration<ILinkRoleOpt> links = dataService.getEnumerationForKey("WorkItem",
                "linkedWorkItems.LIST.role", getContextId(projectId));
        Collection<ILinkRoleOpt> values = links.getAllOptions();
        String role = config.getDefectToTestCaseLinkRoleId();
        for (ILinkRoleOpt lro : values) {
            if (ObjectUtils.equalsWithNull(lro.getId(), role)) {
                return lro;
            }
        }
        return null;
    }

    /**
     * A work item is a test case when its type id equals the configured test case type; an item
     * without a type is never one.
     */
    private boolean isTestCase(IWorkItem wi) {
        TestsConfiguration constants = getConfiguration(wi.getProjectId());
        ITypeOpt type = wi.getType();
        if (type != null) {
            return type.getId().equals(constants.getTestCaseWorkItemType());
        }
        return false;
    }

    /**
     * Automated means a test case where the configured id custom field name is set and that field
     * holds a non-empty String; a value of any other type counts as not set.
     */
    @Override
    public boolean isAutomatedTestCase(IWorkItem wi) {
        if (isTestCase(wi)) {
            TestsConfiguration constants = getConfiguration(wi.getProjectId());
            String testCaseIdCF = constants.getTestCaseIdCustomField();
            if (isNonEmptyString(testCaseIdCF) && isNonEmptyString(wi.getValue(testCaseIdCF))) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Any non-String value, including null, gives false.
     */
    private boolean isNonEmptyString(Object value) {
        return value instanceof String ? !ObjectUtils.emptyString((String) value) : false;
    }

    /**
     * Utility method deciding if a text message should be displayed for the given amount of created test cases.
     * @return true if the count does not exceed the configured maximum;
     *         if the configured maximum is <b>negative</b>, the method always returns true.
     */
    public static boolean notifyAboutCreatedAutomatedTestCases(int count) {
        // For example, with the default 50, a count of 50 gives true and 51 gives false; with -1,
        // every count gives true.
        return MAX_CREATED_TESTCASE_NOTIFICATIONS >= 0 ? count <= MAX_CREATED_TESTCASE_NOTIFICATIONS : true;
    }

    @Override
    public ITestManagementPolicy getPolicy() {
        return policy;
    }

    /**
     * Queries the runs that hold a result for the test case, newest execution first, then collects
     * each distinct run's records for the test case. It then sorts all records newest first and
     * cuts the list to limit.
     */
    @Override
    public List<ITestRecord> getLastTestRecords(IWorkItem testCase, int limit) {
        if (limit < 0) {
            throw new IllegalArgumentException("limit is negative: " + limit);
        }
        if (limit == 0) {
            return Collections.emptyList();
        }

        String testRunsQuery = createTestRunsWithLastRecordsSqlQuery(testCase);
        IPObjectList<ITestRun> testRuns = dataService.sqlSearch(testRunsQuery);
        List<ITestRecord> testRecords = new ArrayList<>();
        Set<IObjectId> testRunIds = new HashSet<>();
        // Only the first limit rows are read; because rows come ordered by execution time, they
        // cover the newest records.
        for (int i = 0; i < testRuns.size() && i < limit; i++) {
            ITestRun testRun = testRuns.get(i);
            boolean added = testRunIds.add(testRun.getObjectId()); // sql search returns a test run once per matching record
            if (added) {
                try {
                    testRecords.addAll(testRun.getRecordsForTestCase(testCase)); // not necessarily 1, can be several results
                } catch (PermissionDeniedException ex) {
                    log.debug(testCase.getId() + " Permission Denied");
                }
                // Called for each distinct run after its records are taken, whether or not reading
                // them was permitted.
                testRun.forget();
            }
        }

        // A second sort is needed because records arrive run by run, and one run may hold several
        // records for the test case with different times.
        sortByExecutedOnDescending(testRecords);
        // subList returns a view backed by the sorted list, not a copy.
        if (testRecords.size() > limit) {
            testRecords = testRecords.subList(0, limit);
        }

        return testRecords;
    }

    /**
     * Sorts newest first; a record without an executed date counts as time 0. For example, times
     * 100, 300 and none end up ordered 300, 100, none.
     */
    private void sortByExecutedOnDescending(List<ITestRecord> testRecords) {
        Collections.<ITestRecord>sort(testRecords, new Comparator<ITestRecord>() {

            @Override
            public int compare(ITestRecord r1, ITestRecord r2) {
                // Long.signum keeps the sign of the full long difference, which a plain cast to
                // int could flip for large gaps.
                long diff = getExecutedOnTime(r1) - getExecutedOnTime(r2);
                return -Long.signum(diff);
            }

            protected long getExecutedOnTime(ITestRecord testRecord) {
                return testRecord.getExecuted() != null ? testRecord.getExecuted().getTime() : 0L;
            }
        });
    }

    /**
     * Yields one row per record of the test case that has a result, giving its run URI and
     * executed time, newest first with undated rows last. The test case is matched by its id
     * within the project matched by its id, and both ids are escaped before being placed inside
     * the quotes.
     */
    @NotNull
    protected String createTestRunsWithLastRecordsSqlQuery(@NotNull IWorkItem testCase) {
        return String.format(""
                + "select\n"
                + "TESTRECORD.FK_URI_P_TESTRUN, TESTRECORD.C_EXECUTED\n"
                + "from STRUCT_TESTRUN_RECORDS TESTRECORD\n"
                + "where TESTRECORD.FK_URI_TESTCASE = (\n"
                + "  select C_URI from WORKITEM where C_ID='%s' and FK_URI_PROJECT = (\n"
                + "    select C_URI from PROJECT where C_ID='%s'\n"
                + "  )\n"
                + ")\n"
                + "and not C_RESULT is null\n"
                + "order by C_EXECUTED desc nulls last",
                escapeSqlLiteral(testCase.getId()), escapeSqlLiteral(testCase.getProjectId()));
    }

    // doubles single quotes so the value stays inside its SQL string literal
    @Nullable
    private static String escapeSqlLiteral(@Nullable String value) {
        // For example, a'b becomes a''b.
        return value == null ? null : value.replace("'", "''");
    }

    /**
     * Reads the steps from the test case's test steps custom field through TestStepsUtils.
     */
    @Override
    public ITestSteps getTestSteps(IWorkItem testCase) {
        if (testCase == null) {
            throw new IllegalArgumentException("'testCase' cannot be null");
        }
        return TestStepsUtils.getTestStepsFromCF(testCase);
    }

    /**
     * Throws when the test case has no test steps field, so no value is written to an unknown
     * field.
     */
    @Override
    public void setTestSteps(IWorkItem testCase, ITestSteps steps) {
        if (testCase == null) {
            throw new IllegalArgumentException("'testCase' cannot be null");
        }
        ICustomField cf = getTestStepsCustomField(testCase);
        if (cf == null) {
            throw new IllegalArgumentException("testCase does not have a test steps field defined: " + testCase);
        }
        testCase.setCustomField(cf.getId(), steps);
    }

    @Override
    public ICustomField getTestStepsCustomField(IWorkItem testCase) {
        return TestStepsUtils.getTestStepsCustomField(testCase);
    }

    /**
     * First searches the custom fields defined for the given work item type, then the fields
     * returned for a null type. In each pass it returns the first field of test steps type, or
     * null when neither pass finds one.
     */
    @Override
    public ICustomField getTestStepsCustomField(String projectId, String type) {
        ICustomFieldsService customFieldsService = dataService.getCustomFieldsService();

        Collection<ICustomField> customFields = customFieldsService.getCustomFields("WorkItem",
                getContextId(projectId), type);
        for (ICustomField cf : customFields) {
            if (TypeHelper.isTestSteps(cf.getType())) {
                return cf;
            }
        }

        customFields = customFieldsService.getCustomFields("WorkItem", getContextId(projectId), null);
        for (ICustomField cf : customFields) {
            if (TypeHelper.isTestSteps(cf.getType())) {
                return cf;
            }
        }

        return null;
    }

    /**
     * Creates the unit from the migration.testSteps factory and sets its project and work item
     * type before spawning it through the job manager. The job is scheduled before it is returned.
     */
    @Override
    public IJob startMigrationTestStepsJob(String projectId, String wiType) throws GenericJobException {
        IJobUnitFactory factory = jobsService.getJobUnitRepository().getJobUnitFactory(
                "migration.testSteps");
        IMigrationTestStepsJob jobUnit =
                (IMigrationTestStepsJob) factory.createJobUnit(IMigrationTestStepsJob.JOB_LABEL);

        jobUnit.setProjectId(projectId);
        jobUnit.setWiType(wiType);

        IJob job = jobsService.getJobManager().spawnJob(jobUnit, null);
        job.schedule();
        return job;
    }

    /**
     * Unlike the result and status enumerations, a null projectId here reads the keys from the
     * global context.
     */
    @Override
    public List<ITestStepKeyOpt> getTestStepsKeys(String projectId) {
        @SuppressWarnings("deprecation")
        IEnumType enumId = TypeFactory.getInstance().getEnumType("testing/test-step-keys");
        IEnumeration enumeration = dataService.getEnumerationForEnumId(enumId, getContextOrGlobalId(projectId));
        return enumeration.getAllOptions();
    }

    /**
     * Only builds the value object; nothing is stored.
     */
    @Override
    @NotNull
    public ITestCaseResultData createTestCaseResultData(String testResultCustomKey, Text comment,
            @NotNull List<ITestCaseResultData.AttachmentData> attachmentData) {
        return new TestCaseResultData(testResultCustomKey, comment, attachmentData);
    }

    /**
     * Both wiki content methods go through the shared persistence.
     */
    @Override
    public void updateWikiContentForTestRun(ITestRun testRun, Text content) {
        persistence.updateWikiContentForTestRun(testRun, content);
    }

    @Override
    public Text getWikiContentForTestRun(ITestRun testRun) {
        return persistence.getWikiContentForTestRun(testRun);
    }

    /**
     * Deletes all runs inside one TransactionExecuter call. Copying into a HashSet drops equal
     * entries, so no run is deleted twice, and the loop runs over the copy, not the passed
     * collection.
     */
    @Override
    public void deleteTestRuns(@NotNull final Collection<ITestRun> testRuns) {
        TransactionExecuter.execute(new RunnableWEx<Void>() {
            @Override
            public Void runWEx() throws Exception {
                for (ITestRun testRun : new HashSet<>(testRuns)) {
                    testRun.delete();
                }
                return null;
            }
        });
    }

    /**
     * The returned selector's forProject reads the library each time it is called, not when the
     * selector is created.
     */
    @Override
    @NotNull
    public IScopeSelector<IParametersLibrary> testParametersLibrary() {
        return new ScopeSelector<IParametersLibrary>() {

            @Override
            @NotNull
            public IParametersLibrary forProject(@Nullable String projectId) {
                return getTestParametersLibrary(projectId);
            }
        };
    }

    /**
     * Starts with an empty ParametersLibraryImpl and replaces it with the stored one only when a
     * project id is given, so a null projectId always yields an empty library in the global
     * context. In both cases the library gets its context id and this service's policy before it
     * is returned.
     */
    @NotNull
    private IParametersLibrary getTestParametersLibrary(@Nullable String projectId) {
        ParametersLibraryImpl result = new ParametersLibraryImpl();
        IContextId contextId = getContextOrGlobalId(projectId);
        if (projectId != null) {
            IConfig readConfiguration = configService.getReadConfiguration(TEST_PARAMETERS_LIBRARY_CONFIG, contextId);
            if (readConfiguration != null && readConfiguration.getData() != null) {
                result = (ParametersLibraryImpl) readConfiguration.getData();
            }
        }
        result.setContextId(contextId);
        result.setTestManagementPolicy(policy);
        return result;
    }

    /**
     * Builds a new configurator on every call and wires it with this service's config and tracker
     * services; the project may be null.
     */
    @Override
    @NotNull
    public ITestRunWorkflowConfigurator getWorkflowConfigurator(@Nullable IProject project) {
        TestRunWorkflowConfigurator result = new TestRunWorkflowConfigurator(project);
        result.setConfigService(configService);
        result.setTrackerService(trackerService);
        return result;
    }

}
