/*
 * Passes each report RPC call straight to a static provider method with the same arguments and
 * returns that result unchanged. Most calls go to ReportsProvider, and any exception they raise
 * reaches the RPC layer. The two overview calls go to RepositoryOverviewDataProvider and
 * TrackerOverviewDataProvider instead, and they replace any exception with a newly constructed,
 * empty data object.
 */
package com.cydevia.alm.ui.server.reports;

import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
import com.cydevia.alm.reports.server.ReportsProvider;
import com.cydevia.alm.reports.server.RepositoryOverviewDataProvider;
import com.cydevia.alm.reports.server.TrackerOverviewDataProvider;
import com.cydevia.alm.reports.shared.ArtifactReportsData;
import com.cydevia.alm.reports.shared.FactsFiguresRequest;
import com.cydevia.alm.reports.shared.ProjectReportData;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.reports.shared.ReportPolicyData;
import com.cydevia.alm.reports.shared.RepositoryOverviewData;
import com.cydevia.alm.reports.shared.TestingData;
import com.cydevia.alm.reports.shared.TrackerOverviewData;
import com.cydevia.alm.reports.shared.TrendChartRequest;
import com.cydevia.alm.ui.client.reports.ReportsDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.ArrayList;
import java.util.LinkedHashMap;

public class ReportsDataServiceImpl extends RPCServlet implements ReportsDataService {

    @Override
    public ReportPolicyData checkPolicy(IScope scope) {
        // Holds no state of its own, so every call depends only on its arguments and what
        // ReportsProvider returns.
        return ReportsProvider.checkPolicy(scope);
    }

    @Override
    public ProjectReportData getProjectReport(PortalSiteContext context, String reportId) {
        return ReportsProvider.getProjectReport(context, reportId);
    }

    @Override
    public LinkedHashMap<JSBuildArtifact, ArrayList<ReportData>> getProjectReports(PortalSiteContext context) {
        return ReportsProvider.getProjectReports(context);
    }

    @Override
    public ArtifactReportsData getReports(String artifactUri) {
        return ReportsProvider.getReports(artifactUri);
    }

    @Override
    public TestingData getTestingData(PortalSiteContext context) {
        return ReportsProvider.getTestingData(context);
    }

    @Override
    public ReportData getReportData(IScope scope, String reportLocation, String calculation, String[] factbases) {
        // The factbases array is handed on as given, with no copy or check.
        return ReportsProvider.getReportData(scope, reportLocation, calculation, factbases);
    }

    @Override
    public ReportData updateReport(IScope scope, String calculation) {
        return ReportsProvider.updateReport(scope, calculation);
    }

    @Override
    public ReportData getTrendReportData(IScope scope, TrendChartRequest request) {
        return ReportsProvider.getTrendReportData(scope, request);
    }

    @Override
    public ReportData getFactFiguresData(IScope scope, FactsFiguresRequest request) {
        return ReportsProvider.getFactFiguresData(scope, request);
    }

    @Override
    public ReportData getReport2Data(String artifactUri, String reportLocation, String calculation) {
        // The report2 variants identify the target by artifact URI rather than by scope.
        return ReportsProvider.getReport2Data(artifactUri, reportLocation, calculation);
    }

    @Override
    public ReportData updateReport2(String artifactUri, String calculation, boolean integration) {
        // The integration flag is passed through unchanged for ReportsProvider to interpret.
        return ReportsProvider.updateReport2(artifactUri, calculation, integration);
    }

    @Override
    public RepositoryOverviewData getRepoOverviewData(IScope scope) {
        try {
            // Any exception, checked or unchecked, is caught without logging, and a default
            // RepositoryOverviewData is returned, so the client receives an empty overview instead
            // of an error.
            return RepositoryOverviewDataProvider.getReportData(scope);
        } catch (Exception e) {
            return new RepositoryOverviewData();
        }
    }

    @Override
    public TrackerOverviewData getTrackerOverviewData(IScope scope) {
        try {
            // As with the repository overview, any exception is caught without logging, and a
            // default TrackerOverviewData is returned.
            return TrackerOverviewDataProvider.getReportData(scope);
        } catch (Exception e) {
            return new TrackerOverviewData();
        }
    }

}
