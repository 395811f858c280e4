/*
 * Query panel that lists plans or, when built with templates true, plan templates. Its filter
 * panel's query is wrapped by constructQuery and joined with a clause that includes or excludes
 * templates, and the filter panel's parameters are exposed as the panel's parameters. setScope
 * hands the scope to the filter and then asks the server, through Request, whether plans may be
 * created and whether the easy planning button should show. The create button opens a dialog that
 * reports back through the callback given to setCallback.
 */
package com.cydevia.alm.tracker.web.js.internal.treetable;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.dom.client.Node;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UniversalService;
import com.cydevia.alm.shared.UniversalServiceAsync;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.plans.EnableEasyPlanningWizard;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.tracker.web.js.internal.querypanel.QPBlockBubblePlan;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.alm.ui.shared.ICallback;
import com.cydevia.java2js.js.client.widgets.JSToolbar;
import com.cydevia.portal.internal.shared.navigation.BaselineHelper;
import com.cydevia.portal.js.viewers.querypanel.SimpleQueryPanel;
import com.cydevia.portal.shared.navigation.IExtendedParameter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.toolbar.ToolbarButton;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

public class PlansQueryPanel extends SimpleQueryPanel {

    /**
     * Fixed at construction; it chooses the template clause in constructQuery, the flag sent in
     * Request and whether the easy planning button exists at all.
     */
    private final boolean templates;
    /**
     * Stays null unless templates is true, so every use checks for null first.
     */
    private ToolbarButton enableEasyPlanningButton;
    @NotNull
    private QPBlockBubblePlan filterPanel;
    private ICallback<PlanReference> callback;
    private final UniversalServiceAsync service = CydeviaRPCRB.setTo(GWT
            .<UniversalServiceAsync> create(UniversalService.class));

