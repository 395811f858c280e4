/*
 * Serves the web client's work report screens on the server: it checks the tracker policy for
 * permission, starts report jobs, deletes report files and lists the reports stored for a scope.
 * Each public method turns the client's IScope into a context id, looks up the work report manager
 * from the platform and converts the manager's results into JS transfer objects. Deleting reports
 * and loading the screen data both end by calling getWorkReports, so the client receives the
 * current list. File names coming from the client pass isPlainFileName before they reach the
 * manager.
 */
package com.cydevia.alm.tracker.web.internal.server;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.alm.tracker.web.server.transformer.TimePointTransformer;
import com.cydevia.alm.tracker.workreport.IReport;
import com.cydevia.alm.tracker.workreport.IWorkReportManager;
import com.cydevia.alm.tracker.workreport.WorkReportConfiguration;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.persistence.WrapperException;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.shared.JSDateOnly;
import com.cydevia.portal.shared.JSWorkReportData;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

public class WorkReportDataProvider {

	/**
	 * Looked up once when the class loads and shared by all callers; in this class it is used only
	 * for the permission check.
	 */
	private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(
			ITrackerService.class);

	public static Boolean canCreateWorkReport(IScope scope) {
		IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
		return trackerService.getTrackerPolicy().canCreateWorkReport(contextId);
	}

	/**
	 * A name that fails the plain-name check, or whose removal throws IOException, is logged and
	 * skipped, so one bad entry does not stop the rest; e.g. ["a.xls", "../b"] removes a.xls, logs
	 * ../b, then returns the list as it stands after the loop.
	 */
	public static ArrayList<JSWorkReportData.JSReport> deleteWorkReports(IScope scope, List fileNames) {
		IWorkReportManager workReportMgr = (IWorkReportManager) PlatformContext.getPlatform().lookupService(
				IWorkReportManager.class);
		IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
		for (Iterator iter = fileNames.iterator(); iter.hasNext();) {
			String fileName = (String) iter.next();
			if (!isPlainFileName(fileName)) {
				Logger.getLogger(WorkReportDataProvider.class).error(
						"Invalid work report name: name=" + fileName + ", context=" + contextId);
				continue;
			}
			try {
				workReportMgr.removeWorkReport(contextId, fileName);
			} catch (IOException e) {
				Logger.getLogger(WorkReportDataProvider.class).error(
						"Failed to delete work report: name=" + fileName + ", context=" + contextId);
			}
		}
		// Re-reads the stored reports, so entries whose removal failed still show up in the
		// result.
		return getWorkReports(scope);
	}

	/**
	 * Runs the report synchronously: it blocks in join until the job ends, then returns the job id
	 * when the final status is not OK and null when it finished OK. Any exception while starting
	 * or waiting is rethrown wrapped in WrapperException.
	 */
	public static String startWorkReport(IScope scope, String fileName, boolean overwrite,
			JSWorkReportData.JSWorkReportConfiguration config) {
		// Checked before any service lookup, so an invalid name never reaches the manager and
		// fails with IllegalArgumentException instead.
		if (!isPlainFileName(fileName)) {
			throw new IllegalArgumentException("Invalid work report name: " + fileName);
		}
		IWorkReportManager workReportMgr = (IWorkReportManager) PlatformContext.getPlatform().lookupService(
				IWorkReportManager.class);
		Properties props = new Properties();
		WorkReportConfiguration cfg = new WorkReportConfiguration(config.getTitle(), props);
		cfg.setContextId(PObjectDataProvider.scopeToContextId(scope));
		// Missing period bounds stay null on the configuration rather than being given defaults
		// here.
		cfg.setPeriodStart(config.getPeriodStart() != null ? config.getPeriodStart().getDate() : null);
		cfg.setPeriodEnd(config.getPeriodEnd()!= null ? config.getPeriodEnd().getDate() : null);
		cfg.setIncludeTimeline(config.includeTimeline);
		cfg.setTimeScale(config.getTimeScale());
		cfg.setIncludeWorkRecordList(config.includeWorkRecordList);
		cfg.setGroupings(config.getGroupings());
		// An empty or missing query leaves the configuration's own work items query untouched.
		if(!ObjectUtils.emptyString(config.getQuery())){
			cfg.setWorkItemsQuery(config.getQuery());
		}
		
		IJob job;
		try {
			job = workReportMgr.startWorkReport(fileName, overwrite, cfg);
			job.join();
		} catch (Exception e) {
			throw new WrapperException(e);
		}
		
		return job.getStatus().getType()!=IJobStatus.JobStatusType.STATUS_TYPE_OK ? job.getId() : null;
	}

