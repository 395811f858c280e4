package com.cydevia.alm.server;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.Activator;
import com.cydevia.alm.tracker.internal.AdapterFactory;
import com.cydevia.alm.tracker.internal.ApprovalStructFactory;
import com.cydevia.alm.tracker.internal.AttachmentFactory;
import com.cydevia.alm.tracker.internal.CategoryFactory;
import com.cydevia.alm.tracker.internal.CommentFactory;
import com.cydevia.alm.tracker.internal.DocumentsManager;
import com.cydevia.alm.tracker.internal.ExternallyLinkedWorkItemFactory;
import com.cydevia.alm.tracker.internal.FolderManager;
import com.cydevia.alm.tracker.internal.HyperlinkFactoryStructFactory;
import com.cydevia.alm.tracker.internal.LanguagesConfiguration;
import com.cydevia.alm.tracker.internal.LanguagesConfigurationDataHandler;
import com.cydevia.alm.tracker.internal.LinkedOslcResourceFactory;
import com.cydevia.alm.tracker.internal.LinkedRevisionStructFactory;
import com.cydevia.alm.tracker.internal.LinkedWorkItemFactory;
import com.cydevia.alm.tracker.internal.LinkingDataHandler;
import com.cydevia.alm.tracker.internal.MigrationTestStepsJobFactory;
import com.cydevia.alm.tracker.internal.ModuleFactory;
import com.cydevia.alm.tracker.internal.ModuleManager;
import com.cydevia.alm.tracker.internal.ModuleOutlineNumberingDefStructFactory;
import com.cydevia.alm.tracker.internal.ModuleRenderingLayoutFactory;
import com.cydevia.alm.tracker.internal.PlanningConstraintStructFactory;
import com.cydevia.alm.tracker.internal.PriorityEnumerationFactory;
import com.cydevia.alm.tracker.internal.ProjectAssignmentsConfigDataHandler;
import com.cydevia.alm.tracker.internal.StructureNodeStructFactory;
import com.cydevia.alm.tracker.internal.TestManagementService;
import com.cydevia.alm.tracker.internal.TestParametersLibraryDataHandler;
import com.cydevia.alm.tracker.internal.TestRecordFactory;
import com.cydevia.alm.tracker.internal.TestRunFactory;
import com.cydevia.alm.tracker.internal.TimePointsManager;
import com.cydevia.alm.tracker.internal.TrackerService;
import com.cydevia.alm.tracker.internal.VotingManager;
import com.cydevia.alm.tracker.internal.VotingManagerDataHandler;
import com.cydevia.alm.tracker.internal.WiLinkRoleEnumerationFactory;
import com.cydevia.alm.tracker.internal.WorkItemFactory;
import com.cydevia.alm.tracker.internal.WorkItemLinkRolesManager;
import com.cydevia.alm.tracker.internal.WorkRecordFactory;
import com.cydevia.alm.tracker.internal.WorkRecordsDataHandler;
import com.cydevia.alm.tracker.internal.BuildLinkedWorkItemFactory;
import com.cydevia.alm.tracker.internal.FeatureSelectionFactory;
import com.cydevia.alm.tracker.internal.FeatureSelectionItemFactory;
import com.cydevia.alm.tracker.internal.ImportedCommentFactory;
import com.cydevia.alm.tracker.internal.ModuleAttachmentFactory;
import com.cydevia.alm.tracker.internal.ModuleCommentFactory;
import com.cydevia.alm.tracker.internal.RichPageAttachmentFactory;
import com.cydevia.alm.tracker.internal.RichPageManager;
import com.cydevia.alm.tracker.internal.TestRunAttachmentFactory;
import com.cydevia.alm.tracker.internal.TestRunCommentFactory;
import com.cydevia.alm.tracker.internal.TestStepFactory;
import com.cydevia.alm.tracker.internal.TestStepResultFactory;
import com.cydevia.alm.tracker.internal.TestStepsFactory;
import com.cydevia.alm.tracker.internal.VariationTypeEnum;
import com.cydevia.alm.tracker.internal.VariationTypeEnumFactory;
import com.cydevia.alm.tracker.internal.WikiPageAttachmentFactory;
import com.cydevia.alm.tracker.internal.model.parameters.ParameterDefinitionFactory;
import com.cydevia.alm.tracker.internal.model.parameters.ParameterFactory;
import com.cydevia.alm.tracker.internal.model.parameters.ParametersAndDefinitionsFactory;
import com.cydevia.alm.tracker.internal.model.signatures.DocumentWorkflowSignatureFactory;
import com.cydevia.alm.tracker.internal.model.signatures.SignatureDataFactory;
import com.cydevia.alm.tracker.internal.model.signatures.SignatureFactory;
import com.cydevia.alm.tracker.internal.model.signatures.SignatureStateOpt;
import com.cydevia.alm.tracker.internal.model.signatures.SignatureVerdictOpt;
import com.cydevia.alm.tracker.internal.model.signatures.TestRunWorkflowSignatureFactory;
import com.cydevia.alm.tracker.internal.guice.TrackerModule;
import com.cydevia.alm.tracker.internal.model.CommentTagOpt;
import com.cydevia.alm.tracker.internal.model.ResolutionOpt;
import com.cydevia.alm.tracker.internal.model.SeverityOpt;
import com.cydevia.alm.tracker.internal.model.StatusOpt;
import com.cydevia.alm.tracker.internal.model.TestStepKeyOpt;
import com.cydevia.alm.tracker.internal.model.TypeOpt;
import com.cydevia.alm.tracker.internal.model.WorkRecordTypeOpt;
import com.cydevia.alm.tracker.internal.workflow.ContributionsManager;
import com.cydevia.alm.tracker.internal.workflow.WorkflowManager;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.core.util.types.duration.DurationTime;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumFactory;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.internal.customfields.CustomFieldsDataHandler;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.persistence.spi.DefaultStructureFactory;
import com.cydevia.platform.persistence.spi.RepoBasedEnumeration;
import com.cydevia.platform.persistence.spi.StructureRegistry;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.model.IStructType;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;


