/*
 * Turns job state changes into activity entries. process derives an activity type and timestamp
 * from the state and, for finished jobs, from the job status. Only root jobs go further: for those
 * it collects the status message, the job unit's scope, custom fields, rendered HTML and the first
 * principal of the job's subject as author. It then publishes the result through the service set
 * in registered. The scope becomes the activity's context only when it is a project or a project
 * group; otherwise the activity has no context and is rendered against the repository label.
 */
package com.cydevia.alm.ui.server.activity;

import com.cydevia.alm.tracker.activity.Activity;
import com.cydevia.alm.tracker.activity.ActivityComment;
import com.cydevia.alm.tracker.activity.ActivityCustomValue;
import com.cydevia.alm.tracker.activity.IActivityStreamService;
import com.cydevia.cluster.ClusterService;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.context.ContextNature;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobStatus.JobStatusType;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.spi.service.IInternalJob;
import com.cydevia.subterra.base.location.ILocation;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.Subject;

import org.jetbrains.annotations.NotNull;

public class JobActivitySource extends AbstractActivitySource implements IActivitySourceInternal {
    private static final String ID = "jobs";

    private static final String ROOT_JOB_FIELD = "rootJob";
    private static final String NAME_FIELD = "name";
    private static final String WORKER_FIELD = "worker";
    private static final String INFO_FIELD = "info";

    public static final String PREFIX = "job";

    /**
     * Unlike BuildActivitySource, aborted and cancelled are kept as separate types here.
     */
    private static enum Type {
        STARTED("started"), FINISHED("finished"), FAILED("failed"), CANCELED("canceled"), ABORTED("aborted");

        private final String id;

        Type(String id) {
            this.id = id;
        }

        public String getId() {
            return this.id;
        }

        public String getLabel() {
            return Localization.getString("activity.job.type." + this.id);
        }
    }

    private final static List<String> TYPES;
    static {
        List<String> typeIds = new ArrayList<String>();
        for (Type type : Type.values()) {
            typeIds.add(type.getId());
        }
        TYPES = Collections.unmodifiableList(typeIds);
    }

    private IActivityStreamService activityService;

    /**
     * The job id is appended unescaped; renderJob escapes the resulting URL.
     */
    public static String getJobLogUrl(String jobId) {
        return "/cydevia/job-report?jobId=" + jobId;
    }

    /**
     * On a multi-instance setup, gives the cluster label followed by the localized "repository"
     * word; otherwise gives the localized default repository label.
     */
    private static String getRepositoryLabel() {
        ClusterService clusterService = (ClusterService) PlatformContext.getPlatform().lookupService(ClusterService.class);
        if (clusterService.isMultiInstance()) {
            return new StringBuilder(String.valueOf(clusterService.info().getCluster().getLabel())).append(" ").append(Localization.getString("definition.repository")).toString();
        } else {
            return Localization.getString("definition.defaultRepository");
        }
    }

    @Override
    public void registered(IActivityStreamService activityService) {
        this.activityService = activityService;
    }

    @Override
    public String getId() {
        return ID;
    }

    @Override
    public String getPrefix() {
        return PREFIX;
    }

    @Override
    public List<String> getTypes() {
        return TYPES;
    }

