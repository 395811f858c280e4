/*
 * Combines the jobs pane and the scheduler pane into one split-pane widget and routes navigation
 * calls to them. Parameter reads come from the jobs pane alone, while parameter writes, extended
 * parameters and the change callback go to both panes. The widget reports no unsaved changes, so
 * leaving the page is never held back.
 */
package com.cydevia.portal.js.monitor.internal;

import com.google.gwt.dom.client.Element;
import com.cydevia.portal.js.monitor.internal.jobs.JobsPane;
import com.cydevia.portal.js.monitor.internal.scheduler.SchedulerPane;
import com.cydevia.portal.js.navigation.INavigationAwareWidget;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLSplitPane;

import java.util.Map;

public class Monitor extends HTMLJsContainerWidget implements INavigationAwareWidget {

    private JobsPane jobs;
    private SchedulerPane scheduler;
    private HTMLSplitPane container;

    public Monitor(final JobsPane jobsPane, final SchedulerPane scheduler) {
        jobs = jobsPane;
        this.scheduler = scheduler;
        // The jobs pane is the first side and the scheduler the second; the boolean and the Data
        // settings are passed to HTMLSplitPane unchanged.
        container = new HTMLSplitPane(jobs, this.scheduler, true, new HTMLSplitPane.Data(50, true, null, -1));
        // Only the split pane is registered here, and getJDOM and render both delegate to it.
        registerChild(container);
    }

    @Override
    public Element getJDOM() {
        return container.getJDOM();
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        container.render(builder);
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        // Both panes receive the same context, sub-path and map, the scheduler first.
        scheduler.setParameters(context, subPath, parameters);
        jobs.setParameters(context, subPath, parameters);
    }

    @Override
    public Map<String, String> getParameters() {
        // Only the jobs pane's parameters are reported; any parameters the scheduler holds are not
        // part of the result.
        return jobs.getParameters();
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return jobs.getExtendedParameters();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext origContext, Map<String, IExtendedParameter> parameters) {
        jobs.setExtednedParameters(origContext, parameters);
        scheduler.setExtednedParameters(origContext, parameters);
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        // One callback is shared, so a parameter change in either pane notifies the same listener.
        jobs.setParametersChangedCallback(callback);
        scheduler.setParametersChangedCallback(callback);
    }

    @Override
    public boolean checkDiscardChanges() {
        // Nothing here is editable, so discarding is always allowed and no unsaved changes are
        // reported.
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return false;
    }

    public boolean isLoginDisplayedInside() {
        return false;
    }
}
