/*
 * Job unit factory, registered as "tracker.import", that creates import job units and gives them a
 * localized job label. Each unit is configured through setters, checked in activate, and run by
 * the job framework. The run builds an import command from the factory, passes it the
 * configuration, logger and progress monitor, executes it, and maps the command's result or
 * exception onto a job status. Once the job is finished, the unit can derive an import result from
 * the job status if the command never stored one.
 */
package com.cydevia.alm.tracker.internal.importer;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.importer.IImportCommand;
import com.cydevia.alm.tracker.importer.IImportCommand.IImportResult;
import com.cydevia.alm.tracker.importer.IImportCommand.IImportResult.Status;
import com.cydevia.alm.tracker.importer.IImportCommandFactory;
import com.cydevia.alm.tracker.importer.IImportConfiguration;
import com.cydevia.alm.tracker.importer.IImporterDescriptor;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.ExceptionUtils;
import com.cydevia.core.util.exceptions.IUserFriendlyException;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.security.FieldReadDeniedContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobStatus.JobStatusType;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.service.JobStatus;

import org.jetbrains.annotations.NotNull;

public class ImportJobUnitFactory implements IJobUnitFactory {

	public static final String FACTORY_NAME = "tracker.import";

	/**
	 * Resolved once, when the class is loaded, so every descriptor shares the same label.
	 */
	private static final String JOB_LABEL = Localization.getString("cydevia.jobs.tracker.import");

	@Override
	public IJobUnit createJobUnit(String name) throws GenericJobException {
		return new ImportJobUnit(name, this);
	}

	@Override
	public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
		return new BasicJobDescriptor(JOB_LABEL, jobUnit);
	}

	@Override
	public String getName() {
		return FACTORY_NAME;
	}

	/**
	 * Holds its configuration in mutable fields set before activation; importResult is written by
	 * the run and read later through getImportResult.
	 */
	private static class ImportJobUnit extends AbstractJobUnit implements IImportJobUnit {

		private IUser author = null;
		private IImporterDescriptor descriptor = null;
		private IImportCommandFactory importCommandFactory = null;
		private IImportConfiguration configuration = null;
		private IImportResult importResult = null;

		public ImportJobUnit(String name, ImportJobUnitFactory creator) {
			super(name, creator);
		}

		@Override
		public void setAuthor(@NotNull IUser user) {
			this.author = user;
		}

		@Override
		public IUser getAuthor() {
			return this.author;
		}

		@Override
		public void setImporterDescriptor(@NotNull IImporterDescriptor descriptor) {
			this.descriptor = descriptor;
		}

		@Override
		public void setImportCommandFactory(@NotNull IImportCommandFactory commandFactory) {
			this.importCommandFactory = commandFactory;
		}

		@Override
		public void setImportConfiguration(@NotNull IImportConfiguration configuration) {
			this.configuration = configuration;
		}

		/**
		 * Fails activation if any of the three required collaborators is missing; the author is
		 * not checked, so it may stay null.
		 */
		@Override
		public void activate() throws GenericJobException {
			if (descriptor == null) {
				throw new GenericJobException("Importer descriptor was not set");
			}

			if (importCommandFactory == null) {
				throw new GenericJobException("Import command factory was not set");
			}

			if (configuration == null) {
				throw new GenericJobException("Import configuration was not set");
			}
		}

		@Override
		protected IJobStatus runInternal(IProgressMonitor progress) {
			// try-with-resources closes the context after the run, whether it returns normally or
			// throws.
			try (FieldReadDeniedContext fieldReadDeniedContext = new FieldReadDeniedContext()) {
				return doRunInternal(progress);
			}
		}

		/**
		 * Starts from OK and a null message so the final status reflects the command's result when
		 * no exception occurs.
		 */
		private IJobStatus doRunInternal(IProgressMonitor progress) {
			IJobStatus.JobStatusType statusType = JobStatusType.STATUS_TYPE_OK;
			String statusMessage = null;

			try {
				IImportCommand command = importCommandFactory.createImportCommand();
				command.setImportConfiguration(configuration);
				command.setLogger(getLogger());
				command.setProgressMonitor(progress);

				MeasureTime measureTime = new MeasureTime();
				command.execute();
				getLogger().info("Import finished in " + measureTime);

				importResult = command.getResult();

				// Any result status other than OK, not only FAILED, turns into a failed job
				// status.
				statusType = importResult.getStatus() == Status.OK
						? JobStatusType.STATUS_TYPE_OK
						: JobStatusType.STATUS_TYPE_FAILED;

				// Bold tags are stripped from the message; a null message stays null.
				statusMessage = importResult.getMessage() != null ? getCleanedMessage(importResult.getMessage()) : importResult.getMessage();
			} catch (Exception e) {
				// A cancelled run returns a cancelled status with the exception message, even if
				// the exception is unrelated to the cancellation, and importResult stays unset.
				if (progress.isCanceled()) {
					return getStatusCancelled(e.getMessage());
				} else {
					// With debug logging off, a user-friendly message is preferred and the
					// exception is not attached; with debug on, the full exception is always
					// attached to the status.
					if (!Logger.getLogger(this).isDebugEnabled()) {
						String userFriendlyMessage = null;
						if (e instanceof IUserFriendlyException) {
							userFriendlyMessage = e.getMessage();
						} else {
							userFriendlyMessage = ExceptionUtils.handleUserFriendlyExceptions(e);
						}
						// If no friendly message is found, this falls through to a failed status
						// that carries the raw exception.
						if (!ObjectUtils.emptyString(userFriendlyMessage)) {
							return new JobStatus(JobStatusType.STATUS_TYPE_FAILED, getJob(), userFriendlyMessage, null);
						}
					}
					return new JobStatus(JobStatusType.STATUS_TYPE_FAILED, getJob(), e.getMessage(), e);
				}
			}

			return new JobStatus(statusType, getJob(), statusMessage, null);
		}

		@NotNull
		private String getCleanedMessage(@NotNull String message) {
			// For example "<b>3</b> items" becomes "3 items"; other markup is left as is.
			return message.replaceAll("<b>", "").replaceAll("</b>", "");
		}

		private boolean isFinished() {
			IJob job = getJob();
			return job != null && (job.getState() == JobState.STATE_ABORTED || job.getState() == JobState.STATE_FINISHED);
		}

		@Override
		public IImportResult getImportResult() {
			// The result is filled in lazily only after the job has ended without the command
			// storing one, such as after an exception or cancellation. A null job status gives
			// FAILED with no message, and an OK job status gives OK.
			if (isFinished() && importResult == null) {
				Status importStatus = Status.FAILED;
				String message = null;

				IJobStatus status = getJob().getStatus();

				if (status != null) {
					importStatus = status.getType() == JobStatusType.STATUS_TYPE_OK
							? Status.OK
							: Status.FAILED;

					message = status.getMessage();
				}

				// Cached in the field, so later calls return this same object instead of building
				// a new one.
				importResult = new ImportResult(importStatus, message);
			}

			return importResult;
		}

	}

}