import java.io.File;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;

import com.google.inject.AbstractModule;
import com.google.inject.Injector;

/** Joins part 009 to the host stand-in: creates its classes and registers them where the host would. */
final class Part009 {

    private static final Logger log = Logger.getLogger(Part009.class);

    /** The folder below a context's .cydevia folder that holds the tracker's enumeration files. */
    static final String FIELDS_CONFIG_PATH = "tracker/fields";

    /** The file below a context's .cydevia folder with the languages of work item titles and descriptions. */
    static final String LANGUAGES_FILE = "portal/languages.xml";

    /** The linking settings (auto-suspect, external linking) below a context's .cydevia folder, as the administration names it. */
    static final String LINKING_FILE = "tracker/linking.xml";

    /** The test parameters library of a project below its .cydevia folder, as the test runs' API names it. */
    static final String TEST_PARAMETERS_LIBRARY_FILE = "testing/" + TestManagementService.TESTING_CONFIGURATION_FOLDER + "/"
            + TestManagementService.TEST_PARAMETERS_LIBRARY_FILENAME;

    /** The voting settings (disabled, user-votes-limit); no file names it: named after the configuration and its administration page. */
    static final String VOTING_FILE = "tracker/voting.xml";

    /** The work records settings (type-required, comment-required); no file names it: named after the configuration. */
    static final String WORK_RECORDS_FILE = "tracker/workrecords.xml";

    /** The test run types' enumeration (as the administration's enumeration designer names its file, testing/testrun-type-enum.xml). */
    static final String TEST_RUN_TYPE_ENUM_ID = "testing/testrun-type";

    /** A user's percentual project assignments, below .cydevia/users/&lt;user&gt;; no file names it: named after the configuration. */
    static final String PROJECT_ASSIGNMENTS_FILE = "tracker/project-assignments.xml";

    private Part009() {
    }

    /**
     * Looks up services that an earlier start registered. The cast to DataService here, and the
     * casts to RepositoryConfigService for registerDataHandler, throw ClassCastException unless
     * the platform holds those implementations.
     */
    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        DataService dataService = (DataService) platform.lookupService(IDataService.class);
        IRepositoryConfigService configService = platform.lookupService(IRepositoryConfigService.class);
        IProjectService projectService = platform.lookupService(IProjectService.class);
        IContextService contextService = platform.lookupService(IContextService.class);

        try {
            // The activator is started with a null bundle context. Any exception it throws aborts
            // this start as an IllegalStateException that keeps the cause.
            new Activator().start(null);
        } catch (Exception e) {
            throw new IllegalStateException("The tracker's activator did not start", e);
        }
        log.info("started activator of " + Activator.getPluginId());
        // the plug-in's files (configuration templates), where the host's bundle helper finds them
        Part001Web.installBundle(Activator.getPluginId());

        TrackerService trackerService = new TrackerService();
        trackerService.setDataService(dataService);
        trackerService.setProjectService(projectService);
        trackerService.setConfigService(configService);
        trackerService.setFolderManager(new FolderManager(dataService, projectService));
        trackerService.setWorkItemLinkRolesManager(new WorkItemLinkRolesManager(dataService));
        trackerService.setTimePointsManager(new TimePointsManager(trackerService));
        ModuleManager moduleManager = new ModuleManager(dataService);
        moduleManager.setDataService(dataService);
        moduleManager.setTrackerService(trackerService);
        trackerService.setModuleManager(moduleManager);
        // the documents kept as files below a project's "documents" folder, their attachments cached in the data folder
        trackerService.setDocumentsManager(new DocumentsManager(dataService, dataService, platform.lookupService(IRepositoryService.class),
                trackerService, platform.lookupService(ITransactionService.class),
                new File(System.getProperty("alm.data", "data"), "documents-cache").getPath()));
        // The documents cache above uses the same alm.data property and "data" default as the
        // projects folder, e.g. data/documents-cache. The service becomes visible on the platform
        // here, while its voting, workflow and rich page managers are still unset; they are set
        // further down.
        platform.registerService(ITrackerService.class, trackerService);
        log.info("registered service ITrackerService (with its ModuleManager and DocumentsManager)");

        // registerStructures runs before registerFields, which names the same struct type ids
        // (LinkedWorkItem, ExternallyLinkedWorkItem, Approval, Hyperlink).
        registerPrototypes(dataService, trackerService, configService);
        registerStructures();
        registerFields(dataService);
        registerEnumerations(dataService, configService);
        registerTestingObjects(dataService, trackerService, configService);
        registerDocumentObjects(dataService, trackerService, platform.lookupService(IRepositoryService.class));
        registerSignatures(dataService, configService, platform.lookupService(IRepositoryService.class));
        registerVariantStructures(dataService);
        ((RepositoryConfigService) configService).registerDataHandler(LanguagesConfiguration.CONFIG_ID, LANGUAGES_FILE,
                new LanguagesConfigurationDataHandler());
        log.info("registered data handler LanguagesConfigurationDataHandler for configuration " + LanguagesConfiguration.CONFIG_ID
                + " (.cydevia/" + LANGUAGES_FILE + ")");
        registerConfigurations((RepositoryConfigService) configService);
        // Built after registerConfigurations, which registers the handler of its configuration
        // com.cydevia.votingmanager.config.
        trackerService.setVotingManager(new VotingManager(configService, projectService, trackerService));
        // the work items a user voted for and watches, as the host's prototype definition of users gives them
        dataService.registerKeyType("User", "votes", TypeFactory.getInstance().getListType("votes", TypeFactory.getInstance().getReferenceType("WorkItem")));
        dataService.registerKeyType("User", "watches", TypeFactory.getInstance().getListType("watches", TypeFactory.getInstance().getReferenceType("WorkItem")));
        log.info("set voting manager VotingManager on the tracker service (fields votes and watches of User, lists of WorkItem)");

