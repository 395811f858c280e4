/*
 * Builds the data for a jobs monitor view. It reads root jobs from the platform job manager,
 * filters them by a project or project-group scope, and turns each job into a JSJob map of display
 * values, optionally with its whole child tree. A second path lists job schedules and fires chosen
 * ones at once, matching them through identity-hash ids that getJobSchedules hands out and
 * sheduleNow looks up again. Scope is resolved by getLocation for job filtering and by getContext
 * for schedule filtering. The three platform services are fetched once in the static initializer
 * and shared by the static methods.
 */
package com.cydevia.portal.monitor.internal.server.jobs;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobManager;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.JobSchedule;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJobSchedule;
import com.cydevia.portal.monitor.internal.shared.jobs.JobsTreeData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class JobsDataProvider {

    @NotNull
    private static final Logger log = Logger.getLogger(JobsDataProvider.class);

    @NotNull
    private static IJobService jobsService;

    @NotNull
    private static IJobSchedulerService jobSchedulerService;

    @NotNull
    private static IProjectService projectService;

    static {
        // The lookups run once, when the class is first loaded, so every later call uses the same
        // service instances.
        jobsService = (IJobService) PlatformContext.getPlatform().lookupService(IJobService.class);
        jobSchedulerService = (IJobSchedulerService) PlatformContext.getPlatform().lookupService(IJobSchedulerService.class);
        projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
    }

    /**
     * Returns the in-scope root jobs, stamped with the current time. The query is read only for
     * the "showChildren:true" and "runningOnly:true" substrings. fullLoadCount caps how many jobs
     * are fully converted; the ids of the rest go to remainingJobIds.
     */
    @NotNull
    public static JobsTreeData getJobs(@Nullable IScope scope, @Nullable String query, @Nullable String sort,
            int fullLoadCount) {
        String s;
        JobsTreeData result = new JobsTreeData();
        result.timestamp = System.currentTimeMillis();
        boolean showChildren = false;
        boolean runningOnly = false;
        if (query != null) {
            showChildren = showChildren(query);
            runningOnly = query.contains("runningOnly:true");
        }
        result.jobs = new ArrayList<JSJob>();
        result.remainingJobIds = new ArrayList<String>();
        // A null location means no scope filter, so isJobInScope lets every job through.
        ILocation loc = JobsDataProvider.getLocation(scope);
        List rootJobs = jobsService.getJobManager().getRootJobs();
        // Root jobs are walked from the last index to the first, so the result lists them in
        // reverse of the manager's order, and the fully loaded jobs are the ones at the end of
        // that list.
        for (int i = rootJobs.size() - 1; i >= 0; --i) {
            IJob job = (IJob) rootJobs.get(i);
            if (runningOnly && job.getStatus() != null) continue;
            IJobUnit jobUnit = job.getJobUnit();
            // A job without a unit cannot be scope-checked or converted, so it is logged and left
            // out of both lists.
            if (jobUnit == null) {
                s = String.format("Could not get job unit from job '%s', job will not be shown.", job.getName());
                log.error(s);
                continue;
            }
            if (!JobsDataProvider.isJobInScope(jobUnit, loc)) continue;
            JobsDataProvider.addJob(result, job, jobUnit, showChildren, fullLoadCount);
        }
        return result;
    }

    private static boolean showChildren(@Nullable String query) {
        if (query != null && query.contains("showChildren:true")) {
            return true;
        }
        return false;
    }

    /**
     * Splits jobs between full conversion and id-only entries. With fullLoadCount 2 and five
     * in-scope jobs, the first two become JSJobs and the other three become ids. With 0, every job
     * is an id. Any negative value loads them all.
     */
    private static void addJob(@NotNull JobsTreeData result, @NotNull IJob job, @NotNull IJobUnit jobUnit,
                               boolean showChildren, int fullLoadCount) {
        if (fullLoadCount >= 0 && result.jobs.size() >= fullLoadCount) {
            result.remainingJobIds.add(JobsDataProvider.getJobId(job));
        } else {
            result.jobs.add(JobsDataProvider.convertJob(job, jobUnit, showChildren));
        }
    }

    /**
     * True when loc is parent itself or loc.hasRootLocation(parent) holds. isJobInScope calls it
     * in both argument orders.
     */
    private static boolean eqalsOrParent(@NotNull ILocation loc, @NotNull ILocation parent) {
        if (loc.equals((Object) parent) || loc.hasRootLocation(parent)) {
            return true;
        }
        return false;
    }

    @NotNull
    private static String getJobId(@NotNull IJob job) {
        return job.getId();
    }

    /**
     * Flattens one job into a map of display values keyed by field name. Times become Date objects
     * only when they are non-zero.
     */
    @NotNull
    private static JSJob convertJob(@NotNull IJob job, @NotNull IJobUnit jobUnit, boolean showChildren) {
        HashMap<String, Object> values = new HashMap<String, Object>();
        String id = JobsDataProvider.getJobId(job);
        values.put("id", id);
        values.put("createdTime", new Date(job.getCreationTime()));
        long startTime = job.getStartTime();
        if (startTime != 0) {
            values.put("startTime", new Date(startTime));
        }
        long finishTime = job.getFinishTime();
        if (finishTime != 0) {
            values.put("finishTime", new Date(finishTime));
            // Whole seconds by integer division: start 1000 ms and finish 3500 ms give a duration
            // of 2.
            long duration = (finishTime - startTime) / 1000;
            values.put("duration", Localization.getString("monitoring.durationInSeconds", new String[] { String.valueOf(duration) }));
        }
        values.put("currentTaskName", job.getCurrentTaskName());
        float completness = 0.0f;
        // Completeness stays 0 when the job throws IllegalStateException. The progress message
        // below then shows 0 percent.
        try {
            completness = job.getCompletness();
        } catch (IllegalStateException e) {
            // completeness not available, keep 0
        }
        IJobStatus status = job.getStatus();
        // A status is present only once the job has one. Without it, the job's state name stands
        // in, and the message is built from progress.
        if (status != null) {
            values.put("statusMessage", status.getMessage());
            values.put("status", status.getType().getName());
        } else {
            Object statusMessage;
            values.put("status", job.getState().getName());

            statusMessage = Localization.getString("form.monitor.inProgress");
            try {
                // A work length of -1 keeps the plain in-progress text. Otherwise completeness is
                // a fraction shown as a locale percent, e.g. 0.42 becomes "42%" in an English
                // locale.
                if (job.getWorkLength() != -1) {
                    statusMessage = Localization.getString("form.monitor.done",
                            new String[] { NumberFormat.getPercentInstance().format(completness) });
                }
            } catch (IllegalStateException e) {
                // work length not available, keep the in-progress message
            }
            String currentTaskName = job.getCurrentTaskName();
            // The separator, label and colon are localized pieces concatenated in order before the
            // task name.
            if (currentTaskName != null) {
                statusMessage =
                              (Object) ((String) statusMessage + Localization.getString("definition.commaSpace") + Localization.getString("form.monitor.currentTask") + Localization.getString("definition.colon") + " " + currentTaskName);
            }
            values.put("statusMessage", statusMessage);
        }
        String name = job.getName();
        // These regexes run in order. The first turns "_root.default:_artificial" into
        // "repository". If the second ran first, it would strip "_root.default:" and the third
        // would then erase "_artificial", leaving an empty name. In these patterns '.' matches any
        // character.
        name = name.replaceAll("_root.default:_artificial", "repository");
        name = name.replaceAll("_root.default\\.*\\:*", "");
        name = name.replaceAll("\\.*:*_artificial", "");
        values.put("unitName", name);
        IContext scope = jobUnit.getScope();
        if (scope != null) {
            values.put("unitScope", scope.getName());
        }
        IJobUnitFactory creator = jobUnit.getCreator();
        values.put("descriptorLabel", creator.getName());
        // A failing descriptor lookup only drops the description. The message is logged as an
        // error, and the stack trace only at debug level.
        try {
            IJobDescriptor descriptor = creator.getJobDescriptor(jobUnit);
            if (descriptor != null) {
                values.put("descriptorDescription", descriptor.getDescription());
            }
        } catch (Exception e) {
            log.error("Could not get descriptor of job '" + name + "': " + e.getMessage());
            if (log.isDebugEnabled()) {
                log.debug("Could not get descriptor of job '" + name + "'", e);
            }
        }
        String logUrl = JobsDataProvider.getJobLogUrl(id);

        // The link text is localized and points at the job-report URL built from the job id.
        values.put("log", new JSText("<a href='" + logUrl + "' target='log'>" + Localization.getString("form.monitor.job.log") + "</a>", true, false));
        values.put("cancelable", new Boolean(JobsDataProvider.isCancelable(job)));
        values.put("nodeId", job.getNodeId());

        JSJob jsJob = new JSJob(id, values);
        // Children are converted with showChildren true, so the whole subtree is included, not
        // just one level. Children without a unit are logged and skipped.
        if (showChildren) {
            Iterator iterator = job.getChildren().iterator();
            while (iterator.hasNext()) {
                IJob child = (IJob) iterator.next();
                IJobUnit childJobUnit = child.getJobUnit();
                if (childJobUnit == null) {
                    log.error(String.format("Could not get job unit from job '%s', job will not be shown.", job.getName()));
                    continue;
                }
                jsJob.getChildren().add(JobsDataProvider.convertJob(child, childJobUnit, true));
            }
            return jsJob;
        }
        return jsJob;
    }

    /**
     * Any state other than finished or aborted counts as cancelable, including states where the
     * job has not started.
     */
    private static boolean isCancelable(@NotNull IJob job) {
        JobState state = job.getState();
        return !JobState.STATE_FINISHED.equals((Object) state) && !JobState.STATE_ABORTED.equals((Object) state);
    }

    /**
     * Schedules each selected schedule immediately. A selection matches when its URI equals the
     * decimal identityHashCode string that getJobSchedules gave that JobSchedule object. The match
     * holds only while the scheduler returns the same objects. A failure is logged and the loop
     * goes on with the remaining schedules.
     */
    public static void sheduleNow(@Nullable IScope scope, @NotNull ArrayList<JSJobSchedule> jobShedules) {
        Collection list = jobSchedulerService.getJobSchedules();
        for (Object element : jobShedules) {
            String id;
            JSJobSchedule jobSchedule = (JSJobSchedule) element;
            Iterator jss = list.iterator();
            while (jss.hasNext()) {
                JobSchedule jbSchedule = (JobSchedule) jss.next();
                id = new StringBuilder().append(System.identityHashCode(jbSchedule)).toString();
                if (!jobSchedule.getUri().equals(id))
                    continue;
                try {
                    jobSchedulerService.scheduleImmediately(jbSchedule.getExecutionRequest());
                } catch (GenericJobException e) {
                    log.error(e.getLocalizedMessage(), (Throwable) e);
                }
            }
        }
    }

    /**
     * Lists schedules for the scope's project context, or every schedule when getContext returns
     * null. That happens for a project-group scope and for no scope at all.
     */
    @NotNull
    public static ArrayList<JSJobSchedule> getJobSchedules(@Nullable IScope scope) {
        ArrayList<JSJobSchedule> list = new ArrayList<JSJobSchedule>();
        IContextId contextId = JobsDataProvider.getContext(scope);
        Iterator schedules = contextId != null ? jobSchedulerService.getJobSchedules(contextId).iterator() : jobSchedulerService.getJobSchedules().iterator();
        while (schedules.hasNext()) {
            JobSchedule jobSchedule = (JobSchedule) schedules.next();
            JobExecutionRequest executionRequest = jobSchedule.getExecutionRequest();
            // The id is the object's identity hash, so it is stable only for the lifetime of this
            // JobSchedule instance. sheduleNow depends on this.
            String id = new StringBuilder().append(System.identityHashCode(jobSchedule)).toString();
            HashMap<String, Object> values = new HashMap<String, Object>();
            values.put("id", id);
            values.put("cronExpression", jobSchedule.getCronExpression());
            values.put("disabled", jobSchedule.isDisabled());
            values.put("name", executionRequest.getJobName());
            values.put("label", executionRequest.getJobLabel());
            // Only the "scope" parameter of the request is exposed. Other parameters are not
            // copied.
            values.put("scope", executionRequest.getParameters().get("scope"));
            values.put("node", executionRequest.getNodeSelector().toStringValue());
            JSJobSchedule schedule = new JSJobSchedule(id, values);
            list.add(schedule);
        }
        return list;
    }

    /**
     * Only a project scope yields a context. A project group yields null just like no scope, so
     * schedule listing is not filtered for groups.
     */
    @Nullable
    public static IContextId getContext(@Nullable IScope scope) {
        if (scope != null) {
            if (scope.getProjectId() != null) {
                return projectService.getProject(scope.getProjectId()).getContextId();
            }
            if (scope.getProjectGroupPath() != null) {
                return null;
            }
        }
        return null;
    }

    /**
     * A project scope maps to the project's location. A group path maps into the "default"
     * repository with a leading slash, e.g. "a/b" becomes "/a/b". Otherwise null is returned,
     * which disables filtering.
     */
    @Nullable
    public static ILocation getLocation(@Nullable IScope scope) {
        if (scope != null) {
            if (scope.getProjectId() != null) {
                return projectService.getProject(scope.getProjectId()).getLocation();
            }
            if (scope.getProjectGroupPath() != null) {
                return Location.getLocationWithRepository("default", new StringBuilder().append("/").append(scope.getProjectGroupPath()).toString());
            }
        }
        return null;
    }

    @NotNull
    public static String getJobLogUrl(@NotNull String jobId) {
        return new StringBuilder().append("/cydevia/job-report?jobId=").append(jobId).toString();
    }

    /**
     * An unknown id is ignored silently.
     */
    public static void cancelJob(@NotNull String jobId) {
        IJob job = jobsService.getJobManager().getJob(jobId);
        if (job != null) {
            job.cancel();
        }
    }

    /**
     * A job passes when the scope is empty, when the job has no scope or location, or when either
     * location equals the other or has it as a root location. Both directions count, so jobs above
     * and below the scope location are both shown.
     */
    private static boolean isJobInScope(@NotNull IJobUnit jobUnit, @Nullable ILocation scopeLocation) {
        if (scopeLocation != null && scopeLocation.getComponentCount() != 0) {
            IContext scope = jobUnit.getScope();
            if (scope == null) {
                return true;
            }
            ILocation jobScopeLocation = scope.getLocation();
            if (jobScopeLocation == null) {
                return true;
            }
            if (JobsDataProvider.eqalsOrParent(scopeLocation, jobScopeLocation) || JobsDataProvider.eqalsOrParent(jobScopeLocation, scopeLocation)) {
                return true;
            }
            return false;
        }
        return true;
    }

    /**
     * Removes in-scope root jobs that are finished or aborted and whose finish time is earlier
     * than dataTimestamp. With dataTimestamp 5000, a job finished at 4000 is removed and one
     * finished at 6000 is kept. That way, jobs that ended after the data was taken stay.
     */
    public static void removeFinishedJobs(@Nullable IScope scope, long dataTimestamp) {
        IJobManager jobManager = jobsService.getJobManager();
        List<IJob> rootJobs = jobManager.getRootJobs();
        ILocation loc = JobsDataProvider.getLocation(scope);
        for (int i = rootJobs.size() - 1; i >= 0; --i) {
            IJobUnit jobUnit;
            IJob job = rootJobs.get(i);
            String s;
            // The skip test reads as "neither finished nor aborted, or finished at or after
            // dataTimestamp".
            if (!job.getState().equals((Object) JobState.STATE_FINISHED) && !job.getState().equals((Object) JobState.STATE_ABORTED) || job.getFinishTime() >= dataTimestamp) continue;
            jobUnit = job.getJobUnit();
            if (jobUnit == null) {
                s = String.format("Could not get job unit from job '%s', job will not be shown.", job.getName());
                log.error(s);
                continue;
            }
            if (!JobsDataProvider.isJobInScope(jobUnit, loc)) continue;
            jobManager.removeFinishedRootJob(job);
        }
    }

    /**
     * Converts jobs by id, such as the ids getJobs puts in remainingJobIds. The LinkedHashMap
     * keeps the order of the requested ids. Unknown ids and jobs without a unit are skipped, and a
     * duplicate id keeps its first position with the latest value.
     */
    @NotNull
    public static LinkedHashMap<String, JSJob> loadInstances(@NotNull List<String> ids, @Nullable String query) {
        LinkedHashMap<String, JSJob> result = new LinkedHashMap<String, JSJob>();
        IJobManager jobManager = jobsService.getJobManager();
        boolean showChildren = JobsDataProvider.showChildren(query);
        for (String id : ids) {
            IJob job = jobManager.getJob(id);
            if (job == null) continue;
            IJobUnit jobUnit = job.getJobUnit();
            if (jobUnit == null) {
                String s = String.format("Could not get job unit from job '%s', job will not be shown.", job.getName());
                log.error(s);
                continue;
            }
            JSJob jsJob = JobsDataProvider.convertJob(job, jobUnit, showChildren);
            result.put(id, jsJob);
        }
        return result;
    }
}
