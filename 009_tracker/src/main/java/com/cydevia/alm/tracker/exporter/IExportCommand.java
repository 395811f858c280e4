/*
 * An export step that is given a logger, a configuration and an output stream, is then run by
 * execute, and reports an OK or FAILED status with a message.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.platform.jobs.ILogger;

import java.io.OutputStream;

public interface IExportCommand {
	
	public interface IExportResult {
		
		public enum Status {
			OK,
			FAILED
		}
		
		Status getStatus();
		
		String getMessage();
		
	}

	void setLogger(ILogger logger);
	
	void setConfiguration(IExportConfiguration config);
	
	void setOutputStream(OutputStream out);
	
	void execute() throws Exception;
	
	IExportResult getResult();
}
