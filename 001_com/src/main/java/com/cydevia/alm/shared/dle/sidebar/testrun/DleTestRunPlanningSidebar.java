/*
 * Provides the test-run planning sidebar for a document editor. The first show builds a dock panel
 * around a TestRunPlanningPanel, wires the panel's filter and close callbacks, decoration listener
 * and deleted-item listener, and seeds it with navigation parameters; later shows reuse that
 * container. Selection changes in the editor reach the panel as a set of URIs. getParameters turns
 * the sidebar state into navigation parameters, and both it and the first show fill in a missing
 * test run id from user data.
 */
package com.cydevia.alm.shared.dle.sidebar.testrun;

import com.google.gwt.dom.client.Element;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.decorators.DleDecorator;
import com.cydevia.alm.shared.dle.decorators.DleDecoratorProxy;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.dle.sidebar.AbstractDleSidebarWithPanel;
import com.cydevia.alm.shared.dle.sidebar.DeletedWorkItems;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.tracker.sidebar.testrun.planning.TestRunPlanningPanel;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.TestRunDetail;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarCallback;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleTestRunPlanningSidebar extends AbstractDleSidebarWithPanel {

    public static final String ID = "testrun";

    /**
     * Leaves model null, so a usable instance needs the public constructor.
     */
    @SuppressWarnings("unused")
    private DleTestRunPlanningSidebar() {
        super();
    }

    private DleSidebarModel model;
    /**
     * Stays null until the first show and doubles as the marker that the panel and its listeners
     * are already set up.
     */
    private transient SharedDockLayoutPanel container;

    public DleTestRunPlanningSidebar(@NotNull DleSidebarModel model) {
        this.model = model;
    }

    @NotNull
    @Override
    public String getId() {
        return ID;
    }

    @Override
    @NotNull
    public SharedMenuItem createMenuItem(@NotNull final UiContext context) {
        // The localized label is both the item text and the argument of the tooltip template.
        final String menuLabel = context.localization().getString("richtext.sidebar.panel.testRunPlanning");
        return context.create().button().menuItem(menuLabel)
                .setTooltip(context.localization().getString("richtext.sidebar.panel.tooltip", new String[] { menuLabel }))
                .setIcon("/cydevia/ria/images/sidebars/testruns.png").setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        show(context);
                    }
                });
    }

    @Override
    public void show(@NotNull final UiContext context) {
        // One-time setup; without this guard each show would build a new panel and register the
        // listeners again.
        if (container == null) {
            container = context.create().composite().dockLayoutPanel()
                    .setStylePrimaryName("cydevia-dle-SidebarBackground");
            panel = new TestRunPlanningPanel(false);
            panel.setCallback(new SidebarCallback() {
                @Override
                public void opened() {
                }

                @Override
                public void filtered(String query) {
                    // The filter query goes into the navigation helper, so it becomes part of the
                    // editor's navigation state.
                    getDleModel().getNavigationHelper().setQuery(query);

                }

                @Override
                public boolean closed() {
                    // Closing delegates to the sidebar model, and returning true reports the close
                    // as handled.
                    model.close();
                    return true;
                }
            });
            panel.addDecorationListener(getDleModel().getDecorationModel().getDecorationListener());
            container.setCenter(panel.getUiProxy(context));
            // The current navigation parameters are copied into a map so the test run fallback can
            // add to them before the panel sees them.
            Map<String, String> parameters = getDleModel().getNavigationHelper().getParameters().toMap();
            adjustParametersForViewRefresh(parameters);
            panel.setParameters(new PortalSiteContext(false, null, null, null, getDleModel().getMediator().getScope(),
                    null), null, parameters);
            // Only additions to the deleted set reach the panel; removals are ignored.
            model.getDeletedWorkItems().addListener(new DeletedWorkItems.Listener() {

                @Override
                public void changed(@NotNull Collection<WorkItemReference> references, boolean added) {
                    if (added) {
                        panel.instancesDeleted(JSWorkItem.getUrisFromReferences(references));
                    }
                }
            });
        }
        // Runs on every show, so a later show only re-attaches the cached container.
        model.showSidebar(this, container);
    }

    @Override
    public void onHide() {
        // Drops the "sidebar" key that getParameters adds, so navigation no longer reopens this
        // sidebar.
        getDleModel().getNavigationHelper().getParameters().remove("sidebar");
    }

    @Override
    public boolean isShown() {
        if (model.getShownSidebar() == this) {
            return true;
        }
        return false;
    }

    @Override
    public void updateForChangedSelection(@NotNull DleEventContext context) {
        // The cast requires the editor mediator to be a ModuleHomeMediatorProxyNew; any other
        // mediator throws ClassCastException here.
        ModuleHomeMediatorProxyNew mediator = (ModuleHomeMediatorProxyNew) getDleModel().getMediator();
        Map<WorkItemReference, Element> referenceMap = mediator.getSelectedWorkItemsImpl(context);
        // LinkedHashSet keeps the selection map's iteration order and collapses references that
        // map to the same URI.
        Set<String> byUris = new LinkedHashSet<String>();
        for (WorkItemReference reference : referenceMap.keySet()) {
            byUris.add(JSWorkItem.getSubteraURI(reference));
        }
        panel.instancesSelected(byUris);
    }

    @Override
    @Nullable
    public DleDecorator getDecorator() {
        return new DleDecoratorProxy(panel);
    }

    @NotNull
    public DleModel getDleModel() {
        return model.getDleModel();
    }

    @Override
    @Nullable
    public Map<String, String> getParameters() {
        Map<String, String> parameters = new HashMap<String, String>();
        // The value is ID, "testrun", which is a different key from the "testrun" parameter the
        // panel may supply.
        parameters.put("sidebar", getId());
        if (panel != null) {
            Map<String, String> panelParameters = panel.getParameters();
            // Changes the map the panel returned in place. Example: the panel returns {} and user
            // data holds id X in the document's project, giving {sidebar=testrun, testrun=X}.
            adjustParametersForViewRefresh(panelParameters);
            parameters.putAll(panelParameters);
        }
        return parameters;
    }
    
    // Falls back to the sidebar test run stored in user data when it belongs to the document's project
    private void adjustParametersForViewRefresh(@NotNull Map<String, String> parameters) {
        // A test run id that is already present always wins; user data is only read when the key
        // is missing.
        if (!parameters.containsKey("testrun")) {
            JSObjectId viewTestRunId = TestRunDetail.getSidebarTestRunIdFromUserData();
            // If the stored id belongs to another project, or none is stored, the map is left
            // unchanged.
            if (viewTestRunId != null && viewTestRunId.getProjectId().equals(getDleModel().getDocumentReference().projectId())) {
                parameters.put("testrun", viewTestRunId.getId());
            }
        }
    }

}
