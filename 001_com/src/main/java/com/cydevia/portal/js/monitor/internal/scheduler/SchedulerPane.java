/*
 * Wraps a job schedules table in a titled panel, with a toolbar above it and a result count row
 * below it, and serves as a navigation-aware widget. The execute-now button gathers the schedules
 * of the table's selected rows and sends them with the current scope to the jobs service. On
 * success it runs the refresh callback the caller supplied, but only if the pane is still
 * registered with its parents. Navigation parameters are forwarded to the table. The scope field
 * is assigned here only in setParameters, so a click before that sends a null scope.
 */
package com.cydevia.portal.js.monitor.internal.scheduler;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.ui.client.jobs.JobsService;
import com.cydevia.alm.ui.client.jobs.JobsServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.java2js.js.client.widgets.JSPanel;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.js.navigation.INavigationAwareWidget;
import com.cydevia.portal.js.viewers.AbstractTableAndQP;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.js.viewers.treetable.ResultCountRow;
import com.cydevia.portal.monitor.internal.shared.jobs.JSJobSchedule;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLComposite;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSBorderLayout;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.layouts.BorderLayout;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class SchedulerPane extends HTMLJsContainerWidget implements INavigationAwareWidget {

    public interface CSS extends CssResource {
        String StatusBarCss();
    }

    protected interface CssBundle extends ClientBundle {

        @Source("SchedulerPane.css")
        CSS css();
    }

    /**
     * Created on the first css() call, which also injects the stylesheet. Later calls reuse the
     * same bundle.
     */
    private static CssBundle CSSB;

    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected IScope scope;
    private JSPanel panel;

    private JobSchedulesTable table;

    private HTMLComposite composite;

    /**
     * Supplied by the caller and run after a successful execute-now request.
     */
    private IJSCallback refreshJobsTableCB;

    private final JobsServiceAsync service = (JobsServiceAsync) CydeviaRPCRB.setTo(GWT.create(JobsService.class));

    public SchedulerPane(IJSCallback refreshJobsCB) {
        refreshJobsTableCB = refreshJobsCB;
        table = new JobSchedulesTable();
        // Each search triggered from the table re-runs its query.
        IJSCallback callback = new IJSCallback() {
            @Override
            public void callBack() {
                table.doQuery();
            }
        };
        table.setSearchCallback(callback );
        composite = new HTMLComposite();
        // Border layout regions: toolbar on top, table in the middle, count row at the bottom.
        composite.setLayout(new JSBorderLayout(AbstractTableAndQP.css().Composite(), null));
        JSToolbar toolBar = new JSToolbar();
        ToolbarButton sheduleNow = new ToolbarButton(Localization.getString("form.monitor.executeNow"), null, "",
                new IJSEventHandler() {
                    @Override
                    public void handleEvent(Event event, Node target) {
                        // Collects the data objects of the selected nodes in the order the model
                        // returns them. An empty selection still sends an empty list.
                        ArrayList<JSJobSchedule> data = new ArrayList<JSJobSchedule>();
                        for (@SuppressWarnings("unchecked") Iterator<JTreeModelNode<JSJobSchedule>> it = table.getModel().getSelectedNodes().iterator(); it
                                .hasNext();) {
                            JTreeModelNode<JSJobSchedule> node = it.next();
                            data.add(node.getData());
                        }
                        service.sheduleNow(scope, data, new RPCRegisteredCallback<Void>() {
                            @Override
                            public void callback(Void data) {
                                // The reply is asynchronous, so the refresh is skipped if the pane
                                // was removed from the widget tree before it arrived.
                                if (!SchedulerPane.this.isRegisteredWithParents()) {
                                    return;
                                }
                                refreshJobsTableCB.callBack();
                            }
                        });
                    }
                }, false);
        toolBar.addControl(sheduleNow);
        final ResultCountRow countRow = new ResultCountRow();
        composite.addChild(toolBar, new BorderLayout.Data("top", AbstractTableAndQP.css().Css3(), null));
        composite.addChild(table, new BorderLayout.Data("middle", AbstractTableAndQP.css().Css(), null));
        composite.addChild(countRow, new BorderLayout.Data("bottom", AbstractTableAndQP.css().Css2(), ""));
        // Each result change copies the table's HTML status text into the count row. The lazy-row
        // event is ignored.
        table.setListener(new JSUIOQueryTable.Listener() {
            @Override
            public void lazyRowsCreated() {
            }

            @Override
            public void resultChanged(String htmlText, boolean first) {
                countRow.setText(htmlText);
            }
        });
        panel = new JSPanel(Localization.getString("form.monitor.scheduledJobs"), composite, false, false, null);
        // The panel is the only registered child, and both render and getJDOM delegate to it.
        registerChild(panel);
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        panel.render(builder);
    }

    @Override
    public Element getJDOM() {
        return (Element) panel.getJDOM();
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return table.getExtendedParameters();
    }

    @Override
    public Map<String, String> getParameters() {
        return table.getParameters();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext context, Map<String, IExtendedParameter> parameters) {
    }

    @Override
    public void setParameters(PortalSiteContext context, String subPath, Map<String, String> parameters) {
        // The scope is stored before the table is refreshed so that later execute-now clicks send
        // this context's scope.
        scope = context.getScope();
        table.setParameters(context, subPath, parameters);
        table.refreshTable();
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        table.setParametersChangedCallback(callback);
    }

    @Override
    public boolean checkDiscardChanges() {
        // Nothing in the pane is editable, so navigation is never blocked and no unsaved changes
        // are reported.
        return true;
    }

    @Override
    public boolean areThereUnsavedChanges() {
        return false;
    }

}
