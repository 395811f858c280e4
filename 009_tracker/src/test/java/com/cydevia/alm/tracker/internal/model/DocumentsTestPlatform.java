package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.TestManagementService;
import com.cydevia.alm.tracker.internal.TestsConfigurationDataHandler;
import com.cydevia.alm.tracker.internal.testing.XUnitFileSimpleJobFactory;
import com.cydevia.alm.tracker.internal.workflow.ContributionHolder;
import com.cydevia.alm.tracker.internal.workflow.ContributionsManager;
import com.cydevia.alm.tracker.internal.workflow.WorkflowConfigDataHandler;
import com.cydevia.alm.tracker.internal.workflow.WorkflowManager;
import com.cydevia.alm.tracker.spi.workflow.conditions.ApprovalStatusCondition;
import com.cydevia.alm.tracker.spi.workflow.conditions.AtLeastOneApprovedAndNooneDisapprovedCondition;
import com.cydevia.alm.tracker.spi.workflow.conditions.ContainsNoMatchingWorkItemsCondition;
import com.cydevia.alm.tracker.spi.workflow.conditions.FieldNonEmptyCondition;
import com.cydevia.alm.tracker.spi.workflow.conditions.LinkedWorkItemCondition;
import com.cydevia.alm.tracker.spi.workflow.conditions.LinkedWorkItemsStatusCondition;
import com.cydevia.alm.tracker.spi.workflow.conditions.RoleCondition;
import com.cydevia.alm.tracker.spi.workflow.functions.AddDefaultApprovals;
import com.cydevia.alm.tracker.spi.workflow.functions.AddDefaultSignersFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.ChangeFieldFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.ClearFieldFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.CreateLinkedWorkItemFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.ExecuteTest;
import com.cydevia.alm.tracker.spi.workflow.functions.ExecuteTestInTestRun;
import com.cydevia.alm.tracker.spi.workflow.functions.InvokeActionFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.LinkedWorkitemsFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.MarkWorkflowSignaturesAsObsoleteFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.ResetApprovalsStatus;
import com.cydevia.alm.tracker.spi.workflow.functions.ResetSignaturesVerdictFunction;
import com.cydevia.alm.tracker.spi.workflow.functions.SetDateFunction;
import com.cydevia.alm.tracker.spi.workflow.signatures.AllPolicy;
import com.cydevia.alm.tracker.spi.workflow.signatures.AtLeastOnePolicy;
import com.cydevia.alm.tracker.spi.workflow.validators.FieldNotCleanValidator;
import com.cydevia.alm.tracker.workflow.IWorkflowManager;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.guice.internal.hivemind.HiveMindProvider;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.internal.JobService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Joins the workflow of part 009 on top of {@link TrackerTestPlatform} the way the start's Part009Documents does:
 * the workflow configurations of work items, documents and test runs, the contributions under their simple names
 * and a workflow manager with the transaction service, set on the tracker service. Once per test run.
 */
public final class DocumentsTestPlatform {

    /** As the start: the work items' workflow below a context's .cydevia folder. */
    public static final String WORKFLOW_FOLDER_WORK_ITEM = "tracker/workflow/workflow.xml";

    private static DocumentsTestPlatform instance;

    private final TrackerTestPlatform tracker;
    private final WorkflowManager workflowManager;

    private DocumentsTestPlatform() throws Exception {
        tracker = TrackerTestPlatform.get();
        IPlatform platform = PlatformContext.getPlatform();
        // as Part006 and Part009: the job service, and Guice's test management service (TrackerModule's binding),
        // which the contribution ExecuteTestInTestRun takes from the global injector
        try {
            platform.lookupService(IJobService.class);
        } catch (IllegalStateException notRegistered) {
            platform.registerService(IJobService.class, new JobService());
        }
        // as Part009Documents: the xUnit import job
        platform.lookupService(IJobService.class).getJobUnitRepository().registerFactory(new XUnitFileSimpleJobFactory());
        // as Part009Documents: the tests configuration, in the configuration service the test management service reads,
        // and the test runs' workflow, which a test run reads as it sets its status
        RepositoryConfigService trackerConfigService = (RepositoryConfigService) platform.lookupService(IRepositoryConfigService.class);
        trackerConfigService.registerDataHandler(TestManagementService.TESTS_CONFIG,
                "testing/" + TestManagementService.TESTING_CONFIGURATION_FOLDER + "/configuration.xml", new TestsConfigurationDataHandler());
        registerWorkflowConfig(trackerConfigService, "TestRun", "testing/configuration/workflow/workflow.xml");
        GuicePlatform.installModules(binder -> {
            binder.bind(IRepositoryConfigService.class).toProvider(new HiveMindProvider<>(IRepositoryConfigService.class));
            binder.bind(IJobService.class).toProvider(new HiveMindProvider<>(IJobService.class));
            binder.bind(ITrackerService.class).toProvider(new HiveMindProvider<>(ITrackerService.class));
            binder.bind(ITestManagementService.class).to(TestManagementService.class).asEagerSingleton();
        });
        // The workflow configurations go to a configuration service of their own (same repository and contexts),
        // and the workflow manager reading them is set on the tracker only while a test class uses it: with them,
        // a work item whose type is set before its first save fails (its context id is still null), which the other
        // tests of the tracker do.
        RepositoryConfigService configService = new RepositoryConfigService(tracker.repositoryService,
                platform.lookupService(IContextService.class));
        registerWorkflowConfig(configService, "WorkItem", WORKFLOW_FOLDER_WORK_ITEM);
        registerWorkflowConfig(configService, "Module", "documents/workflow/workflow.xml");
        registerWorkflowConfig(configService, "TestRun", "testing/configuration/workflow/workflow.xml");
        workflowManager = new WorkflowManager(tracker.trackerService, configService, createContributionsManager());
        workflowManager.setTxService(tracker.txService);
    }

