/*
 * Callback form of JobsService that the GWT client calls. Each method takes the same parameters in
 * the same order plus a trailing AsyncCallback for the sync return type. Parameter names differ
 * from the sync interface in places, but only types and order must line up.
 */
package com.cydevia.alm.ui.client.jobs;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJobSchedule;
import com.cydevia.portal.monitor.internal.shared.jobs.JobsTreeData;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public interface JobsServiceAsync {
  /**
   * Void callbacks receive null on success and report failure only through onFailure.
   */
  void cancelJob(java.lang.String jobId, AsyncCallback<Void> callback);
  void getJobSchedules(IScope scope, AsyncCallback<ArrayList<JSJobSchedule>> callback);
  void getJobs(IScope scope, java.lang.String jobId, java.lang.String options, int limit, AsyncCallback<JobsTreeData> callback);
  void loadInstances(List<String> jobIds, String contextId, AsyncCallback<LinkedHashMap<String, JSJob>> callback);
  void removeFinishedJobs(IScope scope, long options, AsyncCallback<Void> callback);
  void sheduleNow(IScope scope, ArrayList<JSJobSchedule> schedules, AsyncCallback<Void> callback);
}