        AdapterFactory adapterFactory = new AdapterFactory();
        adapterFactory.setTrackerService(trackerService);
        adapterFactory.setContextService(contextService);
        adapterFactory.setRepositoryConfigService(configService);
        dataService.registerAdapterFactory(adapterFactory);
        log.info("registered adapter factory AdapterFactory (tracker projects, users, revisions, builds)");

        trackerService.setWorkflowManager(new WorkflowManager(trackerService, configService, new ContributionsManager()));
        log.info("created WorkflowManager");

        // Guice 4.2 generates classes for constructor injection, which Java 17 allows only where
        // java.base opens java.lang to it (--add-opens java.base/java.lang=ALL-UNNAMED).
        if (!Object.class.getModule().isOpen("java.lang", GuicePlatform.class.getModule())) {
            log.warn("Guice module TrackerModule not installed: start the JVM with --add-opens java.base/java.lang=ALL-UNNAMED");
            return;
        }
        // Reached only when java.lang is open to GuicePlatform's module. Otherwise the start has
        // already returned: everything above stays registered, but neither TrackerModule nor the
        // migration job is set up. PlatformServicesModule binds the platform's services so that
        // TrackerModule's injections resolve to the registered instances.
        Injector injector = GuicePlatform.installModules(new PlatformServicesModule(), new TrackerModule());
        log.info("registered Guice module TrackerModule");

