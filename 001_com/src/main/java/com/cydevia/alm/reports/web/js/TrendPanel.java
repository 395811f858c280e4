package com.cydevia.alm.reports.web.js;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.reports.shared.TrendChartRequest;
import com.cydevia.alm.ui.client.reports.ReportsDataService;
import com.cydevia.alm.ui.client.reports.ReportsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.navigation.IScope;

/**
 * Report panel showing a trend chart: the report data comes from the trend request (calculation,
 * report location, tags, items and chart properties) instead of a plain report location.
 */
public class TrendPanel extends ReportPanel {

    /**
     * GWT RPC service
     */
    private final ReportsDataServiceAsync service = (ReportsDataServiceAsync) CydeviaRPCRB
            .setTo(GWT.create(ReportsDataService.class));

    private final TrendChartRequest request;

    public TrendPanel(IScope scope, TrendChartRequest request) {
        // The calculation and location are taken from the request, and the third argument is
        // passed as null.
        super(scope, request.calculation, null, request.location);
        this.request = request;
    }

    @Override
    protected void runReportRefresh(RPCRegisteredCallback<ReportData> callback) throws Exception {
        // The whole request is sent, so its tags, items and chart properties reach the server
        // along with the location.
        service.getTrendReportData(scope, request, callback);
    }
}
