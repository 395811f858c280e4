package com.cydevia.alm.server;

import com.cydevia.platform.core.IPlatform;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitFactory;

import org.apache.log4j.Logger;

/** What each part's start does to join a service or a job unit to the host stand-in, logged under the part's logger. */
final class Registration {

    private Registration() {
    }

    /**
     * The type parameter makes the compiler check that the service is of the type it is registered
     * under.
     */
    static <T> void service(Logger log, IPlatform platform, Class<T> type, T service) {
        platform.registerService(type, service);
        log.info("registered service " + type.getSimpleName() + " (" + service.getClass().getSimpleName() + ")");
    }

    static void jobUnit(Logger log, IJobService jobService, IJobUnitFactory factory) {
        // The job unit is logged by the factory's getName, not by its class name.
        jobService.getJobUnitRepository().registerFactory(factory);
        log.info("registered job unit " + factory.getName());
    }
}
