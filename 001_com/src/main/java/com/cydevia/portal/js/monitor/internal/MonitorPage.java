/*
 * Page widget that builds the jobs and scheduler panes, links the scheduler to the jobs search,
 * and wraps both in a Monitor. Rendering and every parameter call are delegated to that Monitor.
 * The page itself contributes only the shortcut icon path.
 */
package com.cydevia.portal.js.monitor.internal;

import com.google.gwt.dom.client.Node;
import com.cydevia.alm.ui.client.navigation.JSPageWidgetEnum;
import com.cydevia.portal.js.monitor.internal.jobs.JobsPane;
import com.cydevia.portal.js.monitor.internal.scheduler.SchedulerPane;
import com.cydevia.portal.js.navigation.JSPageWidget;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;

import java.util.Map;

public class MonitorPage extends JSPageWidget {

    private Monitor monitor;

    public MonitorPage(final JSPageWidgetEnum pageWidgetEnum) {
        super(pageWidgetEnum);

        // Declared final so the scheduler's anonymous callback can capture it; it has to exist
        // before the scheduler pane is built.
        final JobsPane jobsPane = new JobsPane();

        // Whenever the scheduler pane invokes this callback, the jobs pane reruns its search, so
        // the job list picks up what the scheduler changed.
        final SchedulerPane schedulerPane = new SchedulerPane(new IJSCallback() {
            @Override
            public void callBack() {
                jobsPane.executeSearch();
            }
        });

        monitor = new Monitor(jobsPane, schedulerPane);
        // Registered as the page's only child; the page renders nothing of its own.
        registerChild(monitor);
    }

    @Override
    public Map<String, String> getParameters() {
        return monitor.getParameters();
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        monitor.setParameters(context, subPath, parameters);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        monitor.render(builder);
    }

    @Override
    public Node getJDOM() {
        // all HTML rendering is done in the Monitor widget
        return null;
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return monitor.getExtendedParameters();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext origContext, Map<String, IExtendedParameter> parameters) {
        monitor.setExtednedParameters(origContext, parameters);
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        monitor.setParametersChangedCallback(callback);
    }

    @Override
    public String getShortcutIcon() {
        return "/cydevia/ria/images/topicIcons/monitor.png";
    }

}
