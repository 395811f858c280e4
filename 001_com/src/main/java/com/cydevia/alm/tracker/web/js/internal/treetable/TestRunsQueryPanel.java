/*
 * Query panel for test runs, with a create button, a filter bubble and a templates toggle.
 * constructQuery and getParameters combine the filter's output with the template state. setScope
 * must run for the create button to reflect permissions. That check is asynchronous and only
 * updates the button if the panel is still attached.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubbleTestRun;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPComponentManageTemplates;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.client.testing.TestingDataService;
import com.cydevia.alm.ui.client.testing.TestingDataServiceAsync;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.js.viewers.querypanel.AbstractQueryPanel;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class TestRunsQueryPanel extends AbstractQueryPanel {

    private ToolbarButton createNewTestRun;
    private QPComponentManageTemplates manageTemplates;
    private QPBlockBubbleTestRun filterPanel;
    private CreateTestRunDialogPage.TestRunCallback callback;
    /**
     * Used only for the permission check that enables the create button.
     */
    private final TestingDataServiceAsync service = (TestingDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(TestingDataService.class));

    public TestRunsQueryPanel() {
        super(true);
        init();
    }

    @Override
    protected boolean supportTableCustomization() {
        return true;
    }

    private void init() {
        this.createNewTestRun = new ToolbarButton(Localization.getString("definition.create"), null, null, new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, Node target) {
                TestRunsQueryPanel.this.newTestRun();
            }
        }, false);
        this.createNewTestRun.setIconUrl("/cydevia/ria/images/createBtn.png");
        registerChild(this.createNewTestRun);

        this.manageTemplates = new QPComponentManageTemplates(this);
        registerChild(this.manageTemplates);

        // The filter shares the merged search button and starts the search callback itself
        // whenever its Runnable is run.
        this.filterPanel = new QPBlockBubbleTestRun(this.searchButtonMerged, new Runnable() {
            @Override
            public void run() {
                TestRunsQueryPanel.this.fireSearchCallback();
            }
        });
        registerChild(this.filterPanel);
    }

    private void updateCreateButtonForScope() {
        // Inside a baseline, creation is always disabled and no server call is made.
        if (BaselineHelper.isInBaseline()) {
            this.createNewTestRun.setEnabled(false);
        } else {
            this.service.canCreateTestRuns(getProjectId(), new RPCRegisteredCallback<Boolean>() {
                @Override
                public void callback(Boolean result) {
                    // A late answer is dropped once the panel is detached; a null result disables
                    // the button.
                    if (TestRunsQueryPanel.this.isRegisteredWithParents()) {
                        TestRunsQueryPanel.this.createNewTestRun.setEnabled(result != null && result.booleanValue());
                    }
                }
            });
        }
    }

    /**
     * The filter query is wrapped in parentheses before the template parts are added, and all
     * parts are joined with " AND "; for example, a filter "a OR b" plus one template part T gives
     * "(a OR b) AND T". With no parts at all, the result is the empty join.
     */
    protected String constructQuery() {
        ArrayList<String> parts = new ArrayList<String>();

        String value = this.filterPanel.getQuery();
        if (!StringUtils.isEmpty(value)) {
            parts.add(new StringBuilder().append("(").append(value).append(")").toString());
        }

        this.manageTemplates.addQueryParts(parts);

        return JSSharedUtil.join(parts, " AND ");
    }

    public void setCallback(CreateTestRunDialogPage.TestRunCallback callback) {
        this.callback = callback;
    }

    private void newTestRun() {
        // The third argument is true exactly when the templates component reports a non-null hash
        // parameter.
        CreateTestRunDialogPage page = new CreateTestRunDialogPage(this.scope, null, this.manageTemplates.getURLHashParam() != null, null, this.callback);

        CreateTestRunDialog dialog = new CreateTestRunDialog(page);
        // The dialog is registered as a child before it is shown.
        registerChild(dialog);
        dialog.show();
    }

    @Override
    public Map<String, String> getParameters() {
        LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

        params.putAll(this.filterPanel.getParameters());
        String isTemplate = this.manageTemplates.getURLHashParam();
        // The "istemplate" key is added only when the templates component has a value, so it
        // round-trips through setParameters2.
        if (isTemplate != null) {
            params.put("istemplate", isTemplate);
        }

        return params;
    }

    @Override
    protected void setParameters2(Map<String, String> parameters) {
        String isTemplate = null;
        // Null parameters clear the template setting and are still passed to the filter panel.
        if (parameters != null) {
            isTemplate = parameters.get("istemplate");
        }
        this.manageTemplates.setURLHashParam(isTemplate);
        this.filterPanel.setParameters(parameters);
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        // No extended parameters are kept, so a new empty map is returned each time.
        return new LinkedHashMap<String, IExtendedParameter>();
    }

    @Override
    public void setExtednedParameters(PortalSiteContext siteContext, Map<String, IExtendedParameter> extendedParameters) {
    }

    @Override
    protected String getSearchButtonLabel() {
        return null;
    }

    @Override
    public void render(IHTMLJsBuilder sb) {
        // Children are rendered left to right: create button, filter, result count, template
        // toggle, then the multi-action button.
        renderContainerStart(sb, JSToolbar.css().Css());

        renderWidget(this.createNewTestRun, sb);
        renderBlankSpace(sb);
        renderWidgetFullWidth(this.filterPanel, sb);
        renderResultRow(sb);
        renderBlankSpace(sb);
        renderWidget(this.manageTemplates, sb);
        renderMultiActionButton(sb);

        renderContainerEnd(sb);
    }

    @Override
    public void setScope(IScope newScope) {
        this.scope = newScope;
        // The filter is given the new scope before the create-button check runs.
        this.filterPanel.setScope(newScope);
        updateCreateButtonForScope();
    }

    @Override
    public boolean isLayoutSwitchingSupported() {
        return true;
    }

    @Override
    protected String getHelpContextId() {
        return "testrun";
    }

}
