/*
 * Handle for one export run: its ID, whether it has finished and succeeded, its content, its
 * result, its author and its job.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.jobs.IJob;

import java.io.InputStream;

public interface IExport {
	
	String getExportId();
	
	boolean isFinished();
	
	boolean isSuccessful();
	
	InputStream getResult();
	
	IExportCommand.IExportResult getExportResult();
	
	IUser getAuthor();
	
	IJob getJob();

}