    @Override
    public void addComment(Activity activity, Text commentText) {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean canCurrentUserAddComment(Activity activity) {
        return false;
    }

    /**
     * Job activities carry no per-object permission check.
     */
    @Override
    public boolean canCurrentUserReadActivity(Activity activity) {
        return true;
    }

    @Override
    public List<ActivityComment> getComments(Activity activity) {
        return Collections.emptyList();
    }

    public void process(IJob job, JobState state) {
        String activityId = createActivityId(job, state);
        // Aborted jobs keep this current time; only the running and finished branches replace it.
        Date timestamp = new Date();

        boolean failed = false;

        Type type = null;
        if (JobState.STATE_RUNNING.equals(state)) {
            timestamp = new Date(job.getStartTime());
            type = Type.STARTED;
        } else if (JobState.STATE_FINISHED.equals(state)) {
            timestamp = new Date(job.getFinishTime());
            IJobStatus status = job.getStatus();
            JobStatusType jstype = status.getType();
            // A finished job's status type decides the outcome; failed and cancelled also mark the
            // label red through the failed flag.
            if (JobStatusType.STATUS_TYPE_OK.equals(jstype)) {
                type = Type.FINISHED;
            } else if (JobStatusType.STATUS_TYPE_FAILED.equals(jstype)) {
                type = Type.FAILED;
                failed = true;
            } else if (JobStatusType.STATUS_TYPE_CANCELLED.equals(jstype)) {
                type = Type.CANCELED;
                failed = true;
            } else {
                throw new IllegalStateException("Unknown job status: " + status);
            }
        } else if (JobState.STATE_ABORTED.equals(state)) {
            type = Type.ABORTED;
            failed = true;
        } else {
            // JobActivityCreator passes only running, finished or aborted states, so this throw is
            // reached only through other callers.
            throw new IllegalStateException("Unknown job state: " + state);
        }

        // Child jobs leave here, after the type checks above, so a child with an unknown state or
        // status still throws.
        boolean rootJob = job.getParent() == null;
        if (!rootJob) {
            return;
        }

        IJobStatus status = job.getStatus();
        String info = status != null ? status.getMessage() : null;

        IContext ctx = null;
        // If the job unit or its scope cannot be obtained, the failure is logged and no activity
        // is published.
        try {
            ctx = job.getJobUnit().getScope();
        } catch (Exception ex) {
            Logger.getLogger(JobActivitySource.class).error(String.format("Could not get job unit from job '%s', activity will not be published.", job.getName()), ex);
            return;
        }

        Map<String, ActivityCustomValue> values = createCustomValues(job, info, rootJob);

        if (ctx != null) {
            // we use the scope of the job as a context for the activity only when it is project or a group of projects
            ContextNature cn = ctx.getNature();
            // Example: a scope with project nature is kept as the context, while a scope with any
            // other nature, or with no nature, is cleared to null.
            if (cn == null || (!ContextNature.PROJECT_GROUP_NATURE.equals(cn) && !ContextNature.PROJECT_NATURE.equals(cn))) {
                ctx = null;
            }
        }

        Text rendered = renderJob(job, info, ctx, type, failed);
        String author = null;

        if (job instanceof IInternalJob) {
            Subject subj = ((IInternalJob) job).getSubject();
            if (subj != null) {
                // The lock on the subject guards reading its principal set. Author stays null for
                // jobs that are not IInternalJob, that have no subject, or whose subject has no
                // principals.
                synchronized (subj) {
                    Principal p = (Principal) CollectionsUtil.getFirst(subj.getPrincipals());
                    if (p != null) {
                        author = p.getName();
                    }
                }
            }
        }

        Set<ILocation> contextResourceLocs = Collections.emptySet();
        // With no project or project-group context, the activity is published with a null context
        // id.
        Activity activity = new Activity(getId(), activityId, getPrefix(), ctx != null ? ctx.getId() : null, type.getId(), rendered, timestamp, author, contextResourceLocs, values);
        this.activityService.publishActivity(activity);
    }

    private String createActivityId(IJob job, JobState state) {
        // The state name is part of the id, so the running and finished activities of one job get
        // distinct ids.
        return job.getName() + "/" + state.getName() + "/" + job.getId();
    }

    private Map<String, ActivityCustomValue> createCustomValues(IJob job, String info, boolean rootJob) {
        Map<String, ActivityCustomValue> values = new LinkedHashMap<String, ActivityCustomValue>();
        // process returns early for child jobs, so rootJob is always "true" here. The worker is
        // the name of the job unit's creator, and info may be null.
        values.put(ROOT_JOB_FIELD, new ActivityCustomValue(String.valueOf(rootJob)));
        values.put(NAME_FIELD, new ActivityCustomValue(job.getName()));
        values.put(WORKER_FIELD, new ActivityCustomValue(job.getJobUnit().getCreator().getName()));
        values.put(INFO_FIELD, new ActivityCustomValue(info));
        return values;
    }

    private Text renderJob(IJob job, String info, IContext context, Type type, boolean failed) {
        // Failed, cancelled and aborted jobs get a red label; started and successfully finished
        // jobs get black.
        String color = failed ? "<span style=\"font-weight: bold; color: red;\">" : "<span style=\"font-weight: bold; color: black;\">";

        StringBuilder html = new StringBuilder();
        html.append(color).append(type.getLabel()).append("</span>&nbsp;");
        html.append("<img src=\"/cydevia/ria/images/job.png\" style=\"vertical-align:-20%\"/>&nbsp;");

        String logUrl = getJobLogUrl(job.getId());
        html.append("<span style=\"font-weight: bold;\">");
        html.append("<a href=\"").append(escapeHtml(logUrl)).append("\" target=\"log\">").append(escapeHtml(job.getName())).append("</a> ");
        html.append("</span>");

        // Without a context, the text reads as the generic "in" key followed by the repository
        // label. With a context, the project-group key is used, or the project key when the nature
        // is project, and the project name is resolved through the activity service and escaped.
        String p = Localization.getString("activity.job.in");
        String project = getRepositoryLabel();
        if (context != null) {
            p = Localization.getString("activity.job.inprojectgroup");
            ContextNature cn = context.getNature();
            if (ContextNature.PROJECT_NATURE.equals(cn)) {
                p = Localization.getString("activity.job.inproject");
            }
            project = escapeHtml(this.activityService.getUserAndProjectResolver().getProjectName(context.getName()));
        }
        html.append("<span style=\"color: grey;\">").append(p).append("</span> ");
        html.append(project);

        // The status message is shown in an indented block only when present.
        if (info != null) {
            html.append("<br/>").append("<div style=\"padding-left:20px\">").append(escapeHtml(info)).append("</div>");
        }

        return Text.html(html.toString());
    }

    /**
     * Same escaping as in BuildActivitySource: null becomes "null", and &, <, >, " and ' become
     * entities.
     */
    private static String escapeHtml(Object value) {
        String text = String.valueOf(value);
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
            case '&':
                sb.append("&amp;");
                break;
            case '<':
                sb.append("&lt;");
                break;
            case '>':
                sb.append("&gt;");
                break;
            case '"':
                sb.append("&quot;");
                break;
            case '\'':
                sb.append("&#39;");
                break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean canComment() {
        return false;
    }

    @NotNull
    @Override
    public String getLabel() {
        return Localization.getString("activity.job.label");
    }

    @NotNull
    @Override
    public Map<String, String> getTypeLabels() {
        Map<String, String> result = new LinkedHashMap<String, String>();
        for (Type type : Type.values()) {
            result.put(type.getId(), type.getLabel());
        }
        return result;
    }
}
