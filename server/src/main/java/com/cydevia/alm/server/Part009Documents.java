package com.cydevia.alm.server;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.internal.buildreports.BuildWorkItemReportsDataHandler;
import com.cydevia.alm.tracker.internal.calendar.WorkingCalendarsDataHandler;
import com.cydevia.alm.tracker.internal.planning.UpdatePlanRefreshIndexJobUnitFactory;
import com.cydevia.alm.tracker.internal.workreport.IReportsLocationHandler;
import com.cydevia.alm.tracker.internal.workreport.WorkReportsLocationHandler;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.repository.internal.config.RepositoryConfigService;
import com.cydevia.subterra.base.data.identification.IObjectResolver;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;

/**
 * Joins part 009_tracker (009b: documents, baselines, planning, testing, workflow, work reports, calendars,
 * variant management) to the host stand-in: creates its classes and registers them where the tracker and the
 * host look them up. Runs after Part009. Registers what of these packages compiles so far.
 */
final class Part009Documents {

    private static final Logger log = Logger.getLogger(Part009Documents.class);

    /** Configuration files, below a context's (for calendars: the repository root's) .cydevia folder. */
    static final String CALENDARS_FILE = "tracker/calendars.xml";
    static final String BUILD_WORK_ITEM_REPORTS_FILE = "builder/workitem-reports.xml";

    private Part009Documents() {
    }

    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        IJobService jobService = platform.lookupService(IJobService.class);
        IDataService dataService = platform.lookupService(IDataService.class);
        IProjectService projectService = platform.lookupService(IProjectService.class);
        IBuilderService builderService = platform.lookupService(IBuilderService.class);
        RepositoryConfigService configService = (RepositoryConfigService) platform.lookupService(IRepositoryConfigService.class);

        // configurations
        configService.registerDataHandler("calendars.config", CALENDARS_FILE, new WorkingCalendarsDataHandler());
        log.info("registered data handler WorkingCalendarsDataHandler for configuration calendars.config (.cydevia/" + CALENDARS_FILE
                + ", a user's own in .cydevia/users/<user>/" + CALENDARS_FILE + ")");
        configService.registerDataHandler("builder:workitem-reports", BUILD_WORK_ITEM_REPORTS_FILE, new BuildWorkItemReportsDataHandler());
        log.info("registered data handler BuildWorkItemReportsDataHandler for configuration builder:workitem-reports (.cydevia/"
                + BUILD_WORK_ITEM_REPORTS_FILE + ")");

        // work reports are stored in the reports repository
        WorkReportsLocationHandler locationHandler = new WorkReportsLocationHandler();
        locationHandler.setProjectService(projectService);
        locationHandler.setReportsRepository(builderService.getReportsRepository());
        register(platform, IReportsLocationHandler.class, locationHandler);

        // job units
        UpdatePlanRefreshIndexJobUnitFactory refreshIndex = new UpdatePlanRefreshIndexJobUnitFactory();
        refreshIndex.setDataService(dataService);
        refreshIndex.setBuilderService(builderService);
        refreshIndex.setObjectResolver(platform.lookupService(IObjectResolver.class));
        registerJob(jobService, refreshIndex);
    }

    private static void registerJob(IJobService jobService, IJobUnitFactory factory) {
        jobService.getJobUnitRepository().registerFactory(factory);
        log.info("registered job unit " + factory.getName());
    }

    private static <T> void register(IPlatform platform, Class<T> type, T service) {
        platform.registerService(type, service);
        log.info("registered service " + type.getSimpleName() + " (" + service.getClass().getSimpleName() + ")");
    }
}
