/*
 * Query toolbar for the job list, with a refresh button, an optional cancel button, a
 * remove-finished button and two filter checkboxes. Ticking or unticking either checkbox fires the
 * search at once, and getQuery turns their states into the query string. The cancel and
 * remove-finished buttons ask for confirmation and then call the action executer. The table
 * switches those two buttons on and off through jobActionHandler. The toolbar adds no navigation
 * parameters and ignores the extended parameters it is given.
 */
package com.cydevia.portal.js.monitor.internal.jobs;

import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.portal.js.internal.Workbench;
import com.cydevia.portal.js.viewers.querypanel.AbstractQueryPanel;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedHashMap;
import java.util.Map;

public class JobsToolBar extends
        AbstractQueryPanel {

    private ToolbarButton cancelButton;

    private ToolbarButton removeFinishedButton;

    private JSCheckBox runningOnly;

    private JSCheckBox childJobs;

    /**
     * Shared by both checkboxes, so a change to either one reruns the search immediately.
     */
    private IJSCallback fireSearchCB = new IJSCallback() {
        @Override
        public void callBack() {
            fireSearchCallback();
        }
    };

    private JobsTreeTable.IJobActionUIHandler jobActionHandler;

    private boolean showCancelButton;

    public JobsToolBar() {
        super(true);

        runningOnly = new JSCheckBox("RunningOnly", false, false);
        runningOnly.setValueChangedCallback(fireSearchCB);
        registerChild(runningOnly);

        childJobs = new JSCheckBox("childJobs", false, false);
        childJobs.setValueChangedCallback(fireSearchCB);
        registerChild(childJobs);

        // Read once at construction. It only decides whether the cancel button is rendered; the
        // button is still created and registered either way.
        showCancelButton = Workbench.getInstance().getInitData().canCancelJobs;

        cancelButton = new ToolbarButton(Localization.getString("definition.cancel"), null, Localization.getString("form.workitem.button.cancel.tooltip"), new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // The action runs only if the user confirms. In JobsPane the executer is the jobs
                // tree table.
                if (JSSharedUtil.confirm(Localization.getString("form.monitor.cancelJobConfirmation"), true)) {
                    actionExecuter.executeCancelAction();
                }
            }
        }, true);
        registerChild(cancelButton);

        removeFinishedButton = new ToolbarButton(Localization.getString("form.monitor.removeFinished"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                // As with cancel, nothing is sent unless the user confirms the dialog.
                if (JSSharedUtil.confirm(Localization.getString("form.monitor.removeFinishedConfirmation"), true)) {
                    actionExecuter.executeCleanAction();
                }
            }
        }, true);
        registerChild(removeFinishedButton);

        // The table calls this handler to toggle the two buttons. It closes over this toolbar's
        // button fields, so it works only with this instance.
        jobActionHandler = new JobsTreeTable.IJobActionUIHandler() {

            @Override
            public void setJobCancelationAllowed(boolean cancelable) {
                cancelButton.setEnabled(cancelable);
            }

            @Override
            public void setJobCleanupAllowed(boolean cleanupAllowed) {
                removeFinishedButton.setEnabled(cleanupAllowed);
            }
        };
    }

    @Override
    protected String getSearchButtonLabel() {
        // The search button is labelled as a refresh, since the query comes from checkboxes and
        // not from typed text.
        return Localization.getString("definition.refresh");
    }

    public boolean showRunningOnly() {
        return runningOnly.isChecked();
    }

    public boolean showChildren() {
        return childJobs.isChecked();
    }

    public String getQuery() {
        // Builds semicolon-terminated flags: both boxes ticked gives
        // "runningOnly:true;showChildren:true;", and neither gives an empty string.
        String query = "";
        if (runningOnly.isChecked()) {
            query += "runningOnly:true;";
        }

        if (childJobs.isChecked()) {
            query += "showChildren:true;";
        }

        return query;
    }

    @Override
    public Map<String, String> getParameters() {
        // Returns a new empty map on each call, so no toolbar state is carried in navigation
        // parameters.
        return new LinkedHashMap<String, String>();
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        return new LinkedHashMap<String, IExtendedParameter>();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext origContext, Map<String, IExtendedParameter> parameters) {
        // do nothing
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Order of cells: refresh, then cancel if permitted, remove-finished, then each checkbox
        // followed by its label, and a free cell to fill the remaining space.
        renderContainerStart(builder, null);

        renderSearchButton(builder);

        // Without the cancel permission the button is left out of the markup, although its handler
        // still exists.
        if (showCancelButton) {
            renderWidget(cancelButton, builder);
        }

        renderWidget(removeFinishedButton, builder);

        renderWidget(runningOnly, builder);
        renderTextCell(builder, Localization.getString("form.monitor.showOnlyRunningJobs"));

        renderWidget(childJobs, builder);
        renderTextCell(builder, Localization.getString("form.monitor.showChildJobs"));

        renderFreeCell(builder);

        renderContainerEnd(builder);
    }

    public JobsTreeTable.IJobActionUIHandler getJobActionHandler() {
        return jobActionHandler;
    }

}
