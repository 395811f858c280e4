/*
 * A generic report page whose report location comes from the navigation sub-path, with the
 * calculation and target read from the request parameters. setParameters stores the scope and
 * parameters, starts the read-permission check, and then fills in calculation, location and
 * target. getSubPath returns the location, so the same path is used to navigate back to this
 * report. Both RPC hooks are overridden to use this class's own service proxy: refresh sends no
 * factbases, and update passes the caller's callback through unchanged.
 */
package com.cydevia.alm.reports.web.js.portlet;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.reports.web.js.IPolicyChecker;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.alm.ui.client.reports.ReportsDataService;
import com.cydevia.alm.ui.client.reports.ReportsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Map;

public class ShowReportPage extends Report2Page {
    /**
     * A proxy of its own, prepared with CydeviaRPCRB.setTo like the one in ReportPage.
     */
    private ReportsDataServiceAsync reportsService = (ReportsDataServiceAsync)CydeviaRPCRB.setTo(GWT.create(ReportsDataService.class));

    public ShowReportPage(JSPageWidgetEnum widgetEnum) {
        super(widgetEnum);
    }

    @Override
    public void setParameters(PortalSiteContext ctx, String subPath, Map<String, String> parameters) {
        this.scope = ctx.getScope();
        this.parameters = parameters;
        policyChecker.init(scope);
        policyChecker.addListener(new IPolicyChecker.Listener() {
            @Override
            public void stateUpdated(IPolicyChecker checker) {
                // Without read permission the page shows an access-denied message; otherwise a
                // refresh loads the report.
                if (!policyChecker.canRead()) {
                    showMessage(Localization.getString("definition.accessDenied"));
                } else {
                    runReportRefresh();
                }
            }
        });
        policyChecker.callCheck();
        // With no parameters map, calculation and target both become null.
        this.calculation = parameters != null ? parameters.get("calculation") : null;
        this.reportLocation = subPath;
        this.target = null;
        if (parameters != null){
            this.target = parameters.get("target");
        }
    }

    @Override
    public String getSubPath() {
        return reportLocation;
    }

    @Override
    protected void runReportRefresh(RPCRegisteredCallback<ReportData> callback) throws Exception {
        // Sends null in place of factbases, so the service gets only the location and the
        // calculation.
        reportsService.getReportData(scope, reportLocation, calculation, null /*factbases*/, callback);
    }

    @Override
    protected void runReportUpdate(RPCRegisteredCallback<ReportData> callback) throws Exception {
        reportsService.updateReport(scope, calculation, callback);
    }
}
