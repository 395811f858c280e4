/*
 * Sidebar panel that hosts planning content next to a tracker table. getUiProxy builds the layout
 * once: a header docked north and an RPC-aware center. setParameters loads a new
 * PlanningSidebarContent through the universal service when the project changes, and otherwise
 * only selects the requested plan. The loaded content gets a listener that forwards decoration
 * changes, plan-selection changes and close requests back to this panel. Table events are passed
 * to the content once it exists, and a selection that arrives before loading is buffered and
 * replayed afterwards. While the panel is attached, it subscribes to a client message topic
 * through which other code can select a plan.
 */
package com.cydevia.alm.shared.tracker.sidebar.planning;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.PlanReference;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.tracker.decorators.BaseAction;
import com.cydevia.alm.shared.tracker.decorators.BaseDecoration;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.tracker.decorators.DecoratorReference;
import com.cydevia.alm.shared.tracker.sidebar.AbstractSidebarPanel;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelHeader;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedAttachEventHandler;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.shared.navigation.FontIcon;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.JSClientMessageHandler;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PlanningSidebarPanel extends AbstractSidebarPanel {

    public static final String SELECT_PLAN_IN_PLANNING_SIDEBAR_TOPIC = "selectPlanInPlanningSidebar";

    /**
     * Passed to each newly created content request in setParameters.
     */
    private boolean withFilterIcon;
    private SharedDockLayoutPanel mainPanel;
    private SharedRpcAwarePanel rpcPanel;
    /**
     * Used by the drag handler through asTracker when a drag handle is pressed.
     */
    SidebarPanelContext panelContext;
    private PlanningSidebarContent content;
    private IJSCallback parametersChangedCallback;

    @Nullable
    private JSClientMessageHandler.ISubscriber<PlanReference> subscriber;

    /**
     * False until content has loaded. It disables drag handles and makes instancesDeleted ignore
     * deletions.
     */
    private boolean canModifyPlans;
    /**
     * Selection received while content was still null; the load callback replays it and then
     * resets it.
     */
    private StrictHashSet<WorkItemReference> selectedInstances;

    /**
     * Project of the current site scope. It decides whether setParameters reloads and whether
     * getParameters prefixes the plan with its project.
     */
    @Nullable
    private String contextProjectId;

    public PlanningSidebarPanel(@Nullable SidebarPanelContext panelContext, boolean withFilterIcon) {
        this.panelContext = panelContext;
        this.withFilterIcon = withFilterIcon;
    }

    @Override
    public int getMaxDecorationActionsCount() {
        // One drag handle plus one add or remove action per item.
        return 2;
    }

    @Override
    public boolean hasDecoration() {
        if (content != null && content.getSelectedPlanReference() != null) {
            return true;
        }
        return false;
    }

    @Override
    @Nullable
    public Decoration getDecoration(@NotNull String uri, @Nullable DecoratorReference reference) {
        // Temporary items never get a planning decoration.
        if (JSWorkItem.isTemporary(uri)) {
            return null;
        }
        WorkItemReference itemReference = JSWorkItem.getReferenceFromUri(uri);
        if (content != null && itemReference != null) {
            Decoration decoration = content.getDecoration(itemReference);
            // The content may return null; a drag handle is added only to a BaseDecoration when a
            // reference is given.
            decoration = addDragDecoration(decoration, reference);
            return decoration;
        }
        return null;
    }

    private Decoration addDragDecoration(@Nullable Decoration decoration, @Nullable final DecoratorReference reference) {
        if (decoration instanceof BaseDecoration && reference != null) {
            BaseDecoration baseDecoration = (BaseDecoration) decoration;
            // Placed first, so the drag handle comes before the add or remove action.
            BaseAction action = baseDecoration.addFirstAction();
            action.setIcon("/cydevia/ria/images/actions/drag.png");
            action.setMouseDownHandler(new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    // Drag mode is turned on only if the tracker actually started the drag.
                    if (panelContext.asTracker().startDragWithoutChangingTableOrder(reference)) {
                        content.turnOnDragMode();
                    }
                    // Stops the mouse-down from bubbling further and cancels the browser's default
                    // handling.
                    if (event != null) {
                        event.stopPropagation();
                        event.preventDefault();
                    }
                }
            });
            action.setClassName("noSelection");
            if (!this.canModifyPlans) {
                action.setDisabled(true);
            }
        }
        return decoration;
    }

    @Override
    public void instancesDropped(@NotNull List<String> uris, @Nullable HtmlNode target) {
        if (content != null) {
            content.itemsDropped(JSWorkItem.getReferencesFromUris(uris), target);
        }
    }

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        // Built only on the first call, which also stores the context; later calls return the same
        // panel. setParameters does nothing until this has run.
        if (mainPanel == null) {
            this.context = context;
            mainPanel = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-PlanningSidebar-main");
            mainPanel.addNorth(createHeaderPanel(), 42);
            rpcPanel = context.create().composite().rpcAwarePanel();
            mainPanel.setCenter(rpcPanel);
            addAttachListener();
        }
        return mainPanel;
    }

    private void addAttachListener() {
        this.mainPanel.addAttachListener(new SharedAttachEventHandler() {

            @Override
            public void onAttach() {
                attached();
            }

            @Override
            public void onDetach() {
                // Unsubscribing on detach means a hidden panel ignores plan-selection messages.
                // attached subscribes again on the next attach, and its null check prevents a
                // second subscription.
                if (subscriber != null) {
                    JSClientMessageHandler.getInstance().unsubscribe(SELECT_PLAN_IN_PLANNING_SIDEBAR_TOPIC, subscriber);
                    subscriber = null;
                }
            }
        });
    }

    private void attached() {
        if (subscriber == null) {
            subscriber = new JSClientMessageHandler.ISubscriber<PlanReference>() {

                @Override
                public void message(PlanReference reference) {
                    // Null messages are ignored.
                    if (reference != null) {
                        selectFromOutside(reference);
                    }
                }
            };
            JSClientMessageHandler.getInstance().subscribe(SELECT_PLAN_IN_PLANNING_SIDEBAR_TOPIC, subscriber);
        }
    }

    private void selectFromOutside(@NotNull PlanReference reference) {
        if (content != null) {
            content.selectFromOutside(reference);
        }
    }

    @NotNull
    private SharedWidget createHeaderPanel() {
        SidebarPanelHeader panelHeader = new SidebarPanelHeader(context.localization().getString("richtext.sidebar.panel.planning"), SharedPlanItem.getDefaultIconHtml(context, FontIcon.Size.PlainSmall, "white"),
                true, new SidebarPanelHeader.SidebarPanelHeaderCallback() {

                    @Override
                    public void refresh() {
                        PlanningSidebarPanel.this.refresh();
                    }

                    @Override
                    public void close() {
                        PlanningSidebarPanel.this.close();
                    }

                });
        return panelHeader.getUiProxy(context);
    }

    @Override
    public void setParameters(PortalSiteContext siteContext, String subPath, Map<String, String> parameters) {
        // No UI has been built yet, so the request is ignored.
        if (context == null) {
            return;
        }

        contextProjectId = siteContext.getScope().getProjectId();
        PlanReference selectedPlan = getSelectedPlan(contextProjectId, parameters);

        // Same project: the current content is kept and only switched to the requested plan. A
        // missing plan parameter leaves the current selection as it is. Otherwise a fresh content
        // request is loaded.
        if (content != null && StringUtils.areEqual(content.getProjectId(), contextProjectId)) {
            if (selectedPlan != null) {
                content.selectFromOutside(selectedPlan);
            }
        } else {
            load(new PlanningSidebarContent(contextProjectId, selectedPlan, this.withFilterIcon));
        }
    }

    private void load(@NotNull PlanningSidebarContent request) {
        // The service fills the request and returns it as the new content; the RPC callback is
        // bound to rpcPanel.
        context.service().universalService().initialize(request, new RPCWidgetCallback<PlanningSidebarContent>(null, rpcPanel, false) {

            @Override
            public void callback(PlanningSidebarContent result) {
                content = result;
                content.setListener(new PlanningSidebarListener() {

                    @Override
                    public void changed(@Nullable StrictHashSet<WorkItemReference> items) {
                        fireDecorationChangedByReferences(items);
                    }

                    @Override
                    public void selectedPlanChanged() {
                        if (parametersChangedCallback != null) {
                            parametersChangedCallback.callBack();
                        }
                    }

                    @Override
                    public void close() {
                        PlanningSidebarPanel.this.close();
                    }
                });
                rpcPanel.setContent(content.getUiProxy(context));
                // Set before the decorations are fired, so drag handles built during that refresh
                // use the value from the new content.
                canModifyPlans = content.canModifyPlans();
                fireAllDecorationsChanged();
                // Replays a selection that arrived before the content existed.
                if (PlanningSidebarPanel.this.selectedInstances != null) {
                    PlanningSidebarPanel.this.itemsSelected(PlanningSidebarPanel.this.selectedInstances);
                    PlanningSidebarPanel.this.selectedInstances = null;
                }
            }

        });
    }

    @Nullable
    private static PlanReference getSelectedPlan(@Nullable String projectId, @Nullable Map<String, String> parameters) {
        String selectedPlanId = parameters != null ? parameters.get("plan") : null;
        if (selectedPlanId != null && selectedPlanId.contains("/")) {
            projectId = selectedPlanId.substring(0, selectedPlanId.indexOf("/"));
            selectedPlanId = selectedPlanId.substring(selectedPlanId.indexOf("/") + 1);
        }
        if (projectId != null && selectedPlanId != null && !StringUtils.isEmptyTrimmed(selectedPlanId)) {
            return new PlanReference(projectId, selectedPlanId, null, null);
        }
        return null;
    }

    @Override
    public void setParametersChangedCallback(IJSCallback callback) {
        this.parametersChangedCallback = callback;
    }

    @Override
    @NotNull
    public Map<String, String> getParameters() {
        LinkedHashMap<String, String> parameters = new LinkedHashMap<String, String>();
        if (content != null) {
            PlanReference selectedPlan = content.getSelectedPlanReference();
            if (selectedPlan != null) {
                // Inverse of getSelectedPlan: the project prefix is left out when it matches the
                // context project, so "p1" rather than "X/p1".
                parameters.put("plan", (JSSharedUtil.areEqual(contextProjectId, selectedPlan.projectId()) ? "" : selectedPlan.projectId() + "/") + selectedPlan.id());
            }
        }
        return parameters;
    }

    @Override
    public void instancesSelected(@NotNull Set<String> uris) {
        StrictHashSet<WorkItemReference> workItemReferences = JSWorkItem.getReferencesFromUris(uris);
        if (content != null) {
            content.itemsSelected(workItemReferences);
        } else {
            // Only the latest selection is kept until the content loads.
            this.selectedInstances = workItemReferences;
        }
    }

    public void itemsSelected(@NotNull StrictHashSet<WorkItemReference> items) {
        if (content != null) {
            content.itemsSelected(items);
        }
    }

    @Override
    public void instancesCreated(@NotNull Set<String> uris) {
    }

    @Override
    public void instancesUpdated(@NotNull Set<String> uris) {
        if (content != null) {
            content.itemsUpdated(JSWorkItem.getReferencesFromUris(uris));
        }
    }

    @Override
    public void instancesDeleted(@NotNull Set<String> uris) {
        // Deletions are not passed on when the user cannot modify plans.
        if (content != null && canModifyPlans) {
            content.itemsDeleted(JSWorkItem.getReferencesFromUris(uris));
        }
    }

    @Override
    public boolean areThereUnsavedChanges() {
        if (content != null && content.areThereUnsavedChanges()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean areThereChangesForSave() {
        return false;
    }

    @Override
    public void clearUnsavedChanges() {
        if (content != null) {
            content.clearUnsavedChanges();
        }
    }

    @Override
    public void close() {
        // Decorations are redrawn only when the inherited callback reports that the panel actually
        // closed.
        if (callback.closed()) {
            fireAllDecorationsChanged();
        }
    }

    public void update() {
        if (content != null) {
            content.update();
        }
    }

    private void refresh() {
        if (content == null) {
            return;
        }
        // If there are unsaved changes, the user must confirm discarding them, and cancelling
        // aborts the refresh.
        if (areThereUnsavedChanges() && !context.browserProxy().confirm(context.localization().getString("form.message.discardChanges"))) {
            return;
        }
        // The clone is sent as a new load request, replacing the content when it returns.
        load(content.cloneForRefresh());
    }

}
