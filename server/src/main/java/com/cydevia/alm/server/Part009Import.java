package com.cydevia.alm.server;

import com.cydevia.alm.tracker.importer.conditions.IConditionsRegistry;
import com.cydevia.alm.tracker.importer.conditions.internal.ConditionsRegistry;
import com.cydevia.alm.tracker.importer.conditions.internal.ContainsWordsTextCondition;
import com.cydevia.alm.tracker.internal.importer.ImportJobUnitFactory;
import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitFactory;

import org.apache.catalina.Context;
import org.apache.log4j.Logger;

/**
 * Joins the import and export side of part 009_tracker to the host stand-in. Only what compiles so
 * far is joined (see the README): the text conditions of the Excel import and the "tracker.import"
 * job unit; the import and export managers with their importers and exporters, and the
 * "tracker.export" job unit, join once the tracker's model compiles.
 */
final class Part009Import {

    private static final Logger log = Logger.getLogger(Part009Import.class);

    private Part009Import() {
    }

    static void start(Context web) {
        IPlatform platform = PlatformContext.getPlatform();
        IJobService jobService = platform.lookupService(IJobService.class);

        ConditionsRegistry conditionsRegistry = new ConditionsRegistry();
        conditionsRegistry.addTextCondition(ContainsWordsTextCondition.ID, true, new ContainsWordsTextCondition());
        platform.registerService(IConditionsRegistry.class, conditionsRegistry);
        log.info("registered service IConditionsRegistry");

        register(jobService, new ImportJobUnitFactory());
    }

    private static void register(IJobService jobService, IJobUnitFactory factory) {
        jobService.getJobUnitRepository().registerFactory(factory);
        log.info("registered job unit " + factory.getName());
    }
}
