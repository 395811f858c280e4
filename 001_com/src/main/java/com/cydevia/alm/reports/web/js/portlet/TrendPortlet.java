/*
 * Builds a trend chart panel from this portlet's preferences. Four preference keys fill fields of
 * the chart request directly, and every other preference is passed along as a chart property.
 */
package com.cydevia.alm.reports.web.js.portlet;

import com.cydevia.alm.reports.shared.TrendChartRequest;
import com.cydevia.alm.reports.web.js.TrendPanel;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Portlet showing a trend chart.
 */
public class TrendPortlet extends ReportPortlet {

    /**
     * creates the trend panel from the portlet preferences
     */
    @Override
    protected void initializeReportPanel() {
        // The scope comes from the top navigation instance's current context.
        IScope scope = NavigationControler.getTopInstance().getCurrentContext().getScope();
        TrendChartRequest request = new TrendChartRequest();

        request.calculation = preferences.getValue("calculation", null);
        request.location = preferences.getValue("reportPath", null);
        // When no "tags" preference is set, the default "7" is used.
        request.tags = preferences.getValue("tags", "7");
        request.properties = getChartProperties();
        request.items = preferences.getValues("items", null);

        panel = new TrendPanel(scope, request);
    }

    /**
     * The LinkedHashMap keeps the order in which preferences.getNames returns names. Keys already
     * copied into request fields are skipped so they are not sent twice.
     */
    private LinkedHashMap<String, String> getChartProperties() {
        LinkedHashMap<String, String> properties = new LinkedHashMap<String, String>();
        Iterator<String> names = preferences.getNames();
        while (names.hasNext()) {
            String name = names.next();
            if (name.equals("items") || name.equals("calculation") || name.equals("reportPath") || name.equals("tags")) {
                continue; // filter trend specific parameters
            }
            properties.put(name, preferences.getValue(name, null));
        }
        return properties;
    }
}
