package com.cydevia.alm.server;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.qcentre.internal.QCentreStartup;
import com.cydevia.alm.reindexer.IIndexRefreshService;
import com.cydevia.alm.reindexer.internal.IndexRefreshPersistenceListener;
import com.cydevia.alm.reindexer.internal.IndexRefreshService;
import com.cydevia.alm.reindexer.internal.IndexRefresherJobUnitFactory;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.spi.DataService;

/** Joins parts 008_reindexer and 007_qcentre to the host stand-in, after the services they look up. */
final class PartOthers {

    private static final Logger log = Logger.getLogger(PartOthers.class);

    private PartOthers() {
    }

    static void start(Context web) {
        IndexRefresherJobUnitFactory refresher = new IndexRefresherJobUnitFactory();
        refresher.setDataService(PlatformContext.getPlatform().lookupService(IDataService.class));
        // The data service is set before registration, so the job unit is complete once the job
        // service can create it.
        Registration.jobUnit(log, PlatformContext.getPlatform().lookupService(IJobService.class), refresher);
        IndexRefreshService indexRefreshService = new IndexRefreshService();
        PlatformContext.getPlatform().registerService(IIndexRefreshService.class, indexRefreshService);
        log.info("registered service IIndexRefreshService (IndexRefreshService)");
        // The cast throws ClassCastException unless the data service is the DataService class,
        // which takes persistence listeners.
        DataService dataService = (DataService) PlatformContext.getPlatform().lookupService(IDataService.class);
        // saved changes of users' and categories' names and of time points' dates refresh the work items that show them
        IndexRefreshPersistenceListener refreshListener = new IndexRefreshPersistenceListener();
        refreshListener.setProjectService(PlatformContext.getPlatform().lookupService(IProjectService.class));
        // The listener gets the same instance that was registered above, not one looked up later.
        refreshListener.setIndexRefreshService(indexRefreshService);
        dataService.registerPersistenceListener(refreshListener);
        log.info("registered persistence listener IndexRefreshPersistenceListener");

        // The instance is built only for what its constructor starts and is not kept.
        new QCentreStartup();
        log.info("started QCentreStartup: fact bases kept in the builder's reports repository");
    }
}
