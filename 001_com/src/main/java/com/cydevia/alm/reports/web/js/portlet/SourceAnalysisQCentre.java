/*
 * A ReportPage for the source-analysis report with a fixed calculation, factbase and HTML
 * location.
 */
package com.cydevia.alm.reports.web.js.portlet;

import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;

public class SourceAnalysisQCentre extends ReportPage {
    public SourceAnalysisQCentre(JSPageWidgetEnum pageId) {
        // The arguments are the calculation name, the single factbase and the report location.
        super("sourceanalysis-aggregate", "source-analysis", "html/source-analysis.html", pageId);
    }
}
