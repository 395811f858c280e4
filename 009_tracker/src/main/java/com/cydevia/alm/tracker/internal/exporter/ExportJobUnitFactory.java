/*
 * Runs tracker exports as platform jobs: the factory creates an ExportJobUnit, the caller gives it
 * an exporter descriptor, an export command factory and a configuration, and activate checks they
 * are present and registers the shared state listener on the job. Running the unit has a fresh
 * export command stream its output into a result file under the job's work directory. When the job
 * finishes or is aborted, the listener drops the unit's configuration. After that, getResult
 * reopens the file and getExportResult reports what the command returned, or FAILED if it returned
 * nothing.
 */
package com.cydevia.alm.tracker.internal.exporter;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.exporter.IExportCommand;
import com.cydevia.alm.tracker.exporter.IExportCommandFactory;
import com.cydevia.alm.tracker.exporter.IExportConfiguration;
import com.cydevia.alm.tracker.exporter.IExporterDescriptor;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.IUserFriendlyException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.security.FieldReadDeniedContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.service.JobStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import org.jetbrains.annotations.NotNull;

public class ExportJobUnitFactory implements IJobUnitFactory {

    public static final String FACTORY_NAME = "tracker.export";

    /**
     * Resolved once, when the class is initialised, and shared by every descriptor this factory
     * builds.
     */
    private static final String JOB_LABEL = Localization.getString("cydevia.jobs.tracker.export");

