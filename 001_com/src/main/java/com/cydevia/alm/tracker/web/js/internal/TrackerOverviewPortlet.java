/*
 * Report portlet whose panel is a tracker overview for the scope of the top navigation
 * controller's current context, read when the report panel is initialized.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.reports.web.js.TrackerOverviewPanel;
import com.cydevia.alm.reports.web.js.portlet.ReportPortlet;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;

public class TrackerOverviewPortlet extends ReportPortlet {

    protected TrackerOverviewPanel panel;

    @Override
    protected void initializeReportPanel() {
        IScope ips = NavigationControler.getTopInstance().getCurrentContext().getScope();
        this.panel = new TrackerOverviewPanel(ips);
    }

}
