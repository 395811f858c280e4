/*
 * Keeps one registry that maps panel ids to contributions, each of which both describes a sidebar
 * panel (id, label, icon, display rule) and creates it. The first getInstance call builds the
 * registry and registers all panels at that moment. It reads the client UI context's baseline
 * revision once at that point, so the prioritization panel is registered only when no baseline
 * revision is set. Callers can list the descriptors sorted by id, look one up by id, or create a
 * panel by id; an unknown id yields null from both lookups.
 */
package com.cydevia.alm.shared.tracker.sidebar;

import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.model.plan.internal.SharedPlanItem;
import com.cydevia.alm.shared.tracker.sidebar.approvals.impl.ApprovalsPanel;
import com.cydevia.alm.shared.tracker.sidebar.planning.PlanningSidebarPanel;
import com.cydevia.alm.shared.tracker.sidebar.prioritization.impl.PrioritizationPanel;
import com.cydevia.alm.shared.tracker.sidebar.testrun.planning.TestRunPlanningPanel;
import com.cydevia.alm.shared.tracker.sidebar.variant.impl.VariantPanel;
import com.cydevia.portal.shared.navigation.FontIcon;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SidebarPanelRegistry {
    /**
     * Subclasses supply create and canBeDisplayed. The id must be set before registerPanel,
     * because the map key is read at registration, and a later setId does not change that key.
     */
    public abstract static class PanelContribution implements PanelDescriptor {
        private String label;
        private String icon;
        private String id;

        @Override
        public String getId() {
            return this.id;
        }

        public void setId(String id) {
            this.id = id;
        }

        @Override
        public String getLabel() {
            return this.label;
        }

        public void setLabel(String label) {
            this.label = label;
        }

        @Override
        public String getIcon() {
            return this.icon;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        /**
         * Reached through createPanel, which calls it on every request, so each call yields a new
         * panel.
         */
        protected abstract SidebarPanel create(@NotNull SidebarPanelContext context);
    }

    public interface PanelDescriptor {
        String getId();

        String getLabel();

        String getIcon();

        boolean canBeDisplayed(@NotNull Scope scope, @NotNull String baselineRevision);
    }

    private static SidebarPanelRegistry instance;

    /**
     * Created on first use, and the constructor's registration needs ClientUiContext to be
     * available at that point.
     */
    public static SidebarPanelRegistry getInstance() {
        if (instance == null) {
            instance = new SidebarPanelRegistry();
        }
        return instance;
    }

    /**
     * Keyed by contribution id; registering a second contribution with the same id replaces the
     * first.
     */
    private Map<String, PanelContribution> contributions = new HashMap<>();

    public List<PanelDescriptor> getPanelDescriptors() {
        List<PanelDescriptor> result = new ArrayList<>(this.contributions.values());
        // Ordering is by id string, so the panels registered here come out as approvals, planning,
        // prioritization, variants, with the test-run panel's id placed wherever it sorts.
        Collections.sort(result, new Comparator<PanelDescriptor>() {
            @Override
            public int compare(PanelDescriptor first, PanelDescriptor second) {
                return first.getId().compareTo(second.getId());
            }
        });
        // The result is a read-only copy, so callers cannot add to or remove from the registry
        // through it.
        return Collections.unmodifiableList(result);
    }

    public PanelDescriptor getPanelDescriptor(String id) {
        return contributions.get(id);
    }

    /**
     * Does not check canBeDisplayed; the caller decides whether the panel may be shown.
     */
    public SidebarPanel createPanel(String id, SidebarPanelContext context) {
        PanelContribution panelContribution = contributions.get(id);
        if (panelContribution != null) {
            return panelContribution.create(context);
        }
        return null;
    }

    private SidebarPanelRegistry() {
        registerPanels();
    }

    private void registerPanel(@Nullable PanelContribution panel) {
        // Ignores null contributions, which the test-run panel's factory method may return.
        if (panel != null) {
            this.contributions.put(panel.getId(), panel);
        }
    }

    private void registerPanels() {
        UiContext uiContext = ClientUiContext.getInstance();
        registerPanel(TestRunPlanningPanel.createContribution());
        registerApprovalsPanel();
        // With a baseline revision set when the registry is first built, the prioritization panel
        // is never registered, and lookups for its id return null.
        if (uiContext.baselineRevision() == null) {
            registerPrioritizationPanel();
        }
        // Needs the UI context because the planning icon is built from it.
        registerPlanningPanel(uiContext);
        registerVariantsPanel();
    }

    private void registerApprovalsPanel() {
        PanelContribution panelContribution = new PanelContribution() {
            @Override
            protected SidebarPanel create(@NotNull SidebarPanelContext context) {
                return new ApprovalsPanel(context);
            }

            @Override
            public boolean canBeDisplayed(@NotNull Scope scope, @NotNull String baselineRevision) {
                return true;
            }
        };
        panelContribution.setId("approvals");
        panelContribution.setLabel(Localization.getString("richtext.sidebar.panel.approvals"));
        panelContribution.setIcon("/cydevia/ria/images/sidebars/approvals.png");
        registerPanel(panelContribution);
    }

    private void registerPrioritizationPanel() {
        PanelContribution panelContribution = new PanelContribution() {
            @Override
            protected SidebarPanel create(@NotNull SidebarPanelContext context) {
                return new PrioritizationPanel(context);
            }

            @Override
            public boolean canBeDisplayed(@NotNull Scope scope, @NotNull String baselineRevision) {
                // For ScopeImpl scopes the panel is shown only when the old scope has no DS path;
                // any other Scope type always allows it.
                if (scope instanceof ScopeImpl) {
                    ScopeImpl scopeImpl = (ScopeImpl)scope;
                    return scopeImpl.getOldScope().getDSPath() == null;
                }
                return true;
            }
        };
        panelContribution.setId("prioritization");
        panelContribution.setLabel(Localization.getString("prioritization.sidebar.title"));
        panelContribution.setIcon("/cydevia/ria/images/sidebars/prioritization.png");
        registerPanel(panelContribution);
    }

    private void registerPlanningPanel(@NotNull UiContext uiContext) {
        PanelContribution panelContribution = new PanelContribution() {
            @Override
            protected SidebarPanel create(@NotNull SidebarPanelContext context) {
                return new PlanningSidebarPanel(context, true);
            }

            @Override
            public boolean canBeDisplayed(@NotNull Scope scope, @NotNull String baselineRevision) {
                return true;
            }

        };
        panelContribution.setId("planning");
        panelContribution.setLabel(Localization.getString("richtext.sidebar.panel.planning"));
        // The icon here is HTML markup from getMenuIconHtml rather than an image path like the
        // other panels use.
        panelContribution.setIcon(SharedPlanItem.getMenuIconHtml(uiContext, FontIcon.Size.Small));
        registerPanel(panelContribution);
    }

    private void registerVariantsPanel() {
        PanelContribution panelContribution = new PanelContribution() {
            @Override
            protected SidebarPanel create(@NotNull SidebarPanelContext context) {
                return new VariantPanel(context);
            }

            @Override
            public boolean canBeDisplayed(@NotNull Scope scope, @NotNull String baselineRevision) {
                // Returns false for every scope, so display checks never pass; the panel can still
                // be created by id through createPanel.
                return false;
            }

        };
        panelContribution.setId("variants");
        panelContribution.setLabel(Localization.getString("richtext.sidebar.panel.variants"));
        panelContribution.setIcon("/cydevia/ria/images/sidebars/variantsSmallMenu.png");
        registerPanel(panelContribution);
    }
}
