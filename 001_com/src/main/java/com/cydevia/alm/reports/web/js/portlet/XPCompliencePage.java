package com.cydevia.alm.reports.web.js.portlet;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;

/**
 * Quality center for Agile Process
 */
public class XPCompliencePage extends ReportPage {

    /**
     * creates the page
     * 
     * @param widget
     *            parent widget
     */
    public XPCompliencePage(JSPageWidgetEnum widget) {
        // Report page under the processaudit id, using the project-level score check data and the
        // process audit index page.
        super("processaudit", "processaudit/project-level/score-check", "html/processaudit/index.html", widget);
    }
}
