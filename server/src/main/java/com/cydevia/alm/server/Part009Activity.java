package com.cydevia.alm.server;

import com.cydevia.alm.tracker.ApprovalsIndexFunction;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.tracker.internal.guice.ActivityModule;
import com.cydevia.alm.tracker.internal.model.ApprovalStatusOpt;
import com.cydevia.alm.tracker.internal.persistence.AggregatedApprovalStatusIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.DueDateSortingFunction;
import com.cydevia.alm.tracker.internal.persistence.ExternalWorkItemsIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.LinkedPagesIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.LinkedRevisionsIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.LinkedWorkitemsIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.LocationIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.ModuleGrandparentIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.ModuleIdIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.ModuleOutlineNumberingIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.ModuleUniqueIdIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.ParentWorkItemIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.PlanItemsIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.ProjectSpanIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.RevisionMessageWIIdsIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.TestRunTestCasesIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.WorkItemHeadingNumberSortingFunction;
import com.cydevia.alm.tracker.internal.persistence.WorkItemOutlineNumberIndexFunction;
import com.cydevia.alm.tracker.internal.persistence.WorkItemOutlineNumberSortingFunction;
import com.cydevia.alm.tracker.internal.queries.CurrentDateQueryExpander;
import com.cydevia.alm.tracker.internal.queries.LinkedWorkItemsQueryExpander;
import com.cydevia.alm.tracker.internal.queries.OutlineNumberQueryExpander;
import com.cydevia.alm.tracker.internal.queries.PlanQueryExpander;
import com.cydevia.alm.tracker.internal.queries.PlannedInQueryExpander;
import com.cydevia.alm.tracker.internal.queries.QueriesConfigDataHandler;
import com.cydevia.alm.tracker.internal.queries.SqlQueryExpander;
import com.cydevia.alm.tracker.internal.queries.TestRecordsQueryExpander;
import com.cydevia.alm.tracker.internal.queries.WatchedByQueryExpander;
import com.cydevia.alm.tracker.spi.index.PrioritySortingFunction;
import com.cydevia.alm.tracker.spi.index.WorkItemIdSortingFunction;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IJobUnitRepository;
import com.cydevia.platform.jobs.internal.guice.JobContribution;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.DataService;
import com.cydevia.platform.persistence.spi.QueryExpanders;
import com.cydevia.platform.persistence.spi.RepoBasedEnumeration;
import com.cydevia.platform.persistence.spi.StructureRegistry;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;

import java.io.File;
import java.util.Set;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;

/**
 * Joins the activity stream and the queries of part 009_tracker to the host stand-in: installs ActivityModule,
 * registers the activity stream service it builds and the job units it contributes under their job names
 * ("activityCleanerJob"); registers the tracker's query expanders and the data handlers of saved queries
 * (.cydevia/tracker/queries.xml of the repository or a project, .cydevia/users/&lt;user&gt;/tracker/user-queries.xml)
 * and the indexing functions of the fields the tracker's queries name (see registerIndexFields) and the sorting functions
 * of the fields its sorts name (see registerSortingFunctions).
 * Setting: index.activities, the folder of the activity index (default &lt;alm.data&gt;/index/activities).
 */
final class Part009Activity {

    private static final Logger log = Logger.getLogger(Part009Activity.class);

    private Part009Activity() {
    }

    /** The saved queries' file below a .cydevia folder (of the repository or a project). */
    static final String QUERIES_FILE = "tracker/queries.xml";

    /**
     * A user's saved queries' file below .cydevia/users/&lt;user&gt;; a name of its own, as reading a user's
     * configuration also reads the global file of that name.
     */
    static final String USER_QUERIES_FILE = "tracker/user-queries.xml";

    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        // Queries, index fields and sorting functions are registered before the Guice check, so
        // they stay in place even when the activity stream is skipped below.
        registerQueries(platform);
        registerIndexFields((DataService) platform.lookupService(IDataService.class), platform.lookupService(IRepositoryConfigService.class),
                platform.lookupService(IRepositoryService.class));
        // This runs after registerIndexFields, so the index of outline numbers already exists when
        // its sorting functions name it.
        registerSortingFunctions((DataService) platform.lookupService(IDataService.class));

