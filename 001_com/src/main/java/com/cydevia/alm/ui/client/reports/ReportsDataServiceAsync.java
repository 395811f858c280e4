/*
 * Declares the asynchronous counterpart of the reports RPC interface used by client code. Each
 * method mirrors a ReportsDataService method with the same leading parameters and returns void.
 * The server's result or failure arrives through a trailing AsyncCallback typed with the
 * synchronous method's return type. GWT binds the generated proxy by matching the two interfaces,
 * so names, parameter order and types must stay in step with ReportsDataService.
 */
package com.cydevia.alm.ui.client.reports;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
import com.cydevia.alm.reports.shared.ArtifactReportsData;
import com.cydevia.alm.reports.shared.FactsFiguresRequest;
import com.cydevia.alm.reports.shared.ProjectReportData;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.reports.shared.ReportPolicyData;
import com.cydevia.alm.reports.shared.TestingData;
import com.cydevia.alm.reports.shared.TrendChartRequest;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * The async counterpart of <code>ReportsDataService</code>.
 */
public interface ReportsDataServiceAsync {
	void checkPolicy(IScope scope, AsyncCallback<ReportPolicyData> callback);

	void getTestingData(PortalSiteContext primarySite, AsyncCallback<TestingData> callback);

	void getProjectReport(PortalSiteContext primarySite, String projectId, AsyncCallback<ProjectReportData> callback);

	/**
	 * The result is a LinkedHashMap, so build artifacts keep the iteration order in which the
	 * server filled the map.
	 */
	void getProjectReports(PortalSiteContext primarySite, AsyncCallback<LinkedHashMap<JSBuildArtifact, ArrayList<ReportData>>> callback);

	void getReports(String externalUri, AsyncCallback<ArtifactReportsData> callback);

	/**
	 * fileId is an array, so several file identifiers travel in a single call.
	 */
	void getReportData(IScope scope, String externalUri, String formId, String[] fileId, AsyncCallback<ReportData> callback);

	void updateReport(IScope scope, String externalUri, AsyncCallback<ReportData> callback);
	
	void getTrendReportData(IScope scope, TrendChartRequest request, AsyncCallback<ReportData> callback);

	void getFactFiguresData(IScope scope, FactsFiguresRequest request, AsyncCallback<ReportData> callback);

	void getReport2Data(String reportUri, String primaryArtifactUri, String formId, AsyncCallback<ReportData> callback);

	/**
	 * force is passed unchanged to the synchronous method of the same name.
	 */
	void updateReport2(String externalUri, String formId, boolean force, AsyncCallback<ReportData> callback);

	void getTrackerOverviewData(IScope scope, AsyncCallback<ReportData> callback);
	void getRepoOverviewData(IScope scope, AsyncCallback<ReportData> callback);
}
