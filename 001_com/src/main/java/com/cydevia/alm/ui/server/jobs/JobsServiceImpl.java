/*
 * Exposes job operations to remote clients by forwarding each call to the static methods of
 * JobsDataProvider and returning its result unchanged. The loading calls and sheduleNow put the
 * provider call in the executeImpl() of an anonymous TransactionalExecuter and return what
 * execute() yields. cancelJob and removeFinishedJobs call the provider directly, without that
 * wrapper. The class keeps no state of its own, so its calls need no particular order.
 */
package com.cydevia.alm.ui.server.jobs;

import com.cydevia.alm.ui.client.jobs.JobsService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.portal.monitor.internal.server.jobs.JobsDataProvider;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJob;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJobSchedule;
import com.cydevia.portal.monitor.internal.shared.jobs.JobsTreeData;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

public class JobsServiceImpl extends RPCServlet implements JobsService {

    @Override
    public void cancelJob(final String jobId) {
        // Called directly rather than through a TransactionalExecuter, unlike the loading methods
        // below.
        JobsDataProvider.cancelJob(jobId);
    }

    @Override
    public ArrayList<JSJobSchedule> getJobSchedules(final IScope scope) {
        return new TransactionalExecuter<ArrayList<JSJobSchedule>>() {
            @Override
            public ArrayList<JSJobSchedule> executeImpl() {
                return JobsDataProvider.getJobSchedules(scope);
            }
        }.execute();
    }

    @Override
    public JobsTreeData getJobs(final IScope scope, final String query, final String sort, final int fullLoadCount) {
        return new TransactionalExecuter<JobsTreeData>() {
            @Override
            public JobsTreeData executeImpl() {
                return JobsDataProvider.getJobs(scope, query, sort, fullLoadCount);
            }
        }.execute();
    }

    @Override
    public LinkedHashMap<String, JSJob> loadInstances(final List<String> ids, final String query){
        return new TransactionalExecuter<LinkedHashMap<String, JSJob>>() {
            @Override
            public LinkedHashMap<String, JSJob> executeImpl() {
                return JobsDataProvider.loadInstances(ids, query);
            }
        }.execute();
    }

    @Override
    public void removeFinishedJobs(final IScope scope, final long dataTimestamp) {
        // Like cancelJob, this passes the scope and timestamp straight to the provider, with no
        // TransactionalExecuter around the call.
        JobsDataProvider.removeFinishedJobs(scope, dataTimestamp);
    }

    @Override
    public void sheduleNow(final IScope scope, final ArrayList<JSJobSchedule> jobShedules) {
        // Typed as Void because the provider call returns nothing; executeImpl() must still return
        // a value, hence the null below.
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                JobsDataProvider.sheduleNow(scope, jobShedules);
                return null;
            }
          }.execute();
    }

}
