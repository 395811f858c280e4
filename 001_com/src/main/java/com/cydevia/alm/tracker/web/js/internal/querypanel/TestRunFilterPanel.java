/*
 * Builds a test-run filter toolbar from a free-text filter, a status selector, an execution-date
 * selector and a search button supplied by the caller. Each of the three components adds its own
 * query parts and reads or writes its own URL hash value. The panel stores these values under the
 * keys "status", "executed" and "query".
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.reina.web.js.widgets.toolbar.ToolbarContainer;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TestRunFilterPanel extends ToolbarContainer {

    private QPComponentTestRunOrPlanFilter filter;

    private QPComponentTestRunStatus status;

    private QPComponentExecutionDate date;

    public TestRunFilterPanel(ToolbarMergedButton searchButtonMerged) {
        super();

        filter = new QPComponentTestRunOrPlanFilter(Localization.getString("form.testrun.searchTestRuns"));
        filter.setFullSize();

        date = new QPComponentExecutionDate();

        status = new QPComponentTestRunStatus();

        addControlFullWidth(filter);
        addSplitter();
        addControl(status);
        addSplitter();
        addControl(date);
        addControl(searchButtonMerged);
    }
    
    public void addQueryParts(List<String> queryParts) {
        filter.addQueryParts(queryParts);
        status.addQueryParts(queryParts);
        date.addQueryParts(queryParts);
    }

    /**
     * Only non-default values are included, so the URL stays empty when every filter is at its
     * default. Insertion order (status, executed, query) is kept by the LinkedHashMap.
     */
    public Map<String, String> getParameters() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        String sState = status.getURLHashParam();
        if (!sState.equals(QPComponentTestRunStatus.ALL)) {
            params.put("status", sState);
        }
        String sDate = date.getURLHashParam();
        if (!sDate.equals(String.valueOf(QPComponentExecutionDate.ExecutionDate.ALL.getValue()))) {
            params.put("executed", sDate);
        }
        String sFilter = filter.getURLHashParam();
        if (!sFilter.isEmpty()) {
            params.put("query", sFilter);
        }
        return params;
    }

    /**
     * A null map, or a missing key, passes null to that component, which resets it rather than
     * leaving its previous value.
     */
    public void setParameters(Map<String, String> parameters) {
        String sStatus = null;
        String sDate = null;
        String sFilter = null;
        if (parameters != null) {
            sStatus = parameters.get("status");
            sDate = parameters.get("executed");
            sFilter = parameters.get("query");
        }
        status.setURLHashParam(sStatus);
        date.setURLHashParam(sDate);
        filter.setURLHashParam(sFilter);
    }
    
    /**
     * Only the status selector depends on the project.
     */
    public void setProject(String id) {
        status.setProject(id);
    }

}