    public PlansQueryPanel(boolean templates) {
        super(Localization.getString("definition.create"), "/cydevia/ria/images/createBtn.png");
        this.templates = templates;
        if (templates) {
            enableEasyPlanningButton = new ToolbarButton(Localization.getString("enableEasyPlanning.button.label"), null, null, new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, Node target) {
                    enableEasyPlanning();
                }
            }, false);
            registerChild(enableEasyPlanningButton);
            // Kept hidden until the server reply in updateButtonsForScope says it should show.
            enableEasyPlanningButton.setVisible(false);
        }
        // The filter panel receives the merged search button and runs a search through
        // fireSearchCallback when it triggers one.
        filterPanel = new QPBlockBubblePlan(searchButtonMerged, new Runnable() {
            @Override
            public void run() {
                PlansQueryPanel.this.fireSearchCallback();
            }
        });
        registerChild(filterPanel);
    }

    private void enableEasyPlanning() {
        // Once the wizard finishes, the button is hidden and the search reruns so the list
        // reflects the change.
        new EnableEasyPlanningWizard(scope.getProjectId(), ClientUiContext.getInstance(), new Runnable() {
            @Override
            public void run() {
                enableEasyPlanningButton.setVisible(false);
                PlansQueryPanel.this.fireSearchCallback();
            }
        }).show();
    }

    private void updateButtonsForScope() {
        final String projectId = scope.getProjectId();
        boolean inBaseline = BaselineHelper.isInBaseline();

        // In a baseline, or with no project in scope, the server is not asked and creation is
        // disabled locally.
        if (inBaseline || projectId == null) {
            createButton.setEnabled(false);
            if (enableEasyPlanningButton != null) {
                enableEasyPlanningButton.setVisible(false);
            }
        } else {
            // The server fills the Request's flags through initialize and returns it; the reply
            // arrives asynchronously.
            service.initialize(new Request(projectId, templates), new RPCRegisteredCallback<Request>() {
                @Override
                public void callback(Request result) {
                    if (result != null) {
                        // The reply can arrive after the panel has been removed, so widgets are
                        // updated only while it is still registered.
                        if (isRegisteredWithParents()) {
                            createButton.setEnabled(result.canCreate);
                            if (enableEasyPlanningButton != null) {
                                enableEasyPlanningButton.setVisible(result.showEnablePlansButton);
                            }
                        }
                    }
                }
            });
        }
    }

    @Override
    protected String getContainerCssClass() {
        return JSToolbar.css().Css();
    }

    @Override
    protected boolean supportTableCustomization() {
        return true;
    }

    /**
     * Carries projectId and templates to the server; initialize fills canCreate and, for
     * templates, showEnablePlansButton, and the filled object is returned to the client.
     */
    public static class Request implements CanBeInitializedOnServer {
        private String projectId;
        private boolean templates;
        public boolean canCreate;
        public boolean showEnablePlansButton;

        public Request(String projectId, boolean templates) {
            this.projectId = projectId;
            this.templates = templates;
        }

        @SuppressWarnings("unused")
        private Request() {
            // for GWT serialization
        }

        @GwtIncompatible
        @Override
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            canCreate = transaction.plans().canCreatePlans(projectId);
            // showEnablePlansButton stays false for plain plan lists; for templates it is true
            // only when the project has none, e.g. project "p1" is searched with "project.id:p1".
            if (templates) {
                String query = new StringBuilder().append("project.id:").append(projectId).toString();
                showEnablePlansButton = transaction.plans().search().templates().query(query).isEmpty();
            }
        }
    }

    @Override
    protected String getSearchButtonLabel() {
        return Localization.getString("definition.search");
    }

    /**
     * With filter "status:open" and templates false the result is "(status:open) AND (*:* AND NOT
     * HAS_VALUE:isTemplate)"; an empty filter leaves only the template clause.
     */
    protected String constructQuery() {
        ArrayList<String> parts = new ArrayList<>();
        String value = filterPanel.getQuery();
        if (!StringUtils.isEmpty(value)) {
            parts.add(new StringBuilder().append("(").append(value).append(")").toString());
        }
        if (templates) {
            parts.add("isTemplate:true");
        } else {
            parts.add("(*:* AND NOT HAS_VALUE:isTemplate)");
        }
        return JSSharedUtil.join(parts, " AND ");
    }

    @Override
    protected void create() {
        // Creation is disabled when the scope has no project, which is why the project id is
        // expected to be non-null here.
        new CreatePlanSelectorDialog(ClientUiContext.getInstance(), ObjectUtils.notNull(scope.getProjectId()),
                templates, callback).show();
    }

    @Override
    public Map<String, String> getParameters() {
        return filterPanel.getParameters();
    }

    @Override
    protected void setParameters2(Map<String, String> parameters) {
        filterPanel.setParameters(parameters);
    }

    @Override
    public Map<String, IExtendedParameter> getExtendedParameters() {
        // A new empty map on every call; this panel exposes no extended parameters.
        return new LinkedHashMap<>();
    }

    @Override
    protected void renderCreateButton(IHTMLJsBuilder builder) {
        if (createButton != null) {
            renderWidget(createButton, builder);
        }
    }

    /**
     * Searching goes through the filter panel, which was given searchButtonMerged, so no separate
     * search button is rendered.
     */
    @Override
    protected void renderSearchButton(@NotNull IHTMLJsBuilder builder) {
        //nothing
    }

    @Override
    protected void renderSearchComponents(@NotNull IHTMLJsBuilder builder) {
        if (enableEasyPlanningButton != null) {
            renderWidget(enableEasyPlanningButton, builder);
        }
        renderBlankSpace(builder);
        renderWidgetFullWidth(filterPanel, builder);
    }

    @Override
    protected void renderResult(IHTMLJsBuilder builder) {
        renderResultRow(builder);
    }

    @Override
    protected void renderEndComponents(IHTMLJsBuilder builder) {
        renderBlankSpace(builder);
        renderMultiActionButton(builder);
    }

    @Override
    public void setScope(IScope newScope) {
        // The scope is stored before updateButtonsForScope, which reads the project id from it.
        this.scope = newScope;
        this.filterPanel.setScope(this.scope);
        updateButtonsForScope();
    }

    @Override
    public boolean isLayoutSwitchingSupported() {
        return true;
    }

    @Override
    protected String getHelpContextId() {
        return "plan";
    }

    public void setCallback(@NotNull ICallback<PlanReference> callback) {
        this.callback = callback;
    }
}
