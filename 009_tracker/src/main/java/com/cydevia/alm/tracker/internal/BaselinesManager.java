/*
 * Manages the baselines and baseline comparison reports of one project, using the data service
 * that the tracker service provides. Baselines are persistent "Baseline" objects that are looked
 * up by project id and base revision, and report storage is delegated to ComparisonReport. A
 * comparison runs as a background job. scheduleComparisonJob spawns the job and registers a state
 * listener that keeps the shared currentJob field in step with it. getRunningJob, isJobRunning and
 * getCurrentJobStatus read that field. The IDb dependency is member-injected at the end of the
 * constructor.
 */
package com.cydevia.alm.tracker.internal;

import com.google.inject.Inject;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.IBaselinesManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.baseline.ComparisonReport;
import com.cydevia.alm.tracker.internal.baseline.IBaselineJobUnit;
import com.cydevia.alm.tracker.model.IBaseline;
import com.cydevia.alm.tracker.model.IComparisonReport;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.spi.cache.DoNotSearchInBaselineContext;
import com.cydevia.subterra.index.IDb;

import java.util.List;

public class BaselinesManager implements IBaselinesManager {
	private ITrackerService trackerService;
	private IDataService dataService;
	private IProject project;
	
	/**
	 * Looked up during field initialization, so it is available before the constructor body runs.
	 */
	private final IJobService jobService = PlatformContext.getPlatform().lookupService(IJobService.class);
	/**
	 * Null when no comparison job is known to be running. The listener from scheduleComparisonJob
	 * sets and clears it, and getRunningJob also clears it once the job has left the running
	 * state.
	 */
	private IJob currentJob = null;
	
	private IDb db = null;

	@Inject
	public void setDB(IDb db) {
		this.db = db;
	}

	public BaselinesManager(ITrackerService trackerService, IProject project) {
		assert (trackerService != null && project != null);
		
		this.trackerService = trackerService;
		this.dataService = trackerService.getDataService();
		this.project = project;
		// Injection runs after the other fields are assigned; db stays null until setDB is called
		// here.
		GuicePlatform.getGlobalInjector().injectMembers(this);
	}

	@Override
	public IBaseline createBaseline(String name, String description, String revision, IUser author) {
		// The revision is stored both as id and as baseRevision, so getRevisionBaseline(revision)
		// later finds this baseline through its baseRevision.
		IBaseline baseline = (IBaseline) dataService.createInstance("Baseline");

		baseline.setValue("project", project);
		baseline.setValue("id", revision);
		baseline.setValue("name", name);
		baseline.setValue("description", description);
		baseline.setValue("baseRevision", revision);
		baseline.setValue("author", author);
		
		return baseline;
	}

	@Override
	public void deleteBaseline(final IBaseline baseline) {
		dataService.delete(baseline);
	}

	@Override
	public void deleteExistingReport(String reportId) {
		ComparisonReport.delete(project, reportId);
	}

	@Override
	public IPObjectList getBaselines() {
		// The search is wrapped in doOutsideBaseline, and resolveAll loads every listed baseline
		// before the list is handed back.
		return dataService.doOutsideBaseline(new RunnableWEx<IPObjectList>() {

			@Override
			public IPObjectList runWEx() throws Exception {
				final IPObjectList result = dataService.searchInstances("Baseline", "project.id:\""+project.getId()+"\"", "~baseRevision.created");
				
				result.resolveAll();
				
				return result;
			}
		});
	}

	@Override
	public String getCurrentJobStatus() {
		IJob runningJob = getRunningJob();
		if (runningJob == null)
			return null;
		
		// Completeness is a fraction that the cast truncates. For example, 0.427 becomes 42,
		// giving "task (42%)", and 0.999 gives 99%.
		int percent = (int) (runningJob.getCompletness() * 100); 
		return runningJob.getCurrentTaskName() + " ("+percent+"%)";
	}

	@Override
	public IComparisonReport getExistingReport(String reportId) {
		ComparisonReport comparisonReport = new ComparisonReport(trackerService, project, reportId);
		// A report counts as existing only when it has a report message; otherwise the caller gets
		// null.
		return (comparisonReport.getReportMessage() != null) ? comparisonReport : null; 
	}

	@Override
	public IBaseline getRevisionBaseline(String revision) {
		return searchBaseline(dataService, project, revision);
	}

	/**
	 * Static so it can be used with any data service. It matches both project id and base revision
	 * and returns the first hit, or null when nothing matches.
	 */
	public static IBaseline searchBaseline(IDataService ds, IProject project, String revision) {
		String query = ds.getQueryHelper().andQuery("project.id:\""+project.getId()+"\"", "baseRevision:\""+revision+"\"");
		IPObjectList list = ds.searchInstances("Baseline", query, null);
		if (list.isEmpty())
			return null;
		
		return (IBaseline) list.get(0);
	}

	@Override
	public boolean isJobRunning() {
		if (getRunningJob() != null)
			return true;
		
		return false;
	}

	public IJob getRunningJob() {
		// Returns null when no job was recorded or the recorded one has stopped running.
		if (currentJob != null) {
			// Actually may be already stopped and the listener that should reset to null will be fired later 
			if (!JobState.STATE_RUNNING.equals(currentJob.getState())) {
				currentJob = null;
			}
		}
		
		return currentJob;
	}

	@Override
	public IComparisonReport[] listExistingReports() {
		List list = ComparisonReport.listReports(project, trackerService);
		// The raw list is copied into a typed array, so every element must be an
		// IComparisonReport.
		return (IComparisonReport[]) list.toArray(new IComparisonReport[list.size()]);
	}

	@Override
	public IJob scheduleComparisonJob(String firstRevision, String secondRevision, IUser author) {
		try {
			// The unit comes from the factory registered under "cydevia.jobs.baselines.compare"
			// and must implement IBaselineJobUnit. For revisions 10 and 20 the job is named
			// "Baseline report 10-20".
			final IBaselineJobUnit unit = (IBaselineJobUnit) jobService.getJobUnitRepository().getJobUnitFactory("cydevia.jobs.baselines.compare").createJobUnit("Baseline report "+firstRevision+"-"+secondRevision);
			unit.setFirstRevision(firstRevision);
			unit.setSecondRevision(secondRevision);
			unit.setProject(project);
			unit.setAuthor(author);
			
			// Forgets any earlier job; the new job is recorded only when its listener sees it
			// running.
			currentJob = null;
			
			final IJob job = jobService.getJobManager().spawnJob(unit, null);
			// The listener is attached before schedule() so that the transition to running is not
			// missed.
			job.addJobStateListener(new IJobStateListener() {
				@Override
				public void stateChanged(IJob j, JobState state) {
					// Events for any other job are ignored.
					if (j == job) {
						if (JobState.STATE_RUNNING.equals(state)) {
							currentJob = j;
						} else if (JobState.STATE_ABORTED.equals(state) || JobState.STATE_FINISHED.equals(state)) {
							currentJob = null;
							// After abort or finish the listener detaches itself so it does not
							// keep firing.
							job.removeJobStateListener(this);
						}
					}
				}
			});
			job.schedule();
			
			return job;
		} catch (GenericJobException e) {
			// Job framework failures are rethrown unchecked, wrapped in WrapperException.
			throw new WrapperException(e);
		}
	}

	@Override
	public boolean isHistoryAvailable() {
		// History is reported as available only outside a DoNotSearchInBaselineContext, and only
		// when the injected database says so.
		if (!DoNotSearchInBaselineContext.isIn() && db.isHistoryAvailable()) {
			return true;
		}
		return false;
	}

}
