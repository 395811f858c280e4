/*
 * Report portlet that shows a repository overview panel for the scope of the current top-level
 * navigation context. The scope is read when the report panel is initialized.
 */
package com.cydevia.alm.tracker.web.js.internal;

import com.cydevia.alm.reports.web.js.RepositoryOverviewPanel;
import com.cydevia.alm.reports.web.js.portlet.ReportPortlet;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;

public class RepositoryOverviewPortlet extends ReportPortlet {

    protected RepositoryOverviewPanel panel;

    @Override
    protected void initializeReportPanel() {
        IScope scope = NavigationControler.getTopInstance().getCurrentContext().getScope();
        panel = new RepositoryOverviewPanel(scope);
    }

}
