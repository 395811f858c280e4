package com.cydevia.alm.server;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.alm.tracker.internal.guice.ActivityModule;
import com.cydevia.alm.tracker.internal.queries.CurrentDateQueryExpander;
import com.cydevia.alm.tracker.internal.queries.LinkedWorkItemsQueryExpander;
import com.cydevia.alm.tracker.internal.queries.OutlineNumberQueryExpander;
import com.cydevia.alm.tracker.internal.queries.PlanQueryExpander;
import com.cydevia.alm.tracker.internal.queries.PlannedInQueryExpander;
import com.cydevia.alm.tracker.internal.queries.QueriesConfigDataHandler;
import com.cydevia.alm.tracker.internal.queries.SqlQueryExpander;
import com.cydevia.alm.tracker.internal.queries.TestRecordsQueryExpander;
import com.cydevia.alm.tracker.internal.queries.WatchedByQueryExpander;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IJobUnitRepository;
import com.cydevia.platform.jobs.internal.guice.JobContribution;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.QueryExpanders;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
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
 * (.cydevia/tracker/queries.xml of the repository or a project, .cydevia/users/&lt;user&gt;/tracker/user-queries.xml).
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
        registerQueries(platform);

        if (System.getProperty("index.activities") == null) {
            System.setProperty("index.activities", new File(System.getProperty("alm.data", "data"), "index/activities").getPath());
        }
        // Guice 4.2 generates classes for constructor injection, which Java 17 allows only where
        // java.base opens java.lang to it (--add-opens java.base/java.lang=ALL-UNNAMED).
        if (!Object.class.getModule().isOpen("java.lang", GuicePlatform.class.getModule())) {
            log.warn("Guice module ActivityModule not installed: start the JVM with --add-opens java.base/java.lang=ALL-UNNAMED");
            return;
        }
        Injector injector = GuicePlatform.installModules(new ActivityModule());
        log.info("registered Guice module ActivityModule");

        platform.registerService(IActivityStreamService.class, injector.getInstance(IActivityStreamService.class));
        log.info("registered service IActivityStreamService (index in " + System.getProperty("index.activities") + ")");

        IJobUnitRepository jobUnits = platform.lookupService(IJobService.class).getJobUnitRepository();
        for (JobContribution contribution : injector.getInstance(Key.get(new TypeLiteral<Set<JobContribution>>() {
        }))) {
            IJobUnitFactory factory = injector.getInstance(contribution.getFactoryClass());
            jobUnits.registerFactory(factory);
            log.info("registered job unit " + contribution.getName());
        }
    }

    private static void registerQueries(IPlatform platform) {
        RepositoryConfigService configService = (RepositoryConfigService) platform.lookupService(IRepositoryConfigService.class);
        configService.registerDataHandler("com.cydevia.alm.tracker.queries", QUERIES_FILE, new QueriesConfigDataHandler());
        configService.registerDataHandler("com.cydevia.alm.tracker.user_queries", USER_QUERIES_FILE, new QueriesConfigDataHandler());
        log.info("registered data handler QueriesConfigDataHandler (saved queries, " + QUERIES_FILE + " and " + USER_QUERIES_FILE + ")");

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
}