    /**
     * Each call returns a new, unconfigured unit bound to this factory as its creator.
     */
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        return new ExportJobUnit(name, this);
    }

    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        return new BasicJobDescriptor(JOB_LABEL, jobUnit);
    }

    public String getName() {
        return FACTORY_NAME;
    }

    /**
     * One listener instance serves every unit of this factory; activate adds it to each job, and
     * jobs whose unit is some other type are ignored.
     */
    protected IJobStateListener jobStateListener = new IJobStateListener() {
        @Override
        public void stateChanged(IJob job, JobState state) {
            if (!(job.getJobUnit() instanceof ExportJobUnit)) {
                return;
            }
            ExportJobUnit jobUnit = (ExportJobUnit) job.getJobUnit();

            // Only the two terminal states release the configuration; other state changes leave
            // the unit untouched.
            if (state == JobState.STATE_FINISHED || state == JobState.STATE_ABORTED) {
                jobUnit.finalizeJob();
            }
        }
    };

    private class ExportJobUnit extends AbstractJobUnit implements IExportJobUnit {

        private static final String RESULT_PATH = "result";

        private IUser author = null;

        private IExporterDescriptor descriptor = null;

        private IExportConfiguration configuration = null;

        /**
         * Copied when the configuration is set, so getExportCharset still answers after
         * finalizeJob has nulled the configuration.
         */
        private String exportCharset = null;

        private IExportCommandFactory exportCommandFactory;

        private IExportCommand.IExportResult exportResult;

        public ExportJobUnit(String name, IJobUnitFactory creator) {
            super(name, creator);
        }

        @Override
        public void setAuthor(@NotNull IUser author) {
            this.author = author;
        }

        @Override
        public IUser getAuthor() {
            return this.author;
        }

        @Override
        public void setExporterDescriptor(@NotNull IExporterDescriptor descriptor) {
            this.descriptor = descriptor;
        }

        @Override
        public IExporterDescriptor getExporterDescriptor() {
            return this.descriptor;
        }

        @Override
        public void setExportCommandFactory(@NotNull IExportCommandFactory exportCommandFactory) {
            this.exportCommandFactory = exportCommandFactory;
        }

        @Override
        public void setExportConfiguration(@NotNull IExportConfiguration configuration) {
            this.configuration = configuration;
            this.exportCharset = configuration.getCharset();
        }

        @Override
        public String getExportCharset() {
            return this.exportCharset;
        }

        @Override
        public void activate() throws GenericJobException {
            // Callers must call the three setters before activation; the author is not checked, so
            // it may stay null.
            if (this.descriptor == null) {
                throw new GenericJobException("Exporter descriptor was not set");
            }

            if (this.exportCommandFactory == null) {
                throw new GenericJobException("Export command factory was not set");
            }

            if (this.configuration == null) {
                throw new GenericJobException("Export configuration was not set");
            }

            // The listener is registered only once all checks have passed, so a unit that fails
            // activation never gets finalized through it.
            getJob().addJobStateListener(jobStateListener);
        }

        @Override
        protected IJobStatus runInternal(IProgressMonitor progressMonitor) {
            // The export runs inside a FieldReadDeniedContext, which is closed afterwards
            try (FieldReadDeniedContext context = new FieldReadDeniedContext()) {
                return doRunInternal();
            }
        }

        @NotNull
        private IJobStatus doRunInternal() {
            // The path is the work directory, then "result", then the descriptor's file name; for
            // a file name "items.csv" the output goes to workDir/result/items.csv.
            File result = getResultFile();
            OutputStream out = null;
            try {
                // The result directory may not exist yet in a fresh work directory, so it is
                // created before the stream is opened.
                FileHelper.mkdirs(result.getParentFile());
                out = new FileOutputStream(result);
                IExportCommand exportCommand = this.exportCommandFactory.createExportCommand();
                exportCommand.setConfiguration(this.configuration);
                exportCommand.setLogger(getLogger());
                exportCommand.setOutputStream(out);

                exportCommand.execute();

                // Stored only when execute returns normally; any exception leaves exportResult
                // null, which getExportResult later turns into FAILED.
                this.exportResult = exportCommand.getResult();
            } catch (Exception e) {
                // With debug logging on, the friendly conversion is skipped and the status always
                // carries the full exception.
                if (!Logger.getLogger(this).isDebugEnabled()) {
                    // Get friendly messages
                    String message = null;

                    if (e instanceof IUserFriendlyException) {
                        message = e.getMessage();
                    } else {
                        message = ExceptionUtils.handleUserFriendlyExceptions(e);
                    }

                    // if exception was converted to some user-friendly message
                    if (!ObjectUtils.emptyString(message)) {
                        // create error job status without exception stack trace
                        return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, getJob(), message, null);
                    }
                    // else just go forward to creating a status with a full stack trace
                }

                // Reached with debug on, or when no friendly message could be derived from the
                // exception.
                return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, getJob(), e.getMessage(), e);
            } finally {
                // out stays null when creating the directory or opening the file failed; a failure
                // to close is only logged and does not change the status already chosen.
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        Logger.getLogger(this).warn("Failed to close file output stream: " +
                                                    result.getAbsolutePath(), e);
                    }
                }
            }
            // Only reached when the try block completed without an exception.
            return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_OK, getJob(), null, null);
        }

        private File getResultFile() {
            return new File(getWorkDir(), RESULT_PATH + File.separator + this.descriptor.getFileName());
        }

        /**
         * Opens a new stream on every call, which the caller must close; returns null when the
         * file does not exist, for instance when the export failed before the file was opened.
         */
        @Override
        public InputStream getResult() {
            try {
                return new FileInputStream(getResultFile());
            } catch (FileNotFoundException e) {
                return null;
            }
        }

        /**
         * A unit without a job, or whose job has not reached a terminal state, counts as not
         * finished.
         */
        private boolean isFinished() {
            IJob iJob = getJob();
            if (iJob != null && (iJob.getState() == JobState.STATE_ABORTED || iJob.getState() == JobState.STATE_FINISHED)) {
                return true;
            }

            return false;
        }

        @Override
        public IExportCommand.IExportResult getExportResult() {
            // A job that ended without storing a result gets a FAILED result with no details; it
            // is cached, so later calls return the same object. While the job is still running,
            // null is returned.
            if (isFinished() && this.exportResult == null) {
                this.exportResult = new ExportResult(IExportCommand.IExportResult.Status.FAILED, null);
            }
            return this.exportResult;
        }

        /**
         * Called by the state listener on finish or abort; author, descriptor and exportResult are
         * kept so the results stay readable.
         */
        public void finalizeJob() {
            this.configuration = null;
        }
    }

}
