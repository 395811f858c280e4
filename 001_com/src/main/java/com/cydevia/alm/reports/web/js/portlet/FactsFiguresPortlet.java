/*
 * Builds the facts-and-figures panel by filling a FactsFiguresRequest from the portlet's
 * calculation, reportPath and items preferences and handing it, with the current navigation scope,
 * to a new FactsPanel stored in the inherited panel field.
 */
package com.cydevia.alm.reports.web.js.portlet;

import com.cydevia.alm.reports.shared.FactsFiguresRequest;
import com.cydevia.alm.reports.web.js.FactsPanel;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.shared.navigation.IScope;

public class FactsFiguresPortlet extends ReportPortlet
{

    
    protected void  initializeReportPanel() {
       
        IScope scope = NavigationControler.getTopInstance().getCurrentContext().getScope();
      FactsFiguresRequest request = new FactsFiguresRequest();
      request.calculation = preferences.getValue("calculation", null);
      request.location = preferences.getValue("reportPath", null);
      request.items = preferences.getValues("items", null);
      
      panel = new FactsPanel(scope, request);
    }
}
