// Stand-in for the host platform's job service: one job manager and the registry of job unit factories by name.
package com.cydevia.platform.jobs.internal;

import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IJobUnitRepository;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class JobService implements IJobService {

    private final JobManager manager = new JobManager();
    private final Map<String, IJobUnitFactory> factories = new ConcurrentHashMap<>();
    private final IJobUnitRepository repository = new IJobUnitRepository() {
        @Override
        public IJobUnitFactory getJobUnitFactory(String name) {
            return factories.get(name);
        }

        @Override
        public void registerFactory(IJobUnitFactory factory) {
            factories.put(factory.getName(), factory);
        }
    };

    @Override
    public IJobManager getJobManager() {
        return manager;
    }

    @Override
    public IJobUnitRepository getJobUnitRepository() {
        return repository;
    }
}
