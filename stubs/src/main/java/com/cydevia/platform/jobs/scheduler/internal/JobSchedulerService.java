// Stand-in for the host's job scheduler: runs a requested job now on this node. The parameters go to the job unit's setters by name ("buildTag" -> setBuildTag); "scope" (a context id, or a job scope such as "project:<id>") becomes the unit's scope.
package com.cydevia.platform.jobs.scheduler.internal;

import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Map;

public class JobSchedulerService implements IJobSchedulerService {

    private final IJobService jobService;
    private final IContextService contextService;

    public JobSchedulerService(IJobService jobService, IContextService contextService) {
        this.jobService = jobService;
        this.contextService = contextService;
    }

    @Override
    public IJob scheduleImmediately(JobExecutionRequest request) throws GenericJobException {
        IJobUnitFactory factory = jobService.getJobUnitRepository().getJobUnitFactory(request.getJobName());
        if (factory == null) {
            throw new GenericJobException("No job unit factory named " + request.getJobName());
        }
        IJobUnit unit = factory.createJobUnit(request.getLabel());
        if (request.getParameters() != null) {
            for (Map.Entry<String, Object> p : request.getParameters().entrySet()) {
                if ("scope".equals(p.getKey())) {
                    IContextId scope = scopeOf(p.getValue());
                    unit.setScope(scope == null ? null : contextService.getContextforId(scope));
                } else {
                    setParameter(unit, p.getKey(), p.getValue());
                }
            }
        }
        IJob job = jobService.getJobManager().spawnJob(unit, null);
        job.schedule();
        return job;
    }

    private static void setParameter(IJobUnit unit, String name, Object value) throws GenericJobException {
        String setter = "set" + Character.toUpperCase(name.charAt(0)) + name.substring(1);
        for (Method m : unit.getClass().getMethods()) {
            if (m.getName().equals(setter) && m.getParameterCount() == 1
                    && (value == null ? !m.getParameterTypes()[0].isPrimitive() : wrap(m.getParameterTypes()[0]).isInstance(value))) {
                try {
                    m.setAccessible(true);
                    m.invoke(unit, value);
                    return;
                } catch (IllegalAccessException e) {
                    throw new GenericJobException("Cannot set parameter " + name + " of " + unit.getName() + ": " + e.getMessage());
                } catch (InvocationTargetException e) {
                    throw new GenericJobException("Cannot set parameter " + name + " of " + unit.getName() + ": " + e.getCause());
                }
            }
        }
        throw new GenericJobException("Job unit " + unit.getName() + " has no parameter " + name);
    }

    /** A job's scope parameter: a context id, or a job scope as a schedule names it (e.g. "project:<id>"). */
    private IContextId scopeOf(Object scope) {
        return scope instanceof String ? ((com.cydevia.platform.jobs.internal.JobService) jobService).parseJobScope((String) scope) : (IContextId) scope;
    }

    private static Class<?> wrap(Class<?> type) {
        if (type == int.class) {
            return Integer.class;
        }
        if (type == boolean.class) {
            return Boolean.class;
        }
        if (type == long.class) {
            return Long.class;
        }
        return type;
    }

    private final java.util.List<com.cydevia.platform.jobs.scheduler.JobSchedule> schedules = new java.util.concurrent.CopyOnWriteArrayList<>();

    private volatile boolean running = true;

    /** Stand-in only: the start adds the schedules of the configuration. */
    public void addJobSchedule(com.cydevia.platform.jobs.scheduler.JobSchedule schedule) {
        schedules.add(schedule);
    }

    @Override
    public java.util.Collection<com.cydevia.platform.jobs.scheduler.JobSchedule> getJobSchedules() {
        return new java.util.ArrayList<>(schedules);
    }

    @Override
    public java.util.Collection<com.cydevia.platform.jobs.scheduler.JobSchedule> getJobSchedules(IContextId contextId) {
        java.util.List<com.cydevia.platform.jobs.scheduler.JobSchedule> result = new java.util.ArrayList<>();
        for (com.cydevia.platform.jobs.scheduler.JobSchedule schedule : schedules) {
            Map<String, Object> parameters = schedule.getExecutionRequest().getParameters();
            if (parameters != null && contextId.equals(scopeOf(parameters.get("scope")))) {
                result.add(schedule);
            }
        }
        return result;
    }

    @Override
    public boolean isSchedulerRunning() {
        return running;
    }

    @Override
    public void startScheduler() {
        running = true;
    }

    @Override
    public void stopScheduler() {
        running = false;
    }
}
