/*
 * A QCentre page that shows the URL given by a subclass, opening it each time parameters are set,
 * after the base class has handled them.
 */
package com.cydevia.alm.reports.web.js.portlet;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.Map;

public abstract class ReportPages extends QCentre {
    public ReportPages(String calculation, boolean autoOpen, JSPageWidgetEnum structureType) {
        // Always passes true and false to QCentre whatever autoOpen is.
        super(calculation, true, false, structureType);
    }

    @Override
    public void setParameters(PortalSiteContext ctx, String subPath, Map<String, String> parameters) {
        // The base class applies the context first, so getReportURL can depend on it.
        super.setParameters(ctx, subPath, parameters);
        showReport();
    }

    protected abstract String getReportURL();

    private void showReport() {
        showURL(getReportURL(), OVERVIEW);
    }
}
