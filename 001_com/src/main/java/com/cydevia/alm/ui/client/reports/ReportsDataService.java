package com.cydevia.alm.ui.client.reports;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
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
 * The client side stub for the RPC service.
 */
@RemoteServiceRelativePath("ReportsDataService")
public interface ReportsDataService extends RemoteService {
	/**
	 * Check is it allowed to build reports
	 * 
	 * @param scope - JS scope on which we check policy
	 * @return policy
	 */
	ReportPolicyData checkPolicy(IScope scope);

	/**
	 * @param primarySite - site context of the request
	 * @return reports grouped by build artifact
	 */
	LinkedHashMap<JSBuildArtifact, ArrayList<ReportData>> getProjectReports(PortalSiteContext primarySite);

	/**
	 * The returned map is a LinkedHashMap, so clients see build artifacts in the order the server
	 * inserted them.
	 */
	TestingData getTestingData(PortalSiteContext primarySite);

	ProjectReportData getProjectReport(PortalSiteContext primarySite, String projectId);
	
	ArtifactReportsData getReports(String externalUri);

	/**
	 * fileId is an array because GWT-RPC serializes arrays and concrete collection types, not
	 * arbitrary interfaces.
	 */
	ReportData getReportData(IScope scope, String externalUri, String formId, String[] fileId);

	ReportData updateReport(IScope scope, String externalUri);

	ReportData getTrendReportData(IScope scope, TrendChartRequest request);

	ReportData getFactFiguresData(IScope scope, FactsFiguresRequest request);

	ReportData getReport2Data(String reportUri, String primaryArtifactUri, String formId);

	/**
	 * When force is true, the report is regenerated even if the server already holds a current
	 * copy.
	 */
	ReportData updateReport2(String externalUri, String formId, boolean force);

	/**
	 * Tracker and repository overviews are computed for the given scope, not for a site context.
	 */
	ReportData getTrackerOverviewData(IScope scope);
	ReportData getRepoOverviewData(IScope scope);
}
