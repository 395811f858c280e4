/*
 * Runs a job that deletes test runs project by project, matching a query built from each project's
 * tests configuration. A job unit optionally logs in as a vault-stored user account and runs with
 * user notifications suppressed. It refuses to start while another run has claimed the static
 * runningInstance slot. For each project, getQuery combines the project id, a filter excluding
 * runs kept in history, and any configured query. Matching runs are deduplicated and deleted in
 * batches, and cancellation is checked between projects and between batches. Per-project failures
 * are logged while the loop continues.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.StringUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobResource;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.internal.cluster.ClusterJobResource;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.internal.events.EventPropertiesManager;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import javax.inject.Inject;
import javax.security.auth.Subject;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DeleteTestRunsJob implements IJobUnitFactory {

    @NotNull
    public static final String JOB_NAME = "cydevia.jobs.testruns.delete"; //NON-NLS-1$

    @NotNull
    public static final String JOB_LABEL = Localization.getString(JOB_NAME);

    /**
     * Always part of the query, so runs with a keepInHistory value are never selected.
     */
    @NotNull
    public static final String DEFAULT_QUERY = "NOT HAS_VALUE:keepInHistory";

    /**
     * Shared by all units of this class and guarded by the DeleteTestRunsJob class lock; it is
     * non-null while a deletion run is in progress.
     */
    private static IJob runningInstance;

    private IProjectService projectService;
    private ITestManagementService testMgmtService;

    /**
     * One resource per factory, named after the job, attached to each job as its unit activates.
     */
    @NotNull
    private final IJobResource jobResource = new ClusterJobResource(JOB_NAME);

    /**
     * Member injection calls the two setters below, so both services are set once the constructor
     * returns.
     */
    public DeleteTestRunsJob() {
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setProjectService(IProjectService projectService) {
        this.projectService = projectService;
    }

    @Inject
    public void setTestManagementService(ITestManagementService testService) {
        this.testMgmtService = testService;
    }

    @Override
    public String getName() {
        return JOB_NAME;
    }

    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        BasicJobDescriptor desc = new BasicJobDescriptor(JOB_LABEL, jobUnit);
        JobParameterPrimitiveType stringType = new JobParameterPrimitiveType("String", String.class);
        // The single parameter shares its name with setUserAccountVaultKey on the job unit.
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "userAccountVaultKey", "User account vault key", stringType));
        return desc;
    }

    IJobResource getJobResource() {
        return jobResource;
    }

    public class DeleteTestRunsJobUnit extends AbstractJobUnit {

        private String userAccountVaultKey;

        public DeleteTestRunsJobUnit() {
            super(JOB_LABEL, DeleteTestRunsJob.this);
        }

        public void setUserAccountVaultKey(String userAccountVaultKey) {
            this.userAccountVaultKey = userAccountVaultKey;
        }

        @Override
        public void activate() throws GenericJobException {
            super.activate();
            // Added after super.activate, which runs first and may throw GenericJobException
            // before the resource is attached.
            getJob().addResource(getJobResource());
        }

        protected IJobStatus runInternal(final IProgressMonitor progress) {
            // The whole run, including the vault login, happens with user notification turned off.
            return EventPropertiesManager.runWithNoUserNotification(new RunnableWEx<IJobStatus>() {
                @Override
                public IJobStatus runWEx() throws Exception {
                    return runInternal2(progress);
                }
            });
        }

        private IJobStatus runInternal2(@NotNull final IProgressMonitor progress) {
            // With no key, the deletion runs under whatever identity the job already has.
            if (ObjectUtils.emptyString(userAccountVaultKey)) {
                return doRunDeleteTestRuns(progress);
            }

            ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
            try {
                // The vault key names the account to log in as, and the deletion then runs as that
                // subject. A failed login becomes a failed status that carries the key and the
                // error message.
                Subject subject = securityService.loginUserFromVault(userAccountVaultKey, JOB_NAME);
                return (IJobStatus) securityService.doAsUser(subject, new PrivilegedAction<IJobStatus>() {
                    @Override
                    public IJobStatus run() {
                        return doRunDeleteTestRuns(progress);
                    }
                });
            } catch (AuthenticationFailedException afe) {
                return getStatusFailed(Localization.getString("core.userAccountVault.loginFailed",
                        new String[] { userAccountVaultKey, afe.getMessage() }), afe);
            }
        }

        private IJobStatus doRunDeleteTestRuns(@NotNull IProgressMonitor progress) {
            // Before the try, so the finally block clears runningInstance only when this call
            // claimed it.
            if (isAlreadyRunning()) {
                return getStatusCancelled("The job was cancelled because another instance was already running.");
            }
            try {
                Exception ex = null;

                IPObjectList<IProject> projects = projectService.searchProjects(null);
                progress.beginTask("Deleting Test Runs", projects.size());
                for (IProject project : projects) {
                    // Cancellation is checked before each project, so a project that has already
                    // started runs until its own batch-level check.
                    if (progress.isCanceled()) {
                        break;
                    }

                    // A failure in one project is logged and the remaining projects still run;
                    // only the first exception is kept for the final status.
                    try {
                        deleteTestRuns(progress, getLogger(), project);
                    } catch (Exception e) {
                        getLogger().error("An error occured when deleting Test Runs in project " + project.getId() + ": " + e.getMessage(), e);
                        if (ex == null) {
                            ex = e;
                        }
                    }
                    // Counted for every project, failed or not, so progress reaches the size given
                    // to beginTask unless the run is cancelled.
                    progress.worked(1);
                }
                progress.done();

                // A failure outranks cancellation: if any project threw, the status is failed even
                // when the user also cancelled.
                if (ex != null) {
                    return getStatusFailed(Localization.getString("core.job.deleteTestRun.failed.delete"), ex);
                }
                if (progress.isCanceled()) {
                    return getStatusCancelled(null);
                }
                return getStatusOK(null);
            } finally {
                synchronized (DeleteTestRunsJob.class) {
                    runningInstance = null;
                }
            }
        }

        /**
         * The check and the claim happen under one lock, so two units starting together cannot
         * both see the slot free.
         */
        private boolean isAlreadyRunning() {
            synchronized (DeleteTestRunsJob.class) {
                if (runningInstance != null) {
                    return true;
                }
                runningInstance = getJob();
                return false;
            }
        }

    }

    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        return new DeleteTestRunsJobUnit();
    }

    @Nullable
    public String getQuery(@NotNull IProject project) {
        // Falls back to the global configuration (null project id) when the project's own
        // configuration has deletion disabled, and returns null if neither enables it. Example:
        // project P relying on a global query type:automated yields project.id:P and NOT
        // HAS_VALUE:keepInHistory, and-ed with type:automated.
        TestsConfiguration config = testMgmtService.getConfiguration(project.getId());
        if (!config.isTestRunsDeleteEnabled()) {
            config = testMgmtService.getConfiguration(null);
        }
        if (!config.isTestRunsDeleteEnabled()) {
            return null;
        }

        IQueryHelper queryHelper = projectService.getDataService().getQueryHelper();
        String query = queryHelper.andQuery("project.id:" + project.getId(), DEFAULT_QUERY);
        // An empty configured query counts as none, leaving just the project and keep-in-history
        // filters.
        String configuredQuery = StringUtils.getNullIfEmpty(config.getTestRunsDeleteQuery());
        if (configuredQuery != null) {
            query = queryHelper.andQuery(query, configuredQuery);
        }
        return query;
    }

    private void deleteTestRuns(@NotNull IProgressMonitor progress, @NotNull ILogger log, @NotNull IProject project) {
        String query = getQuery(project);
        if (query != null) {
            log.info("Deleting all Test Runs in project " + project.getId() + " found by query: " + query);
            List<ITestRun> testRuns = testMgmtService.searchTestRuns(query, null, -1);
            int deleted = 0;

            // delete in batches of 100
            for (List<ITestRun> batch : CollectionsUtil.splitList(new ArrayList<>(new LinkedHashSet<>(testRuns)), 100)) {
                if (progress.isCanceled()) {
                    // Cancelling stops before the next batch; batches already sent stay deleted,
                    // and the job later reports cancellation, not failure.
                    return;
                }
                testMgmtService.deleteTestRuns(batch);
                deleted += batch.size();
                log.info("" + deleted + " of " + testRuns.size() + " Test Runs were deleted in project " + project.getId());
            }

        } else {
            log.info("Deleting of Test Runs is not enabled in project " + project.getId());
        }
    }

}
