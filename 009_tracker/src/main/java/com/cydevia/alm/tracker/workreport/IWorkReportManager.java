/*
 * Work reports within a context: supplies time-scale and grouping options, lists, fetches and
 * removes stored reports by file name, and starts report generation as a job from a configuration.
 */
package com.cydevia.alm.tracker.workreport;

import com.cydevia.platform.jobs.IJob;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.IOException;
import java.util.Collection;

public interface IWorkReportManager {
	
	public interface IOption {
		String getId();
		String getLabel();
		boolean isDefault();
	}
	
	Collection getTimeScaleOptions();
	Collection getGroupingOptions();
	
	Collection getWorkReports(IContextId contextId) throws IOException;
	IReport getWorkReport(IContextId contextId, String fileName) throws IOException;
	void removeWorkReport(IContextId contextId, String fileName) throws IOException;

	IJob startWorkReport(String workItemReportType, boolean archive, IWorkReportConfiguration configuration);

}
