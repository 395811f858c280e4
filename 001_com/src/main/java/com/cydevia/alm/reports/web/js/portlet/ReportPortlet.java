/*
 * Puts a ReportPanel into a client portlet. The panel is built from the portlet's "reportPath",
 * "calculation" and "factbases" preferences and from the current navigation scope. renderView
 * registers the panel with the top-level window and writes its rendered HTML into the container.
 * cleanUp undoes this: it unregisters the panel, cleans it up and drops the reference.
 */
package com.cydevia.alm.reports.web.js.portlet;

import com.google.gwt.core.client.JavaScriptException;
import com.cydevia.alm.reports.web.js.ReportPanel;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.portlet.JSClientPortlet;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.shared.JSSharedUtil;

public class ReportPortlet extends JSClientPortlet {
    protected ReportPanel panel;

    @Override
    protected void renderView() {
        // A new panel is built on every render, so a preference change is picked up the next time
        // the view renders.
        initializeReportPanel();
        // Registered before rendering, and unregistered again in cleanUp.
        JWindow.getTopLevelWindow().registerChild(panel);
        HTMLBuilder df = new HTMLBuilder();
        panel.render(df);
        container.setInnerHTML(df.toString());
    }

    protected void initializeReportPanel() {
        String reportPath = preferences.getValue("reportPath", null);
        String calculation = preferences.getValue("calculation", null);
        // The single factbases preference is wrapped in a one-element array. If the preference is
        // unset, no array is sent.
        String factbase = preferences.getValue("factbases", null);
        String[] factbases = factbase != null ? new String[] {factbase} : null;
        // The scope comes from the top navigation controller's current context, not from the
        // portlet.
        IScope scope = NavigationControler.getTopInstance().getCurrentContext().getScope();
        panel = new ReportPanel(scope, calculation, factbases, reportPath);
    }

    @Override
    public void cleanUp() {
        if (panel != null) {
            JWindow.getTopLevelWindow().unRegisterChild(panel);
            try {
                panel.cleanUp();
            } catch (JavaScriptException e) {
                // A JavaScript failure during panel cleanup is reported with the panel's class
                // name and does not stop the rest of the teardown.
                JSSharedUtil.alert(JSContext.getJavaClassName(panel));
            }
            // Clearing the field makes a second cleanUp call skip the panel and go straight to the
            // base cleanup.
            panel = null;
        }
        super.cleanUp();
    }
}
