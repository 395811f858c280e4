package com.cydevia.alm.server;

import com.cydevia.alm.checker.IChecker;
import com.cydevia.alm.checker.internal.CheckerJobUnitFactory;
import com.cydevia.alm.checker.internal.CheckerManager;
import com.cydevia.alm.checker.internal.ICheckerDescriptor;
import com.cydevia.alm.checker.internal.index.IndexChecker;
import com.cydevia.alm.checker.internal.index.IndexOutOfDateChecker;
import com.cydevia.alm.checker.internal.persistence.PersistenceChecker;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IObjectResolver;

import java.util.ArrayList;
import java.util.List;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;

/**
 * Joins part 003_checker to the host stand-in: creates its checkers (persistence, index, indexOutOfDate) with the
 * services they take, hands their descriptors to a checker manager (as the plug-in's configuration does in the host)
 * and registers the job unit "checker" that runs them in a job's scope.
 */
final class Part003 {

    private static final Logger log = Logger.getLogger(Part003.class);

    private Part003() {
    }

    /**
     * IObjectResolver is one of the services Part002's start registers when absent. Every service
     * looked up here must already be registered.
     */
    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        IProjectService projectService = platform.lookupService(IProjectService.class);
        ITrackerService trackerService = platform.lookupService(ITrackerService.class);

        PersistenceChecker persistence = new PersistenceChecker();
        persistence.setProjectService(projectService);
        persistence.setTrackerService(trackerService);
        IndexChecker index = new IndexChecker();
        index.setProjectService(projectService);
        index.setRepositoryService(platform.lookupService(IRepositoryService.class));
        index.setTrackerService(trackerService);
        index.setObjectResolver(platform.lookupService(IObjectResolver.class));
        IndexOutOfDateChecker indexOutOfDate = new IndexOutOfDateChecker();
        indexOutOfDate.setProjectService(projectService);

        // The manager receives the checkers in this list order. The ids and labels come from here,
        // not from a plug-in configuration.
        List<ICheckerDescriptor> checkers = new ArrayList<>();
        checkers.add(new Descriptor("persistence", "Persistence", persistence));
        checkers.add(new Descriptor("index", "Index", index));
        checkers.add(new Descriptor("indexOutOfDate", "Index out of date", indexOutOfDate));
        CheckerManager checkerManager = new CheckerManager();
        checkerManager.setCheckers(checkers);
        for (ICheckerDescriptor checker : checkers) {
            log.info("registered checker " + checker.getId() + " (" + checker.getChecker().getClass().getSimpleName() + ")");
        }

        CheckerJobUnitFactory factory = new CheckerJobUnitFactory();
        // The manager holds its checkers before the job unit gets it.
        factory.setCheckerManager(checkerManager);
        Registration.jobUnit(log, platform.lookupService(IJobService.class), factory);
    }

    /** A checker with its id and label, as the plug-in's configuration names it in the host. */
    private static final class Descriptor implements ICheckerDescriptor {

        private final String id;
        private final String label;
        private final IChecker checker;

        Descriptor(String id, String label, IChecker checker) {
            this.id = id;
            this.label = label;
            this.checker = checker;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getLabel() {
            return label;
        }

        @Override
        public IChecker getChecker() {
            return checker;
        }
    }
}
