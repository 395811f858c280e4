package com.cydevia.alm.tracker.importer;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.jobs.IJob;

/**
 * An import started by the import manager, followed through its job.
 */
public interface IImportInfo {

	/**
	 * The id by which IImportManager.getImport finds this import.
	 */
	String getImportId();

	IUser getAuthor();

	IJob getJob();

	IImportCommand.IImportResult getImportResult();

	boolean isFinished();

	boolean isSuccessful();
}