        MigrationTestStepsJobFactory migrationJob = new MigrationTestStepsJobFactory();
        migrationJob.setTrackerService(trackerService);
        // The test management service comes from the injector, not the platform, so the job can
        // only be built once TrackerModule is installed.
        migrationJob.setTestService(injector.getInstance(ITestManagementService.class));
        Registration.jobUnit(log, platform.lookupService(IJobService.class), migrationJob);
    }

    /**
     * Prototypes of the tracker's objects and the structures inside them. A key ending in .LIST
     * names the elements of a list field, and nested paths step through several lists, e.g.
     * TestRun.records.LIST.testStepResults.LIST. registerListField marks the plain field as a
     * list.
     */
    private static void registerPrototypes(DataService dataService, TrackerService trackerService, IRepositoryConfigService configService) {
        WorkItemFactory workItemFactory = new WorkItemFactory();
        workItemFactory.setTrackerService(trackerService);
        workItemFactory.setRepositoryConfigService(configService);
        dataService.registerPrototype("WorkItem", workItemFactory);
        dataService.registerPrototype("Attachment", new AttachmentFactory());
        CommentFactory commentFactory = new CommentFactory();
        commentFactory.setTrackerService(trackerService);
        dataService.registerPrototype("Comment", commentFactory);
        CategoryFactory categoryFactory = new CategoryFactory();
        categoryFactory.setTrackerService(trackerService);
        dataService.registerPrototype("Category", categoryFactory);
        dataService.registerKeyType("Category", "name", TypeFactory.getInstance().getPrimitiveType(String.class));
        dataService.registerPrototype("WorkRecord", new WorkRecordFactory());
        ModuleFactory moduleFactory = new ModuleFactory();
        moduleFactory.setTrackerService(trackerService);
        dataService.registerPrototype("Module", moduleFactory);
        // A document holds a tree: its root node and every child are ModuleStructureNode,
        // registered under the plain field and under its .LIST path.
        StructureRegistry.registerField("Module", "rootNode", "ModuleStructureNode");
        StructureRegistry.registerField("ModuleStructureNode", "children.LIST", "ModuleStructureNode");
        StructureRegistry.registerField("ModuleStructureNode", "children", "ModuleStructureNode");
        StructureRegistry.registerListField("ModuleStructureNode", "children");
        StructureRegistry.registerFactory("ModuleStructureNode", new StructureNodeStructFactory());
        StructureRegistry.registerField("Module", "renderingLayouts.LIST", "ModuleRenderingLayout");
        StructureRegistry.registerField("Module", "renderingLayouts.LIST.properties.LIST", "ModuleRenderingLayoutProperty");
        dataService.registerKeyType("Module", "derivedFields", TypeFactory.getInstance().getListType("derivedFields",
                TypeFactory.getInstance().getPrimitiveType(String.class)));
        StructureRegistry.registerFactory("ModuleRenderingLayout", new ModuleRenderingLayoutFactory());
        StructureRegistry.registerField("Module", "outlineNumbering", "ModuleOutlineNumberingDef");
        StructureRegistry.registerFactory("ModuleOutlineNumberingDef", new ModuleOutlineNumberingDefStructFactory());
        TestRunFactory testRunFactory = new TestRunFactory();
        testRunFactory.setTrackerService(trackerService);
        dataService.registerPrototype("TestRun", testRunFactory);
        StructureRegistry.registerField("TestRun", "records.LIST", "TestRecord");
        StructureRegistry.registerField("TestRun", "records", "TestRecord");
        StructureRegistry.registerListField("TestRun", "records");
        StructureRegistry.registerListField("TestRun", "workflowSignatures");
        StructureRegistry.registerListField("Module", "workflowSignatures");
        StructureRegistry.registerFactory("TestRecord", new TestRecordFactory());
        // Comment is tied to its container field comments and to its context through project and
        // workItem. The back reference below backs WorkItem.comments with Comment.workItem.
        dataService.registerAnnotation("Comment", "com.cydevia.platform.persistence.container.backref", "comments");
        dataService.registerAnnotation("Comment", "com.cydevia.platform.persistence.context.ref", "project");
        dataService.registerAnnotation("Comment", "com.cydevia.platform.persistence.context.ref", "workItem");
        dataService.registerBackReference("WorkItem", "comments", "Comment", "workItem");
        // the replies to a work item's comment, which the comment thread of a work item's activity reads
        dataService.registerBackReference("Comment", "childComments", "Comment", "parentComment");
        dataService.registerBackReference("WorkItem", "attachments", "Attachment", "workItem");
        dataService.registerBackReference("WorkItem", "workRecords", "WorkRecord", "workItem");
        log.info("registered prototypes WorkItem, Attachment, Comment, Category, WorkRecord, Module, TestRun (records as TestRecord)");
        log.info("registered comments (and their replies), attachments and work records of work items (Comment.workItem, Comment.parentComment, Attachment.workItem, WorkRecord.workItem)");
    }

    /**
     * The objects and structures of test cases and test runs, under the structure ids the web services map
     * (TestSteps, TestStep, TestStepResult, ParametersAndDefinitions, ParameterDefinition, Parameter) and the
     * fields the model reads: a test case's steps, a record's step results and parameters, a run's parameters,
     * comments (TestRunComment.testRun) and attachments (TestRunAttachment.testRun).
     */
    private static void registerTestingObjects(DataService dataService, TrackerService trackerService, IRepositoryConfigService configService) {
        // The anonymous factory below changes the handed-over map before the default construction
        // runs.
        TypeFactory types = TypeFactory.getInstance();
        StructureRegistry.registerFactory("TestSteps", new TestStepsFactory() {
            // the keys and steps are handed over as ids and maps of values (TestStepsUtils.createTestSteps): made options of
            // testing/test-step-keys and TestStep structures first, as the host's structure type TestSteps types its lists
            @Override
            public IStructure createStructure(IPObject owner, IStructType type, boolean readOnly, Map data) {
                // Converts in place: the caller's map receives the new values, so it must be
                // mutable. String keys become options of testing/test-step-keys, and anything else
                // is kept as it is. For example, keys ["a", "b"] become two options wrapped from a
                // and b. A missing or non-list "keys" entry is left alone, since instanceof is
                // false for null.
                if (data.get("keys") instanceof List) {
                    // Looked up on every call in the owner's context, so each context resolves
                    // keys against its own enumeration.
                    IEnumeration keys = owner.getDataSvc().getEnumerationForEnumId(TypeFactory.getInstance().getEnumType("testing/test-step-keys"),
                            owner.getContextId());
                    List<Object> options = new ArrayList<>();
                    for (Object key : (List<?>) data.get("keys")) {
                        options.add(key instanceof String ? keys.wrapOption((String) key) : key);
                    }
                    data.put("keys", options);
                }
                if (data.get("steps") instanceof List) {
                    // The steps are copied into a new list before being wrapped as TestStep
                    // structures, so the caller's own list object is not the one handed on.
                    data.put("steps", StructureRegistry.wrap(owner, "TestStep", new ArrayList<Object>((List<?>) data.get("steps"))));
                }
                return super.createStructure(owner, type, readOnly, data);
            }
        });
        StructureRegistry.registerFactory("TestStep", new TestStepFactory());
        StructureRegistry.registerField("TestSteps", "steps", "TestStep");
        StructureRegistry.registerListField("TestSteps", "steps");
        log.info("registered structure factories TestStepsFactory, TestStepFactory (steps of TestSteps)");
        // Registered after the TestSteps factory, which is enough because that factory looks the
        // enumeration up only when a structure is created.
        dataService.registerEnumFactory("testing/test-step-keys", typed(configService, TestStepKeyOpt::new));
        log.info("registered enumeration factory RepoBasedEnumeration for testing/test-step-keys (options as TestStepKeyOpt)");
        StructureRegistry.registerFactory("TestStepResult", new TestStepResultFactory());
        // Step results are reached both from the run through its records and from a record
        // directly; both paths name TestStepResult.
        StructureRegistry.registerField("TestRun", "records.LIST.testStepResults.LIST", "TestStepResult");
        StructureRegistry.registerField("TestRecord", "testStepResults", "TestStepResult");
        StructureRegistry.registerListField("TestRecord", "testStepResults");
        StructureRegistry.registerListField("TestStepResult", "attachments");
        StructureRegistry.registerListField("TestRecord", "attachments");
        dataService.registerKeyType("TestStepResult", "result", types.getEnumType(ITestRecord.TEST_RESULT_ENUM_ID));
        log.info("registered structure factory TestStepResultFactory for TestRun.records.LIST.testStepResults.LIST (attachments of records and"
                + " step results, lists of TestRunAttachment)");
        StructureRegistry.registerFactory("ParametersAndDefinitions", new ParametersAndDefinitionsFactory());
        StructureRegistry.registerFactory("ParameterDefinition", new ParameterDefinitionFactory());
        StructureRegistry.registerFactory("Parameter", new ParameterFactory());
        StructureRegistry.registerField("TestRun", "testParameters", "ParametersAndDefinitions");
        StructureRegistry.registerField("ParametersAndDefinitions", "parameterDefinitions", "ParameterDefinition");
        StructureRegistry.registerListField("ParametersAndDefinitions", "parameterDefinitions");
        StructureRegistry.registerField("ParametersAndDefinitions", "parameters", "Parameter");
        StructureRegistry.registerListField("ParametersAndDefinitions", "parameters");
        StructureRegistry.registerField("TestRecord", "testParameters", "Parameter");
        StructureRegistry.registerListField("TestRecord", "testParameters");
        log.info("registered structure factories ParametersAndDefinitionsFactory, ParameterDefinitionFactory, ParameterFactory"
                + " (TestRun.testParameters, TestRecord.testParameters)");
        TestRunCommentFactory commentFactory = new TestRunCommentFactory();
        commentFactory.setTrackerService(trackerService);
        dataService.registerPrototype("TestRunComment", commentFactory);
        dataService.registerKeyType("TestRunComment", "title", types.getPrimitiveType(String.class));
        // Test run comments get the same text, author, created and tags fields as work item
        // comments, plus the title above.
        registerCommentFields(dataService, "TestRunComment");
        dataService.registerAnnotation("TestRunComment", "com.cydevia.platform.persistence.container.backref", "comments");
        dataService.registerAnnotation("TestRunComment", "com.cydevia.platform.persistence.context.ref", "project");
        dataService.registerAnnotation("TestRunComment", "com.cydevia.platform.persistence.context.ref", "testRun");
        dataService.registerBackReference("TestRun", "comments", "TestRunComment", "testRun");
        dataService.registerPrototype("TestRunAttachment", new TestRunAttachmentFactory());
        dataService.registerBackReference("TestRun", "attachments", "TestRunAttachment", "testRun");
        registerAttachmentFields(dataService, "TestRunAttachment");
        log.info("registered prototypes TestRunComment, TestRunAttachment (comments and attachments of test runs)");
        // the fields of test runs that the web front's form, list and activities read, as the host's prototype definition gives them
        for (String key : new String[] { "id", "title", "query", "idPrefix" }) {
            dataService.registerKeyType("TestRun", key, types.getPrimitiveType(String.class));
        }
        for (String key : new String[] { "created", "updated", "finishedOn" }) {
            dataService.registerKeyType("TestRun", key, types.getPrimitiveType(Date.class));
        }
        for (String key : new String[] { "isTemplate", "keepInHistory", "useReportFromTemplate" }) {
            dataService.registerKeyType("TestRun", key, types.getPrimitiveType(Boolean.class));
        }
        dataService.registerKeyType("TestRun", "project", types.getReferenceType("Project"));
        dataService.registerKeyType("TestRun", "author", types.getReferenceType("User"));
        dataService.registerKeyType("TestRun", "template", types.getReferenceType("TestRun"));
        dataService.registerKeyType("TestRun", "document", types.getReferenceType("Module"));
        dataService.registerKeyType("TestRun", "summaryDefect", types.getReferenceType("WorkItem"));
        dataService.registerKeyType("TestRun", "projectSpan", types.getListType("projectSpan", types.getReferenceType("Project")));
        dataService.registerKeyType("TestRun", "testParameters", types.getStructType("ParametersAndDefinitions"));
        dataService.registerKeyType("TestRun", "comments", types.getListType("comments", types.getReferenceType("TestRunComment")));
        dataService.registerKeyType("TestRun", "attachments", types.getListType("attachments", types.getReferenceType("TestRunAttachment")));
        // The type field names TEST_RUN_TYPE_ENUM_ID, whose factory is registered at the end of
        // this method with TypeOpt options.
        dataService.registerKeyType("TestRun", "type", types.getEnumType(TEST_RUN_TYPE_ENUM_ID));
        dataService.registerKeyType("TestRun", "records", types.getListType("records", types.getStructType("TestRecord")));
        log.info("registered fields of TestRun (id, title, query, idPrefix, dates, flags, project, author, template, document, summaryDefect,"
                + " projectSpan, testParameters, comments, attachments, type, records)");
        // a run's status and type, options as the model reads them (TestRun.getStatus, WorkflowObject.getType)
        dataService.registerEnumFactory(ITestRun.ENUM_ID_STATUS, typed(configService, StatusOpt::new));
        dataService.registerEnumFactory(TEST_RUN_TYPE_ENUM_ID, typed(configService, TypeOpt::new));
        log.info("registered enumeration factories RepoBasedEnumeration for " + ITestRun.ENUM_ID_STATUS + ", " + TEST_RUN_TYPE_ENUM_ID
                + " (options as StatusOpt, TypeOpt)");
    }

    /**
     * The comments and attachments of documents (ModuleComment.module, ModuleAttachment.module, a comment imported
     * from Word as ImportedComment), the attachments of rich pages and wiki pages, and the rich page manager.
     */
    private static void registerDocumentObjects(DataService dataService, TrackerService trackerService, IRepositoryService repositoryService) {
        ModuleCommentFactory commentFactory = new ModuleCommentFactory();
        commentFactory.setTrackerService(trackerService);
        dataService.registerPrototype("ModuleComment", commentFactory);
        dataService.registerAnnotation("ModuleComment", "com.cydevia.platform.persistence.container.backref", "comments");
        dataService.registerAnnotation("ModuleComment", "com.cydevia.platform.persistence.context.ref", "project");
        dataService.registerAnnotation("ModuleComment", "com.cydevia.platform.persistence.context.ref", "module");
        // Module.comments is backed by ModuleComment.module, just as WorkItem.comments is backed
        // by Comment.workItem.
        dataService.registerBackReference("Module", "comments", "ModuleComment", "module");
        // the replies to a document's comment
        dataService.registerBackReference("ModuleComment", "childComments", "ModuleComment", "parentComment");
        // An imported comment is a structure inside a ModuleComment, not an object of its own.
        StructureRegistry.registerField("ModuleComment", "importedComment", "ImportedComment");
        StructureRegistry.registerFactory("ImportedComment", new ImportedCommentFactory());
        log.info("registered prototype ModuleComment (comments of documents and their replies, imported ones as ImportedComment)");
        dataService.registerPrototype("ModuleAttachment", new ModuleAttachmentFactory());
        dataService.registerBackReference("Module", "attachments", "ModuleAttachment", "module");
        dataService.registerPrototype("RichPageAttachment", new RichPageAttachmentFactory());
        dataService.registerBackReference("RichPage", "attachments", "RichPageAttachment", "richPage");
        dataService.registerPrototype("WikiPageAttachment", new WikiPageAttachmentFactory());
        dataService.registerBackReference("WikiPage", "attachments", "WikiPageAttachment", "wikiPage");
        log.info("registered prototypes ModuleAttachment, RichPageAttachment, WikiPageAttachment (attachments of documents, rich and wiki pages)");
        trackerService.setRichPageManager(new RichPageManager(dataService, trackerService, repositoryService));
        log.info("set rich page manager RichPageManager on the tracker service");
    }

    /** The workflow signatures of documents and test runs (their workflowSignatures), each a list of Signature structures. */
    private static void registerSignatures(DataService dataService, IRepositoryConfigService configService, IRepositoryService repositoryService) {
        DocumentWorkflowSignatureFactory documentSignatures = new DocumentWorkflowSignatureFactory();
        documentSignatures.setRepositoryService(repositoryService);
        dataService.registerPrototype("DocumentWorkflowSignature", documentSignatures);
        TestRunWorkflowSignatureFactory testRunSignatures = new TestRunWorkflowSignatureFactory();
        testRunSignatures.setRepositoryService(repositoryService);
        dataService.registerPrototype("TestRunWorkflowSignature", testRunSignatures);
        StructureRegistry.registerFactory("Signature", new SignatureFactory());
        StructureRegistry.registerFactory("SignatureData", new SignatureDataFactory());
        // Both signature prototypes hold their signatures the same way: a list field of Signature
        // structures.
        for (String prototype : new String[] { "DocumentWorkflowSignature", "TestRunWorkflowSignature" }) {
            StructureRegistry.registerField(prototype, "signatures", "Signature");
            StructureRegistry.registerListField(prototype, "signatures");
        }
        log.info("registered prototypes DocumentWorkflowSignature, TestRunWorkflowSignature (signatures as Signature), structure SignatureData");
        // the verdicts and states the projects' signature enumerations give (TrackerProject.getSignatureVerdictEnum, getSignatureStateEnum)
        TypeFactory types = TypeFactory.getInstance();
        // These ids are the ones the key types below name, so renaming one means renaming both.
        // Each option is wrapped as SignatureVerdictOpt or SignatureStateOpt.
        dataService.registerEnumFactory("signature-verdict", typed(configService, SignatureVerdictOpt::new));
        dataService.registerEnumFactory("signature-state", typed(configService, SignatureStateOpt::new));
        dataService.registerKeyType("Signature", "verdict", types.getEnumType("signature-verdict"));
        dataService.registerKeyType("SignatureData", "verdict", types.getEnumType("signature-verdict"));
        dataService.registerKeyType("DocumentWorkflowSignature", "signatureState", types.getEnumType("signature-state"));
        dataService.registerKeyType("TestRunWorkflowSignature", "signatureState", types.getEnumType("signature-state"));
        log.info("registered enumeration factories RepoBasedEnumeration for signature-verdict, signature-state (options as SignatureVerdictOpt, SignatureStateOpt)");
    }

    /** The structures of variants and builds: feature selections (selections as FeatureSelectionItem), variation types, a build's linked work items. */
    private static void registerVariantStructures(DataService dataService) {
        StructureRegistry.registerFactory("FeatureSelection", new FeatureSelectionFactory());
        StructureRegistry.registerFactory("FeatureSelectionItem", new FeatureSelectionItemFactory());
        StructureRegistry.registerField("FeatureSelection", "selections", "FeatureSelectionItem");
        StructureRegistry.registerListField("FeatureSelection", "selections");
        log.info("registered structure factories FeatureSelectionFactory, FeatureSelectionItemFactory");
        dataService.registerEnumFactory(VariationTypeEnum.ENUM_ID, new VariationTypeEnumFactory());
        log.info("registered enumeration factory VariationTypeEnumFactory for " + VariationTypeEnum.ENUM_ID);
        // A build's linked work items are registered under the .LIST path, the plain field and as
        // a list field, the same three ways as WorkItem.linkedWorkItems.
        StructureRegistry.registerField("Build", "linkedWorkItems.LIST", "BuildLinkedWorkItem");
        StructureRegistry.registerField("Build", "linkedWorkItems", "BuildLinkedWorkItem");
        StructureRegistry.registerListField("Build", "linkedWorkItems");
        StructureRegistry.registerFactory("BuildLinkedWorkItem", new BuildLinkedWorkItemFactory());
        log.info("registered structure factory BuildLinkedWorkItemFactory for Build.linkedWorkItems.LIST");
    }

    /** The configurations the tracker reads: each of one file (a context's own, else the nearest outer one), the user's project assignments merged. */
    private static void registerConfigurations(RepositoryConfigService configService) {
        configService.registerDataHandler("com.cydevia.linking.config", LINKING_FILE, new LinkingDataHandler(), false);
        log.info("registered data handler LinkingDataHandler for configuration com.cydevia.linking.config (.cydevia/" + LINKING_FILE + ")");
        configService.registerDataHandler("com.cydevia.test.parameters.library", TEST_PARAMETERS_LIBRARY_FILE, new TestParametersLibraryDataHandler(), false);
        log.info("registered data handler TestParametersLibraryDataHandler for configuration com.cydevia.test.parameters.library (.cydevia/"
                + TEST_PARAMETERS_LIBRARY_FILE + ")");
        configService.registerDataHandler("com.cydevia.votingmanager.config", VOTING_FILE, new VotingManagerDataHandler(), false);
        log.info("registered data handler VotingManagerDataHandler for configuration com.cydevia.votingmanager.config (.cydevia/" + VOTING_FILE + ")");
        configService.registerDataHandler("com.cydevia.workrecords.config", WORK_RECORDS_FILE, new WorkRecordsDataHandler(), false);
        log.info("registered data handler WorkRecordsDataHandler for configuration com.cydevia.workrecords.config (.cydevia/" + WORK_RECORDS_FILE + ")");
        configService.registerDataHandler("com.cydevia.projectAssignments", PROJECT_ASSIGNMENTS_FILE, new ProjectAssignmentsConfigDataHandler());
        log.info("registered data handler ProjectAssignmentsConfigDataHandler for configuration com.cydevia.projectAssignments (.cydevia/users/<user>/"
                + PROJECT_ASSIGNMENTS_FILE + ")");
        // One CustomFieldsDataHandler instance is shared by all four configurations, so any state
        // it keeps is shared as well.
        CustomFieldsDataHandler customFields = new CustomFieldsDataHandler();
        // The work item file resolves to tracker/fields/custom-fields.xml.
        configService.registerDataHandler("CustomFieldsConfig.WorkItem", FIELDS_CONFIG_PATH + "/custom-fields.xml", customFields);
        configService.registerDataHandler("CustomFieldsConfig.TestRun", "testing/configuration/testrun-custom-fields.xml", customFields);
        configService.registerDataHandler("CustomFieldsConfig.Plan", "plans/plan-custom-fields.xml", customFields);
        configService.registerDataHandler("CustomFieldsConfig.Module", "documents/fields/custom-fields.xml", customFields);
        log.info("registered data handler CustomFieldsDataHandler for configurations CustomFieldsConfig.WorkItem (.cydevia/" + FIELDS_CONFIG_PATH
                + "/[<type>-]custom-fields.xml), .TestRun, .Plan and .Module");
    }

    /** The structures the fields of work items hold, each made by its factory. */
    private static void registerStructures() {
        // linkedWorkItems and linkedOslcResources also get the plain field and the list marker,
        // besides the .LIST path the helper registers.
        structure("linkedWorkItems.LIST", "LinkedWorkItem", new LinkedWorkItemFactory());
        StructureRegistry.registerField("WorkItem", "linkedWorkItems", "LinkedWorkItem");
        StructureRegistry.registerListField("WorkItem", "linkedWorkItems");
        structure("linkedRevisions.LIST", "LinkedRevision", new LinkedRevisionStructFactory());
        structure("linkedOslcResources.LIST", "LinkedOslcResource", new LinkedOslcResourceFactory());
        StructureRegistry.registerField("WorkItem", "linkedOslcResources", "LinkedOslcResource");
        StructureRegistry.registerListField("WorkItem", "linkedOslcResources");
        structure("externallyLinkedWorkItems.LIST", "ExternallyLinkedWorkItem", new ExternallyLinkedWorkItemFactory());
        StructureRegistry.registerListField("WorkItem", "externallyLinkedWorkItems");
        structure("hyperlinks.LIST", "Hyperlink", new HyperlinkFactoryStructFactory());
        structure("approvals.LIST", "Approval", new ApprovalStructFactory());
        structure("planningConstraints.LIST", "PlanningConstraint", new PlanningConstraintStructFactory());
    }

    /**
     * Types the WorkItem key as structTypeId and registers the factory for that type. For example,
     * ("hyperlinks.LIST", "Hyperlink", factory) makes WorkItem.hyperlinks.LIST hold Hyperlink
     * structures built by that factory. factory must not be null, since its class name is logged.
     */
    private static void structure(String key, String structTypeId, DefaultStructureFactory factory) {
        StructureRegistry.registerField("WorkItem", key, structTypeId);
        StructureRegistry.registerFactory(structTypeId, factory);
        log.info("registered structure factory " + factory.getClass().getSimpleName() + " for WorkItem." + key);
    }

    /** The fields of work items, as the host's prototype definition gives them. */
    private static void registerFields(DataService dataService) {
        TypeFactory types = TypeFactory.getInstance();
        IType string = types.getPrimitiveType(String.class);
        IType text = types.getPrimitiveType(Text.class);
        for (String key : new String[] { "id", "title", "outlineNumber" }) {
            dataService.registerKeyType("WorkItem", key, string);
        }
        dataService.registerKeyType("WorkItem", "description", text);
        // The enum type id equals the field name: WorkItem.priority uses enumeration "priority".
        // The factories in registerEnumerations are registered under these same ids.
        for (String key : new String[] { "type", "status", "priority", "severity", "resolution" }) {
            dataService.registerKeyType("WorkItem", key, types.getEnumType(key));
        }
        dataService.registerKeyType("WorkItem", "linkedWorkItems", types.getListType("linkedWorkItems", types.getStructType("LinkedWorkItem")));
        dataService.registerKeyType("WorkItem", "externallyLinkedWorkItems", types.getListType("externallyLinkedWorkItems",
                types.getStructType("ExternallyLinkedWorkItem")));
        dataService.registerKeyType("WorkItem", "author", types.getReferenceType("User"));
        dataService.registerKeyType("WorkItem", "timePoint", types.getReferenceType("TimePoint"));
        for (String key : new String[] { "created", "updated", "resolvedOn", "plannedStart", "plannedEnd" }) {
            dataService.registerKeyType("WorkItem", key, types.getPrimitiveType(Date.class));
        }
        dataService.registerKeyType("WorkItem", "dueDate", types.getPrimitiveType(DateOnly.class));
        for (String key : new String[] { "initialEstimate", "remainingEstimate", "timeSpent" }) {
            dataService.registerKeyType("WorkItem", key, types.getPrimitiveType(DurationTime.class));
        }
        // lists of objects: comments, attachments and work records (their back references), categories, the plans it is planned in
        String[][] references = { { "comments", "Comment" }, { "attachments", "Attachment" }, { "workRecords", "WorkRecord" },
                { "categories", "Category" }, { "plannedIn", "Plan" } };
        // Each row is {field, referenced prototype}. The field name doubles as the list type's
        // name, e.g. plannedIn becomes a list "plannedIn" of Plan references.
        for (String[] reference : references) {
            dataService.registerKeyType("WorkItem", reference[0], types.getListType(reference[0], types.getReferenceType(reference[1])));
        }
        dataService.registerKeyType("WorkItem", "approvals", types.getListType("approvals", types.getStructType("Approval")));
        dataService.registerKeyType("WorkItem", "hyperlinks", types.getListType("hyperlinks", types.getStructType("Hyperlink")));
        // the fields of the comments, attachments and work records the work item's form shows (their tags and types: enumerations comment-tag, work-record-type)
        dataService.registerKeyType("Comment", "title", string);
        registerCommentFields(dataService, "Comment");
        registerAttachmentFields(dataService, "Attachment");
        dataService.registerKeyType("WorkRecord", "user", types.getReferenceType("User"));
        dataService.registerKeyType("WorkRecord", "date", types.getPrimitiveType(DateOnly.class));
        dataService.registerKeyType("WorkRecord", "timeSpent", types.getPrimitiveType(DurationTime.class));
        dataService.registerKeyType("WorkRecord", "comment", string);
        dataService.registerKeyType("WorkRecord", "type", types.getEnumType("work-record-type"));
        // Roles and statuses are typed both under the WorkItem path and on the struct type itself,
        // and both keys name the same enumeration.
        dataService.registerKeyType("WorkItem", "linkedWorkItems.LIST.role", types.getEnumType("workitem-link-role"));
        dataService.registerKeyType("LinkedWorkItem", "role", types.getEnumType("workitem-link-role"));
        dataService.registerKeyType("WorkItem", "externallyLinkedWorkItems.LIST.role", types.getEnumType("workitem-link-role"));
        dataService.registerKeyType("ExternallyLinkedWorkItem", "role", types.getEnumType("workitem-link-role"));
        dataService.registerKeyType("WorkItem", "linkedOslcResources.LIST.role", types.getEnumType("oslc-link-role"));
        dataService.registerKeyType("LinkedOslcResource", "role", types.getEnumType("oslc-link-role"));
        dataService.registerKeyType("WorkItem", "hyperlinks.LIST.role", types.getEnumType("hyperlink-role"));
        dataService.registerKeyType("WorkItem", "approvals.LIST.status", types.getEnumType("approval-status"));
        dataService.registerKeyType("Approval", "status", types.getEnumType("approval-status"));
        // Record results use the same enumeration id as TestStepResult.result in
        // registerTestingObjects.
        dataService.registerKeyType("TestRecord", "result", types.getEnumType(ITestRecord.TEST_RESULT_ENUM_ID));
        dataService.registerKeyType("TestRun", "records.LIST.result", types.getEnumType(ITestRecord.TEST_RESULT_ENUM_ID));
        dataService.registerKeyType("TestRun", "status", types.getEnumType(ITestRun.ENUM_ID_STATUS));
        dataService.registerKeyType("TestRun", "selectTestCasesBy", types.getEnumType("testrun-selectTestCasesBy"));
        dataService.registerKeyType("TestRun", "groupId", string);
        log.info("registered fields of WorkItem (with author, dates, estimates, time point, comments, attachments, work records, categories, plans,"
                + " approvals, hyperlinks), Comment, Attachment, WorkRecord, TestRun and TestRecord");
    }

    /** The fields of comments (of work items and test runs) that the forms and activities show; their tags are options of comment-tag. */
    private static void registerCommentFields(DataService dataService, String prototype) {
        TypeFactory types = TypeFactory.getInstance();
        dataService.registerKeyType(prototype, "text", types.getPrimitiveType(Text.class));
        dataService.registerKeyType(prototype, "author", types.getReferenceType("User"));
        dataService.registerKeyType(prototype, "created", types.getPrimitiveType(Date.class));
        dataService.registerKeyType(prototype, "tags", types.getListType("tags", types.getEnumType("comment-tag")));
    }

    /** The fields of attachments (of work items and test runs) that the forms list. */
    private static void registerAttachmentFields(DataService dataService, String prototype) {
        TypeFactory types = TypeFactory.getInstance();
        for (String key : new String[] { "id", "fileName", "title" }) {
            dataService.registerKeyType(prototype, key, types.getPrimitiveType(String.class));
        }
        dataService.registerKeyType(prototype, "author", types.getReferenceType("User"));
        dataService.registerKeyType(prototype, "updated", types.getPrimitiveType(Date.class));
        dataService.registerKeyType(prototype, "length", types.getPrimitiveType(Long.class));
        dataService.registerKeyType(prototype, "url", types.getPrimitiveType(URL.class));
    }

    /** The enumerations of work item fields: files <context>/.cydevia/tracker/fields/<id>-enum.xml. */
    private static void registerEnumerations(DataService dataService, final IRepositoryConfigService configService) {
        // Link roles and priority have their own factories, reading from the same tracker/fields
        // folder as the generic ones.
        dataService.registerEnumFactory("workitem-link-role", new WiLinkRoleEnumerationFactory(configService, FIELDS_CONFIG_PATH));
        log.info("registered enumeration factory WiLinkRoleEnumerationFactory for workitem-link-role");
        dataService.registerEnumFactory("priority", new PriorityEnumerationFactory(configService, FIELDS_CONFIG_PATH));
        log.info("registered enumeration factory PriorityEnumerationFactory for priority");
        dataService.registerEnumFactory("type", typed(configService, TypeOpt::new));
        dataService.registerEnumFactory("status", typed(configService, StatusOpt::new));
        dataService.registerEnumFactory("severity", typed(configService, SeverityOpt::new));
        dataService.registerEnumFactory("resolution", typed(configService, ResolutionOpt::new));
        log.info("registered enumeration factories of type, status, severity, resolution (options as TypeOpt, StatusOpt, SeverityOpt, ResolutionOpt)");
        dataService.registerEnumFactory("comment-tag", typed(configService, CommentTagOpt::new));
        dataService.registerEnumFactory("work-record-type", typed(configService, WorkRecordTypeOpt::new));
        log.info("registered enumeration factories RepoBasedEnumeration for comment-tag, work-record-type (options as CommentTagOpt, WorkRecordTypeOpt)");
        // The identity wrapper leaves options as read. As the log line states, this factory serves
        // the enumerations that have no factory of their own.
        dataService.registerEnumFactory("*", typed(configService, option -> option));
        log.info("registered enumeration factory RepoBasedEnumeration for the other enumerations");
    }

    /** Enumerations read from the configuration files, their options wrapped as the field's option type. */
    private static IEnumFactory typed(final IRepositoryConfigService configService, final Function<IEnumOption, IEnumOption> wrapper) {
        // Each request builds a new RepoBasedEnumeration for its enumId and contextId. The wrapper
        // turns every option into the field's option type, e.g. StatusOpt::new yields new
        // StatusOpt(option).
        return (enumId, contextId) -> new RepoBasedEnumeration(configService, FIELDS_CONFIG_PATH, enumId, contextId) {
            @Override
            protected IEnumOption createTypedWrapper(IEnumOption option) {
                return wrapper.apply(option);
            }
        };
    }

    /** The platform's services as the host's platform module gives them to Guice: looked up where the start registered them. */
    private static final class PlatformServicesModule extends AbstractModule {
        @Override
        protected void configure() {
            bind(IRepositoryConfigService.class).toProvider(new HiveMindProvider<>(IRepositoryConfigService.class));
            bind(IJobService.class).toProvider(new HiveMindProvider<>(IJobService.class));
            bind(ITransactionService.class).toProvider(new HiveMindProvider<>(ITransactionService.class));
            bind(IDataService.class).toProvider(new HiveMindProvider<>(IDataService.class));
            bind(IProjectService.class).toProvider(new HiveMindProvider<>(IProjectService.class));
        }
    }
}
