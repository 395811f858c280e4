/*
 * Shows a facts-and-figures report. The base ReportPanel is set up from the request's calculation
 * and location. runReportRefresh asks the reports data service for data using the panel's scope
 * and the stored request, and showReport puts the returned reportData into the report div as HTML.
 */
package com.cydevia.alm.reports.web.js;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.reports.shared.FactsFiguresRequest;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.ui.client.reports.ReportsDataService;
import com.cydevia.alm.ui.client.reports.ReportsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.navigation.IScope;

public class FactsPanel extends ReportPanel {

    private FactsFiguresRequest request;    
    private ReportsDataServiceAsync reportsService=CydeviaRPCRB.setTo(GWT.create(ReportsDataService.class));
    
    public FactsPanel(IScope scope, FactsFiguresRequest request) {
        // The request must be non-null, since its fields are read before it is stored.
        super(scope, request.calculation, null, request.location);
        this.request=request;
    }

    @Override
    protected void runReportRefresh(RPCRegisteredCallback<ReportData> callback) throws Exception {
        reportsService.getFactFiguresData(scope, request, callback);
    }

    @Override
    protected void showReport(ReportData data) {
       // The server's string is inserted as HTML content, not as text.
       reportDiv.setHTMLContent(data.reportData);
    }

}
