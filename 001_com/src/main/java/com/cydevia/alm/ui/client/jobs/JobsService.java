/*
 * GWT RPC interface served at the "JobsService" path relative to the module base. It lets the
 * client cancel jobs, list jobs as tree data, load job instances by id, and read or trigger job
 * schedules, all within an IScope. JobsServiceAsync is its callback-based counterpart.
 */
package com.cydevia.alm.ui.client.jobs;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJobSchedule;
import com.cydevia.portal.monitor.internal.shared.jobs.JobsTreeData;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

@RemoteServiceRelativePath("JobsService")
public interface JobsService extends RemoteService {

	void cancelJob(String jobId);
	void removeFinishedJobs(IScope scope, long spentTime);
	JobsTreeData getJobs(IScope scope, String jobId, String filter, int size);
	/**
	 * The LinkedHashMap keeps the server's insertion order when iterated on the client.
	 */
	LinkedHashMap<String, JSJob> loadInstances(List<String> jobIds, String prefix);
	ArrayList<JSJobSchedule> getJobSchedules(IScope scope);
	void sheduleNow(IScope scope, ArrayList<JSJobSchedule> schedules);

}
