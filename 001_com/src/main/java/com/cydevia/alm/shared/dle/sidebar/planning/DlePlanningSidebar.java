/*
 * Supplies the planning sidebar of the document editor, which hosts a planning panel. On its first
 * call show builds a dock layout container around the panel, wires the panel's close and parameter
 * callbacks to the sidebar model and forwards newly deleted work items; later calls only show the
 * existing container. Document selection changes reach the panel as a set of work item references.
 * getParameters reports the sidebar id plus the panel's own parameters for navigation state, and
 * onHide removes the id again.
 */
package com.cydevia.alm.shared.dle.sidebar.planning;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.decorators.DleDecorator;
import com.cydevia.alm.shared.dle.decorators.DleDecoratorProxy;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSidebarWithPanel;
import com.cydevia.alm.shared.dle.sidebar.DeletedWorkItems;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.tracker.sidebar.planning.PlanningSidebarPanel;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarCallback;
import com.cydevia.portal.shared.navigation.FontIcon;
import com.cydevia.portal.shared.navigation.PortalSiteContext;
import com.cydevia.reina.web.js.util.IJSCallback;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DlePlanningSidebar extends AbstractDleSidebarWithPanel {

    /**
     * Value written under the "sidebar" parameter by getParameters and removed in onHide.
     */
    public static final String ID = "planning";

    /**
     * No-argument constructor for serialization; model stays null on this path.
     */
    @SuppressWarnings("unused")
    private DlePlanningSidebar() {
    }

    public DlePlanningSidebar(
            @NotNull final DleSidebarModel model) {
        super();
        this.model = model;
    }

    @NotNull
    @Override
    public String getId() {
        return ID;
    }

    @NotNull
    @Override
    public SharedMenuItem createMenuItem(
            @NotNull final UiContext context) {
        final String menuLabel = context.localization().getString("richtext.sidebar.panel.planning");
        // The same label feeds the tooltip text, and selecting the item shows this sidebar.
        return context.create().button().menuItem(menuLabel)
                .setTooltip(context.localization().getString("richtext.sidebar.panel.tooltip", new String[] { menuLabel }))
                .setIcon(SharedPlanItem.getMenuIconHtml(context, FontIcon.Size.PaddedSmall))
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        show(context);
                    }
                });
    }

    @Nullable
    private PlanningSidebarPanel getPlanningPanel() {
        // Cast of the inherited panel, which is null until show has run.
        return (PlanningSidebarPanel) panel;
    }

    @Override
    public void show(
            @NotNull final UiContext context) {
        // The container is transient and built only here, so the panel, its callbacks and the
        // deletion listener are created once; repeated show calls add no duplicate listeners.
        if (container == null) {

            container = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-dle-SidebarBackground");

            // setPanelCallbacks reads the panel field, so it has to follow this assignment.
            panel = new PlanningSidebarPanel(null, false);
            setPanelCallbacks();
            panel.addDecorationListener(getDleModel().getDecorationModel().getDecorationListener());
            container.setCenter(panel.getUiProxy(context));
            // Current navigation parameters are handed to the panel so it can restore its state.
            final Map<String, String> parameters = getDleModel().getNavigationHelper().getParameters().toMap();
            panel.setParameters(new PortalSiteContext(false, null, null, null, getDleModel().getMediator().getScope(), null), null, parameters);
            model.getDeletedWorkItems().addListener(new DeletedWorkItems.Listener() {
                @Override
                public void changed(@NotNull final Collection<WorkItemReference> references, final boolean added) {
                    // Only additions to the deleted set are forwarded to the panel; removals are
                    // ignored.
                    if (added) {
                        panel.instancesDeleted(JSWorkItem.getUrisFromReferences(references));
                    }
                }
            });
        }

        model.showSidebar(this, container);

    }

    private void setPanelCallbacks() {
        SidebarCallback callback = new SidebarCallback() {
            @Override
            public void opened() {
                // Do nothing here by intent.
            }

            @Override
            public void filtered(String filter) {
                // Do nothing here by intent.
            }

            @Override
            public boolean closed() {
                // Closing the panel closes the sidebar through the model; returning true reports
                // the close as handled.
                model.close();
                return true;
            }
        };
        panel.setCallback(callback);

        // Parameter changes inside the panel are passed on to the sidebar model's listeners.
        panel.setParametersChangedCallback(new IJSCallback() {
            @Override
            public void callBack() {
                model.fireParametersChangedCallback();
            }
        });
    }

    @Override
    public void onHide() {
        // Removes the "sidebar" entry that getParameters adds.
        getDleModel().getNavigationHelper().getParameters().remove("sidebar");
    }

    @Override
    public boolean isShown() {
        // Identity check: shown only when the model's current sidebar is this instance.
        if (model.getShownSidebar() == this) {
            return true;
        }
        return false;
    }

    @Override
    public void updateForChangedSelection(@NotNull final DleEventContext eventContext) {
        final ModuleHomeMediatorProxyNew mediator = (ModuleHomeMediatorProxyNew) getDleModel().getMediator();
        // Only the keys of the selection map are passed to the panel; the DOM elements are
        // dropped.
        final Map<WorkItemReference, Element> selectedWorkItems = mediator.getSelectedWorkItemsImpl(eventContext);
        final StrictHashSet<WorkItemReference> items = new StrictHashSet<WorkItemReference>();
        items.addAll(selectedWorkItems.keySet());
        final PlanningSidebarPanel planningPanel = getPlanningPanel();
        // Before the first show there is no panel, and the selection change is ignored.
        if (planningPanel != null) {
            planningPanel.itemsSelected(items);
        }
    }

    @Nullable
    @Override
    public DleDecorator getDecorator() {
        // A new proxy is built on each call and wraps the panel, which is null before show.
        return new DleDecoratorProxy(panel);
    }

    @NotNull
    public DleModel getDleModel() {
        return model.getDleModel();
    }

    private DleSidebarModel model;

    private transient SharedDockLayoutPanel container;

    @Nullable
    @Override
    public Map<String, String> getParameters() {
        // For example {"sidebar": "planning"} plus the panel's entries, which are added last, so a
        // panel "sidebar" key would replace the id.
        final Map<String, String> parameters = new HashMap<String, String>();
        parameters.put("sidebar", getId());
        if (panel != null) {
            parameters.putAll(panel.getParameters());
        }
        return parameters;
    }

    /**
     * Does nothing until show has created the panel.
     */
    public void update() {
        final PlanningSidebarPanel planningPanel = getPlanningPanel();
        if (planningPanel != null) {
            planningPanel.update();
        }
    }
}