    public static synchronized DocumentsTestPlatform get() throws Exception {
        if (instance == null) {
            instance = new DocumentsTestPlatform();
        }
        return instance;
    }

    /** Sets the workflow manager of the start on the tracker service (and as IWorkflowManager); returns the one before. */
    public IWorkflowManager useWorkflow() {
        IWorkflowManager before = tracker.trackerService.getWorkflowManager();
        setWorkflowManager(workflowManager);
        return before;
    }

    public void setWorkflowManager(IWorkflowManager manager) {
        tracker.trackerService.setWorkflowManager(manager);
        PlatformContext.getPlatform().registerService(IWorkflowManager.class, manager);
    }

    public com.cydevia.alm.tracker.internal.TrackerService trackerService() {
        return tracker.trackerService;
    }

    public WorkflowManager workflowManager() {
        return workflowManager;
    }

    public IProject createProject(String id) {
        return tracker.createProject(id);
    }

    public void writeRepoFile(String path, String content) {
        tracker.writeRepoFile(path, content);
    }

    public void inTx(Runnable action) {
        tracker.inTx(action);
    }

    public <T> T as(String userId, Callable<T> action) {
        return tracker.as(userId, action);
    }

    /** The enumeration file of a field in the project (options id:name, the first the default). */
    public void writeEnum(String projectId, String enumId, String... options) {
        StringBuilder xml = new StringBuilder("<enumeration>");
        for (int i = 0; i < options.length; i++) {
            String[] option = options[i].split(":");
            xml.append("<option id=\"").append(option[0]).append("\" name=\"").append(option[1]).append('"')
                    .append(i == 0 ? " default=\"true\"" : "").append("/>");
        }
        writeRepoFile("/" + projectId + "/.cydevia/" + TrackerTestPlatform.FIELDS_CONFIG_PATH + "/" + enumId + "-enum.xml",
                xml.append("</enumeration>").toString());
    }

    private static void registerWorkflowConfig(RepositoryConfigService configService, String prototype, String file) {
        configService.registerDataHandler(WorkflowManager.getConfigId(prototype), file, new WorkflowConfigDataHandler());
    }

    private static ContributionsManager createContributionsManager() {
        ContributionsManager manager = new ContributionsManager();
        manager.setConditionsList(holders(ApprovalStatusCondition.class, AtLeastOneApprovedAndNooneDisapprovedCondition.class,
                ContainsNoMatchingWorkItemsCondition.class, FieldNonEmptyCondition.class, LinkedWorkItemCondition.class,
                LinkedWorkItemsStatusCondition.class, RoleCondition.class));
        manager.setFunctionsList(holders(AddDefaultApprovals.class, AddDefaultSignersFunction.class, ChangeFieldFunction.class,
                ClearFieldFunction.class, CreateLinkedWorkItemFunction.class, ExecuteTest.class, ExecuteTestInTestRun.class,
                InvokeActionFunction.class, LinkedWorkitemsFunction.class, MarkWorkflowSignaturesAsObsoleteFunction.class,
                ResetApprovalsStatus.class, ResetSignaturesVerdictFunction.class, SetDateFunction.class));
        manager.setValidatorsList(holders(FieldNotCleanValidator.class));
        manager.setSignaturePoliciesList(holders(AllPolicy.class, AtLeastOnePolicy.class));
        return manager;
    }

    private static List<ContributionHolder> holders(Class<?>... classes) {
        List<ContributionHolder> result = new ArrayList<>();
        for (Class<?> clazz : classes) {
            ContributionHolder holder = new ContributionHolder();
            holder.setPrototype("*");
            holder.setName(clazz.getSimpleName());
            holder.setClazz(clazz);
            result.add(holder);
        }
        return result;
    }
}