	/**
	 * Builds everything the report dialog needs in one object: time scale and grouping options
	 * from the manager, the project's start, finish and time points when the scope resolves to a
	 * tracker project, and the current report list. If no tracker project is found, those three
	 * project values stay null.
	 */
	public static JSWorkReportData getWorkReportData(IScope scope) {
		IWorkReportManager workReportMgr = (IWorkReportManager) PlatformContext.getPlatform().lookupService(
				IWorkReportManager.class);
		ArrayList<JSWorkReportData.JSOption> timeScales = convertOptions(workReportMgr.getTimeScaleOptions());
		ArrayList<JSWorkReportData.JSOption> groupings = convertOptions(workReportMgr.getGroupingOptions());
		ArrayList<JSTimePoint> timePoints = null;
		JSDateOnly projectStart = null, projectFinish = null;
		ITrackerProject project = PObjectDataProvider.scopeToTrackerProject(scope);
		if(project!=null){
			projectStart = project.getStart()!=null ? JSDateOnly.parseDate(project.getStart().getDate()) : null;
			projectFinish = project.getFinish()!=null ? JSDateOnly.parseDate(project.getFinish().getDate()) : null;
			timePoints = (ArrayList<JSTimePoint>)new TimePointTransformer(null).transformPObjectListToJS(project.getTimePoints(), false, true);
		}
		ArrayList<JSWorkReportData.JSReport> workReports = getWorkReports(scope);
		
		return new JSWorkReportData(timeScales, groupings, timePoints, projectStart, projectFinish, workReports);
	}

	/**
	 * An IOException from the manager is rethrown as WrapperException here, whereas
	 * deleteWorkReports only logs it.
	 */
	public static ArrayList<JSWorkReportData.JSReport> getWorkReports(IScope scope) {
		IWorkReportManager workReportMgr = (IWorkReportManager) PlatformContext.getPlatform().lookupService(
				IWorkReportManager.class);
		try {
			IContextId contextId = PObjectDataProvider.scopeToContextId(scope);
			return toJSReports(workReportMgr.getWorkReports(contextId));
		} catch (IOException e) {
			throw new WrapperException(e);
		}
	}

	/**
	 * Keeps the manager's iteration order and copies only the file name and creation time of each
	 * IReport.
	 */
	private static ArrayList<JSWorkReportData.JSReport> toJSReports(Collection workReports) {
		ArrayList<JSWorkReportData.JSReport> result = new ArrayList<JSWorkReportData.JSReport>(workReports.size());
		for (Iterator iter = workReports.iterator(); iter.hasNext();) {
			IReport report = (IReport) iter.next();
			result.add(new JSWorkReportData.JSReport(report.getFileName(), report.getCreated()));
		}
		return result;
	}

	/**
	 * Accepts a name only if it is a single path segment: non-null, non-empty, with no '/' or
	 * '\\', and not "." or ".."; e.g. "q1.xls" passes, while "sub/q1.xls" and ".." fail.
	 */
	private static boolean isPlainFileName(String name) {
		return name != null && name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0
				&& !".".equals(name) && !"..".equals(name);
	}

	/**
	 * Maps each manager option to its id, label and default flag, in the manager's order.
	 */
	private static ArrayList<JSWorkReportData.JSOption> convertOptions(Collection options) {
		ArrayList<JSWorkReportData.JSOption> result = new ArrayList<JSWorkReportData.JSOption>(options.size());
		for (Iterator iter = options.iterator(); iter.hasNext();) {
			IWorkReportManager.IOption option = (IWorkReportManager.IOption) iter.next();
			result.add(new JSWorkReportData.JSOption(option.getId(), option.getLabel(), option.isDefault()));
		}
		return result;
	}

}
