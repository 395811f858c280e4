package com.cydevia.alm.reports.web.js.portlet;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;

/**
 * Quality center for work items
 */
public class WorkItemsQCentre extends ReportPage {

    /**
     * creates the page
     * 
     * @param widget
     *            parent widget
     */
    public WorkItemsQCentre(JSPageWidgetEnum widget) {
        // Report page under the trackeranalysis id, backed by workitems-data with the given
        // overview HTML.
        super("trackeranalysis", "workitems-data", "html/workitems-qc-overview.html", widget);
    }
}