        // Set before ActivityModule is installed below, so what it builds sees the folder. A value
        // given on the command line is kept. With alm.data=/srv/alm the folder is
        // /srv/alm/index/activities; without alm.data it is data/index/activities, relative to the
        // working directory.
        if (System.getProperty("index.activities") == null) {
            System.setProperty("index.activities", new File(System.getProperty("alm.data", "data"), "index/activities").getPath());
        }
        // Guice 4.2 generates classes for constructor injection, which Java 17 allows only where
        // java.base opens java.lang to it (--add-opens java.base/java.lang=ALL-UNNAMED).
        if (!Object.class.getModule().isOpen("java.lang", GuicePlatform.class.getModule())) {
            // The server keeps running without the activity stream service and its job units
            // instead of failing at start.
            log.warn("Guice module ActivityModule not installed: start the JVM with --add-opens java.base/java.lang=ALL-UNNAMED");
            return;
        }
        Injector injector = GuicePlatform.installModules(new ActivityModule());
        log.info("registered Guice module ActivityModule");

        platform.registerService(IActivityStreamService.class, injector.getInstance(IActivityStreamService.class));
        log.info("registered service IActivityStreamService (index in " + System.getProperty("index.activities") + ")");

        IJobUnitRepository jobUnits = platform.lookupService(IJobService.class).getJobUnitRepository();
        // The anonymous TypeLiteral keeps the generic type Set<JobContribution> at runtime; a key
        // of the raw Set would not match the set bound in the module. If the set is empty, no job
        // unit is registered.
        for (JobContribution contribution : injector.getInstance(Key.get(new TypeLiteral<Set<JobContribution>>() {
        }))) {
            // The factory comes from the injector, so its own dependencies are injected rather
            // than built here.
            IJobUnitFactory factory = injector.getInstance(contribution.getFactoryClass());
            jobUnits.registerFactory(factory);
            log.info("registered job unit " + contribution.getName());
        }
    }

    private static void registerQueries(IPlatform platform) {
        // The cast throws ClassCastException if another implementation of IRepositoryConfigService
        // is registered.
        RepositoryConfigService configService = (RepositoryConfigService) platform.lookupService(IRepositoryConfigService.class);
        // Repository and project queries and user queries get separate handler ids and separate
        // handler instances, each bound to its own file name.
        configService.registerDataHandler("com.cydevia.alm.tracker.queries", QUERIES_FILE, new QueriesConfigDataHandler());
        configService.registerDataHandler("com.cydevia.alm.tracker.user_queries", USER_QUERIES_FILE, new QueriesConfigDataHandler());
        log.info("registered data handler QueriesConfigDataHandler (saved queries, " + QUERIES_FILE + " and " + USER_QUERIES_FILE + ")");

        // Looked up once and shared by every expander that needs it. Each expander gets its
        // service before it is registered.
        ITrackerService trackerService = platform.lookupService(ITrackerService.class);
        IDataService dataService = platform.lookupService(IDataService.class);
        QueryExpanders.register(new CurrentDateQueryExpander());
        LinkedWorkItemsQueryExpander linked = new LinkedWorkItemsQueryExpander();
        linked.setTrackerService(trackerService);
        QueryExpanders.register(linked);
        WatchedByQueryExpander watchedBy = new WatchedByQueryExpander();
        watchedBy.setTrackerService(trackerService);
        QueryExpanders.register(watchedBy);
        SqlQueryExpander sql = new SqlQueryExpander();
        sql.setTrackerService(trackerService);
        QueryExpanders.register(sql);
        PlannedInQueryExpander plannedIn = new PlannedInQueryExpander();
        plannedIn.setDataService(dataService);
        QueryExpanders.register(plannedIn);
        OutlineNumberQueryExpander outlineNumber = new OutlineNumberQueryExpander();
        outlineNumber.setDataService(dataService);
        QueryExpanders.register(outlineNumber);
        QueryExpanders.register(new TestRecordsQueryExpander());
        QueryExpanders.register(new PlanQueryExpander());
        log.info("registered query expanders CurrentDate, LinkedWorkItems, WatchedBy, Sql, PlannedIn, OutlineNumber, TestRecords, Plan");
    }

    /**
     * The tracker's indexing functions under the index fields its queries name (a field's terms are what the function
     * computes from the feature): linked work items as "&lt;id&gt;", "&lt;project&gt;/&lt;id&gt;", "&lt;role&gt;=&lt;id&gt;",
     * parents ("parentWorkItem:&lt;project&gt;/&lt;id&gt;"), approvals ("approvals:fullxxx&lt;status&gt;xxx&lt;user&gt;") and
     * their overall state ("approvalState:waiting"), linked revisions, a plan's items ("items:&lt;project&gt;/&lt;id&gt;") and
     * the projects it spans, the test cases of a test run's records ("records.testCase.id"), the work item ids of a
     * revision's message ("message.wiIds"), a work item's document ("document.id") and location with its folders
     * ("location.tree"), a document's or page's folder ("moduleLocation.grandparent", "location.grandparent"), the documents
     * a document is derived or branched from ("derivedFrom.id", "branchedFrom.id"), linked pages and the external work
     * items of a document ("externalWorkItems:&lt;uri&gt;"); the index of the outline numbers of documents' work items that
     * "outlineNumber:&lt;number&gt;" queries of work items search. Also the fields these are read from that no other part registers:
     * a work item's approvals and linked revisions, a plan's project span and the options of approval statuses.
     */
    private static void registerIndexFields(DataService dataService, final IRepositoryConfigService configService,
            IRepositoryService repositoryService) {
        // the work item fields the indexed approvals and linked revisions are read from: lists of their structures
        StructureRegistry.registerField("WorkItem", "approvals", "Approval");
        // Each field is registered with its structure type first and then marked a list.
        StructureRegistry.registerListField("WorkItem", "approvals");
        StructureRegistry.registerField("WorkItem", "linkedRevisions", "LinkedRevision");
        StructureRegistry.registerListField("WorkItem", "linkedRevisions");
        log.info("registered lists of structures WorkItem.approvals, WorkItem.linkedRevisions");
        // the projects a plan spans, a list of projects (read as empty when unset)
        TypeFactory types = TypeFactory.getInstance();
        // The list type is named after the field and holds references to Project.
        dataService.registerKeyType("Plan", "projectSpan", types.getListType("projectSpan", types.getReferenceType("Project")));
        log.info("registered field projectSpan of Plan (list of Project)");
        // configService is final so the lambda can capture it. Each call builds a new enumeration
        // over Part009.FIELDS_CONFIG_PATH for the given enumeration id and context.
        dataService.registerEnumFactory("approval-status", (enumId, contextId) -> new RepoBasedEnumeration(configService,
                Part009.FIELDS_CONFIG_PATH, enumId, contextId) {
            @Override
            protected IEnumOption createTypedWrapper(IEnumOption option) {
                // Every option of approval-status is handed out wrapped as ApprovalStatusOpt.
                return new ApprovalStatusOpt(option);
            }
        });
        log.info("registered enumeration factory of approval-status (options as ApprovalStatusOpt)");

        // The last argument names the field the function reads. Several indexed fields can read
        // the same one: linkedWorkItems and parentWorkItem both read linkedWorkItems, and
        // approvals and approvalState both read approvals.
        dataService.registerIndexingFunction("linkedWorkItems", new LinkedWorkitemsIndexFunction(dataService), "linkedWorkItems");
        ParentWorkItemIndexFunction parents = new ParentWorkItemIndexFunction();
        // The data service serves both as the object resolver and as the data service.
        parents.setObjectResolver(dataService);
        parents.setDataService(dataService);
        dataService.registerIndexingFunction("parentWorkItem", parents, "linkedWorkItems");
        dataService.registerIndexingFunction("approvals", new ApprovalsIndexFunction(dataService), "approvals");
        dataService.registerIndexingFunction("approvalState", new AggregatedApprovalStatusIndexFunction(), "approvals");
        LinkedRevisionsIndexFunction revisions = new LinkedRevisionsIndexFunction();
        revisions.setObjectResolver(dataService);
        dataService.registerIndexingFunction("linkedRevisions", revisions, "linkedRevisions");
        log.info("registered indexed fields of WorkItem linkedWorkItems, parentWorkItem, approvals, approvalState, linkedRevisions");
        // A plan's items are computed from its records field, not from a field named items.
        dataService.registerIndexingFunction("items", new PlanItemsIndexFunction(dataService), "records");
        dataService.registerIndexingFunction("projectSpan", new ProjectSpanIndexFunction(dataService), "projectSpan");
        log.info("registered indexed fields of Plan items, projectSpan");
        // Reads the same records field name as a plan's items, but for test runs.
        dataService.registerIndexingFunction("records.testCase.id", new TestRunTestCasesIndexFunction(dataService), "records");
        log.info("registered indexed field of TestRun records.testCase.id");
        RevisionMessageWIIdsIndexFunction messageIds = new RevisionMessageWIIdsIndexFunction();
        messageIds.setRepositoryService(repositoryService);
        dataService.registerIndexingFunction("message.wiIds", messageIds, "message");
        log.info("registered indexed field of Revision message.wiIds");
        dataService.registerIndexingFunction("document.id", new ModuleIdIndexFunction(dataService), "module");
        dataService.registerIndexingFunction("location.tree", new LocationIndexFunction(), "location");
        // Separate instances for documents (moduleLocation.grandparent) and pages
        // (location.grandparent), both computed from location.
        dataService.registerIndexingFunction("moduleLocation.grandparent", new ModuleGrandparentIndexFunction(), "location");
        dataService.registerIndexingFunction("location.grandparent", new ModuleGrandparentIndexFunction(), "location");
        // One instance serves derivedFrom.id and branchedFrom.id, each reading its own field.
        ModuleUniqueIdIndexFunction documentIds = new ModuleUniqueIdIndexFunction();
        documentIds.setResolver(dataService);
        dataService.registerIndexingFunction("derivedFrom.id", documentIds, "derivedFrom");
        dataService.registerIndexingFunction("branchedFrom.id", documentIds, "branchedFrom");
        log.info("registered indexed fields document.id, location.tree (of work items), moduleLocation.grandparent, derivedFrom.id,"
                + " branchedFrom.id (of documents), location.grandparent (of pages)");
        // The index is registered before its outlineNumber field. It is built over the data
        // service's object index.
        dataService.registerIndex(ModuleOutlineNumberingIndexFunction.INDEX_NAME, "Module",
                new ModuleOutlineNumberingIndexFunction(dataService.getObjectIndex(), dataService));
        dataService.registerIndexingFunction("outlineNumber", new WorkItemOutlineNumberIndexFunction(), "outlineNumber");
        log.info("registered index " + ModuleOutlineNumberingIndexFunction.INDEX_NAME + " (outline numbers of the work items of documents)"
                + " with its indexed field outlineNumber");
        dataService.registerIndexingFunction("linkedPages", new LinkedPagesIndexFunction(dataService), "linkedPages");
        // The external work items of a document are computed from its rootNode.
        dataService.registerIndexingFunction("externalWorkItems", new ExternalWorkItemsIndexFunction(), "rootNode");
        log.info("registered indexed fields linkedPages (of pages), externalWorkItems (of documents)");
    }

    /**
     * The tracker's sorting functions under the fields its sorts name: a work item's priority by the option's value in the
     * priority enumeration, its id by the number after the prefix ("WI-2" before "WI-10"), a plan's or work item's due date
     * (no due date last); and the heading and work item numbers of an outline number ("1.2-3" is heading 1.2, work item 3)
     * by which the index of outline numbers sorts the work items of a sort by "outlineNumber" (OutlineNumberQueryExpander).
     */
    private static void registerSortingFunctions(DataService dataService) {
        dataService.registerSortingFunction("WorkItem", "priority", new PrioritySortingFunction(dataService), "priority");
        dataService.registerSortingFunction("WorkItem", "id", new WorkItemIdSortingFunction(), "id");
        DueDateSortingFunction dueDate = new DueDateSortingFunction();
        // The string convertor is set before registration, because this one instance serves both
        // WorkItem and Plan.
        dueDate.setStringConvertor(dataService.getStringConvertor());
        dataService.registerSortingFunction("WorkItem", "dueDate", dueDate, "dueDate");
        dataService.registerSortingFunction("Plan", "dueDate", dueDate, "dueDate");
        log.info("registered sorting functions of WorkItem priority, id, dueDate and of Plan dueDate");
        // Both sorting functions of the outline number index read the same outlineNumber field.
        // They differ only in which number of it they sort by.
        dataService.registerSortingFunction(ModuleOutlineNumberingIndexFunction.INDEX_NAME, "headingNumber",
                new WorkItemHeadingNumberSortingFunction(), "outlineNumber");
        dataService.registerSortingFunction(ModuleOutlineNumberingIndexFunction.INDEX_NAME, "wiNumber",
                new WorkItemOutlineNumberSortingFunction(), "outlineNumber");
        log.info("registered sorting functions of " + ModuleOutlineNumberingIndexFunction.INDEX_NAME + " headingNumber, wiNumber");
    }
}
