/*
 * Contract for a query-panel block. It builds a query clause, carries its state through URL
 * parameter maps, accepts a navigation scope and a width, and reports the scope it selects.
 */
package com.cydevia.alm.tracker.web.js.internal.querypanel;

import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import java.util.Map;

public interface IQPBlock extends IHTMLJsWidget {
    
    public String constructQuery();
    
    public void setParameters(Map<String, String> parameters);
    
    public Map<String, String> getParameters();
    
    public void setScope(IScope scope);
    
    public void setFilterWidth(int width);
    
    public void setFilterURLHashParam(String query);
    
    public IScope getSelectedScope();
    
    public boolean isUpdatedQuery();
}
