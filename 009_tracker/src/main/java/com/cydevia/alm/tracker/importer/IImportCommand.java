package com.cydevia.alm.tracker.importer;

import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;

/**
 * An import run: the setters supply logger, progress monitor and configuration, then execute
 * reads the input and getResult reports OK or FAILED with an optional message.
 */
public interface IImportCommand {

	/**
	 * Status and optional message of a run; IWorkItemImportResult extends it with counts of the
	 * work items created and updated.
	 */
	public interface IImportResult {

		public enum Status {
			OK,
			FAILED
		}

		Status getStatus();

		String getMessage();

	}

	void setLogger(ILogger logger);

	void setProgressMonitor(IProgressMonitor progress);

	void setImportConfiguration(IImportConfiguration config);

	void execute() throws Exception;

	/**
	 * Null until execute has produced a result.
	 */
	IImportResult getResult();
}
