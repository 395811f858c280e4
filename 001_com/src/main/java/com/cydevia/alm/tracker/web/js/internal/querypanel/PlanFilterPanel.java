/*
 * A toolbar row holding one full-width plan search filter followed by the given search button. The
 * filter's state is exposed as a single "query" URL parameter.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.reina.web.js.widgets.toolbar.ToolbarContainer;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarMergedButton;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PlanFilterPanel extends ToolbarContainer {
    
    private QPComponentTestRunOrPlanFilter filter;
    
    public PlanFilterPanel(ToolbarMergedButton searchButtonMerged) {
        filter = new QPComponentTestRunOrPlanFilter(Localization.getString("form.plan.searchPlans"));
        filter.setFullSize();
        addControlFullWidth(filter);
        addControl(searchButtonMerged);
    }
    
    public void addQueryParts(List<String> queryParts) {
        filter.addQueryParts(queryParts);
    }
    
    public Map<String, String> getParameters() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();
        
        String sFilter = filter.getURLHashParam();
        // An empty filter yields an empty map, so no blank "query" key is written.
        if (!sFilter.isEmpty()) {
            params.put("query", sFilter);
        }
        
        return params;
    }
    
    public void setParameters(Map<String, String> parameters) {
        String sFilter = null;
        if (parameters != null) {
            sFilter = parameters.get("query");
        }
        // A null map or a missing key passes null to the filter.
        filter.setURLHashParam(sFilter);
    }
    
}
