/*
 * Base sidebar that holds the sidebar model and builds a dock layout: a header with title, icon,
 * optional menu and optional toolbar on the north, and an RPC-aware panel in the center that
 * subclasses fill through fillContent. A call to show with a UiContext first stores the context,
 * which every widget factory call reads, and then hands off to the subclass's show. Widget
 * creation must therefore follow setContext. Closing from the header, displaying the sidebar and
 * the isShown check all go through the sidebar model. Change tracking defaults to a
 * ComponentWithChangesImpl that is created on first use.
 */
package com.cydevia.alm.shared.dle.sidebar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.decorators.DleDecorator;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.rt.ComponentWithChangesImpl;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelHeader;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractDleSidebar implements DleSidebar {

    /**
     * The only non-transient state; widgets, context and change tracking are rebuilt on the client
     * after deserialization.
     */
    protected DleSidebarModel sidebarModel;

    /**
     * Null until setContext or show(UiContext) runs; createMainWidgets, createHeader and
     * getSidebarTitle all read it.
     */
    protected transient UiContext context;
    /**
     * Null until createMainWidgets runs; subclasses test it to detect the first show.
     */
    protected transient SharedDockLayoutPanel container;
    protected transient SharedRpcAwarePanel rpcPanel;

    protected transient SidebarPanelHeader header;
    protected transient SharedPanel toolbar;

    private transient ComponentWithChangesImpl componentsWithChanges;

    protected AbstractDleSidebar() {
        // For GWT serialization
    }

    public AbstractDleSidebar(@NotNull final DleSidebarModel sidebarModel) {
        setSidebarModel(sidebarModel);
    }

    private void setSidebarModel(@NotNull final DleSidebarModel sidebarModel) {
        this.sidebarModel = sidebarModel;
    }

    @NotNull
    public DleSidebarModel getSidebarModel() {
        return sidebarModel;
    }

    @Nullable
    public SharedRpcAwarePanel getRpcPanel() {
        return rpcPanel;
    }

    @Nullable
    public SidebarPanelHeader getHeader() {
        return header;
    }

    public void showSidebar() {
        // Hands the container to the model for display; the container must already be built, or
        // null is passed.
        sidebarModel.showSidebar(this, container);
    }

    protected void createMainWidgets() {
        // Order matters: container and rpcPanel are created first, then the header is docked north
        // and the rpcPanel is set as center, and only then fillContent runs, which may put content
        // into rpcPanel.
        container =
                context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-dle-SidebarBackground");
        rpcPanel =
                context.create()
                        .composite()
                        .rpcAwarePanel()
                        .setStylePrimaryName("cydevia-dle-Sidebar-RpcPanel");
        container.addNorth(createHeader(), getHeaderHeight());
        container.setCenter(rpcPanel);
        fillContent();
    }

    protected void fillContent() {}

    protected int getHeaderHeight() {
        // The header is 28 taller when the toolbar row is present: 70 with it, 42 without.
        return isToolbarRequired() ? 70 : 42;
    }

    @NotNull
    private SharedWidget<?> createHeader() {
        final SharedPanel panel =
                context.create()
                        .composite()
                        .verticalPanel()
                        .setStylePrimaryName("cydevia-dle-Sidebar-Header");
        // The header title comes from getSidebarTitle, so the context must already be set.
        header = new SidebarPanelHeader(getSidebarTitle(), getSidebarIcon(), false, createHeaderCallback());
        final StrictList<SharedMenuItem> headerMenuItems = getHeaderMenuItems();
        // Subclasses return null by default, which leaves the header without an options menu.
        if (headerMenuItems != null) {
            header.setOptionsMenuItems(headerMenuItems);
        }
        header.setBackButtonCallback(getBackButtonCallback());
        panel.add(header.getUiProxy(context));
        // isToolbarRequired is also read by getHeaderHeight. It must give the same answer both
        // times, or the docked height will not fit the toolbar row.
        if (isToolbarRequired()) {
            toolbar =
                    context.create()
                            .composite()
                            .horizontalPanel()
                            .setStylePrimaryName("cydevia-dle-Sidebar-CustomTabs");
            panel.add(toolbar);
        }
        return panel;
    }

    @Nullable
    protected Runnable getBackButtonCallback() {
        return null;
    }

    @NotNull
    private SidebarPanelHeader.SidebarPanelHeaderCallback createHeaderCallback() {
        // Refresh from the header does nothing; close is handed to the sidebar model.
        return new SidebarPanelHeader.SidebarPanelHeaderCallback() {
            @Override
            public void refresh() {
            }

            @Override
            public void close() {
                sidebarModel.close();
            }
        };
    }

    @Nullable
    protected StrictList<SharedMenuItem> getHeaderMenuItems() {
        return null;
    }

    protected boolean isToolbarRequired() {
        return true;
    }

    @Override
    public void onHide() {
    }

    @Override
    public void updateForChangedSelection(@NotNull final DleEventContext eventContext) {}

    @Override
    @Nullable
    public DleDecorator getDecorator() {
        return null;
    }

    public IHTMLJsContainerWidget getParentWidget() {
        // Casts the model's mediator to ModuleHomeMediatorProxyNew; any other mediator type throws
        // ClassCastException.
        return ((ModuleHomeMediatorProxyNew) sidebarModel.getDleModel().getMediator()).getParentWidget();
    }

    @Override
    @NotNull
    public SharedMenuItem createMenuItem(@NotNull final UiContext context) {
        final String menuLabel = getMenuLabel(context);
        // The localized tooltip takes the menu label as its only argument.
        final String tooltip = context.localization().getString("richtext.sidebar.panel.tooltip", new String[] { menuLabel });
        return context.create().button()
                .menuItem(menuLabel)
                .setTooltip(tooltip)
                .setIcon(getMenuIcon())
                .setSelectionHandler(new Runnable() {
                    @Override
                    public void run() {
                        show(context);
                    }
                });
    }

    @NotNull
    protected String getSidebarTitle() {
        // Reads the stored context, which must be set before the header is built.
        return getMenuLabel(context);
    }

    public final void setContext(UiContext context) {
        this.context = context;
    }

    @NotNull
    public final UiContext getUiContext() {
        return context;
    }

    @Override
    public final void show(@NotNull UiContext context) {
        setContext(context);
        show();

    }

    protected abstract void show();

    @NotNull
    protected abstract String getSidebarIcon();

    @NotNull
    protected abstract String getMenuIcon();

    @NotNull
    protected abstract String getMenuLabel(@NotNull final UiContext context);

    @NotNull
    public abstract DleSubSaveRequest createSaveRequest();

    public abstract void update(@NotNull final DleSidebarModel upToDateModel);

    @Override
    @Nullable
    public Map<String, String> getParameters() {
        return null;
    }

    @NotNull
    public DleModel getDleModel() {
        return sidebarModel.getDleModel();
    }

    @Override
    public boolean isShown() {
        // Compares by identity: an equal but different sidebar object counts as not shown.
        if (sidebarModel.getShownSidebar() == this) {
            return true;
        }
        return false;
    }

    @NotNull
    protected ComponentWithChangesImpl getComponentWithChangesImpl() {
        // Created on first request and reused afterwards.
        if (componentsWithChanges == null) {
            componentsWithChanges = new ComponentWithChangesImpl();
        }
        return componentsWithChanges;
    }

    @NotNull
    @Override
    public CommonComponentWithChanges getComponentWithChanges() {
        return getComponentWithChangesImpl();
    }
}
