// Stand-in for the host platform's job service: one job manager and the registry of job unit factories by name.
package com.cydevia.platform.jobs.internal;

import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IJobUnitRepository;
import com.cydevia.platform.jobs.spi.IJobScopeHandler;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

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

    private final List<IJobScopeHandler> scopeHandlers = new CopyOnWriteArrayList<>();

    /** Stand-in only: the handler turns job scopes of its scheme (e.g. "project:<id>") into contexts. */
    public void registerScopeHandler(IJobScopeHandler handler) {
        scopeHandlers.add(handler);
    }

    /** The context of the job scope (as a schedule names it), from the first handler that knows its scheme; null where none does. */
    public IContextId parseJobScope(String jobScope) {
        for (IJobScopeHandler handler : scopeHandlers) {
            IContextId contextId = handler.parseJobScope(jobScope);
            if (contextId != null) {
                return contextId;
            }
        }
        return null;
    }
}
