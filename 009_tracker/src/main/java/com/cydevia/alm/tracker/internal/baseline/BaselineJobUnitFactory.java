/*
 * Creates job units that compare two baselines of a project. Each BaselineJobUnit gets a project,
 * two revisions and an author through its setters, then activate checks that all four were set.
 * run then computes the diff with BaselineHelper.compareBaselines and saves it as a
 * ComparisonReport. Jobs get a hidden descriptor whose localized label uses the same key that
 * getName returns.
 */
package com.cydevia.alm.tracker.internal.baseline;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IBaselineDiff;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.spi.HiddenJobDescriptor;
import com.cydevia.platform.jobs.spi.service.JobStatus;
import com.cydevia.platform.persistence.PException;

import java.io.File;

public class BaselineJobUnitFactory implements IJobUnitFactory {
    private static final String JOB_LABEL;
    static {
        JOB_LABEL = Localization.getString("cydevia.jobs.baselines.compare");
    }

    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        return new BaselineJobUnit(name, this);
    }

    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        return new HiddenJobDescriptor(JOB_LABEL, jobUnit);
    }

    @Override
    public String getName() {
        return "cydevia.jobs.baselines.compare";
    }

    /**
     * Holds the settings for one comparison; fields stay null until their setters run, and the
     * setters check for null arguments only when assertions are enabled.
     */
    private class BaselineJobUnit implements IBaselineJobUnit {
        private IContextService contextService = (IContextService) PlatformContext.getPlatform().lookupService(
                IContextService.class);

        private String secondRevision;

        private IProject project;

        private String firstRevision;

        private IUser author;

        private ILogger logger;

        private IJob job;

        private final String name;

        private final IJobUnitFactory creator;

        public BaselineJobUnit(String name, IJobUnitFactory baselineJobUnitFactory) {
            this.name = name;
            creator = baselineJobUnitFactory;
        }

        /**
         * A missing value raises GenericJobException naming the setter that was not called; checks
         * run in the order project, first revision, second revision, author, so only the first
         * missing one is reported.
         */
        public void activate() throws GenericJobException {
            if (project == null) {
                throw new GenericJobException("setProject was not called");
            }
            if (firstRevision == null) {
                throw new GenericJobException("setFirstRevision was not called");
            }
            if (secondRevision == null) {
                throw new GenericJobException("setSecondRevision was not called");
            }
            if (author == null) {
                throw new GenericJobException("setAuthor was not called");
            }
        }

        @Override
        public IJobUnitFactory getCreator() {
            return creator;
        }

        @Override
        public IJob getJob() {
            return job;
        }

        public ILogger getLogger() {
            return logger;
        }

        public String getName() {
            return name;
        }

        public int getPriority() {
            return 0;
        }

        @Override
        public IContext getScope() {
            // Scope comes from the project's context id, so this needs setProject first; a context
            // passed to setScope has no effect here.
            return this.contextService.getContextforId(project.getContextId());
        }

        /**
         * Reports one unit of work at priority 0.
         */
        public int getWorkLength() {
            return 1;
        }

        /**
         * The diff is computed before the report is built, with progress passed on so
         * BaselineHelper reports each category as a subtask. The revisions go in as firstRevision
         * then secondRevision, so created and deleted objects are relative to the first. A
         * PException from either step gives a FAILED status carrying the exception, while any
         * other exception propagates out of run.
         */
        public IJobStatus run(IProgressMonitor progress) {
            try {
                progress.setTaskName("Calculate baseline diff");
                IBaselineDiff diff = BaselineHelper.compareBaselines(project, firstRevision, secondRevision, progress);
                progress.setTaskName("Genarate baseline report and save");
                new ComparisonReport(null, project, author, "", diff, firstRevision, secondRevision).save();
            } catch (PException e) {
                return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, getJob(), "Baseline job failed", e);
            }
            return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_OK, getJob(), "Baseline job complete", null);
        }

        /**
         * The stored job is read through getJob when run builds its returned status.
         */
        public void setJob(IJob job) {
            assert (job != null);
            this.job = job;
        }

        public void setLogger(ILogger logger) {
            assert (logger != null);
            this.logger = logger;
        }

        /**
         * The scope and work directory arguments are discarded; scope always comes from the
         * project.
         */
        public void setScope(IContext context) {
        }

        public void setWorkDir(File workDir) {
        }

        @Override
        public void setAuthor(IUser author) {
            assert (author != null);
            this.author = author;
        }

        @Override
        public void setFirstRevision(String revision) {
            assert (revision != null);
            this.firstRevision = revision;
        }

        @Override
        public void setProject(IProject project) {
            assert (project != null);
            this.project = project;
        }

        @Override
        public void setSecondRevision(String revision) {
            assert (revision != null);
            this.secondRevision = revision;
        }

        @Override
        public IProject getProject() {
            return this.project;
        }
    }

}
