/*
 * Sidebar made of sections that subclasses register with addSection. On show, the sidebar itself
 * is sent through universalService().initialize, and on the server each section loads its data in
 * initialize(transaction). The callback then takes the returned copy's sections and attaches the
 * sidebar model to each one. A new view then renders those sections into rpcPanel, and the sidebar
 * is shown. Widgets are built only on the first show, but every show makes the server round trip
 * again.
 */
package com.cydevia.alm.shared.rpe.sidebar;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;

public abstract class RpeSectionedSidebar extends AbstractRpeSidebar implements CanBeInitializedOnServer {
    /**
     * Not transient, so sections and the data the server fills into them travel both ways.
     */
    @NotNull
    private StrictListImpl<RpeSidebarSection> sections = new StrictListImpl<RpeSidebarSection>();
    
    /**
     * Replaced by a new view on each successful initialization.
     */
    private transient RpeSectionedSidebarView view;
    
    protected RpeSectionedSidebar() {
    }
    
    public RpeSectionedSidebar (@NotNull RpeSidebarModel sidebarModel) {
        super(sidebarModel);
    }
    
    @Override
    public void show(@NotNull final UiContext context) {
        // Only the first call builds widgets; later calls reuse them but still re-initialize.
        if (container == null) {
            // create widgets
            this.context = context;
            this.createMainWidgets();
        }
        
        // initialize
        context.service().universalService().initialize(this, new RPCWidgetCallback<RpeSectionedSidebar>(null, rpcPanel, true) {

            @Override
            public void callback(RpeSectionedSidebar sidebar) {
                // The server copy replaces the local list; transient section fields such as the
                // sidebar model do not survive the round trip, hence initializeOnClient next.
                sections = sidebar.sections;
                initializeOnClient();
                // A new view renders the new section objects; the old view's widgets belonged to
                // the replaced sections.
                view = new RpeSectionedSidebarView(RpeSectionedSidebar.this);
                rpcPanel.setContent(view.getContent());
                // Called last so the container already holds the rendered content when the model
                // places it.
                showSidebar();
            }
        });
    }

    protected void initializeOnClient() {
        // here sections can be initialized on client if needed
        for (RpeSidebarSection section : sections) {
            section.setSidebarModel(sidebarModel);
        }
    }
    
    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        // here sections can be initialized on server if needed
        for (RpeSidebarSection section : sections) {
            section.initialize(transaction);
        }
    }

    /**
     * Sections must be added before show sends the sidebar, because the callback replaces the list
     * with the server's copy.
     */
    protected final void addSection(@NotNull RpeSidebarSection section) {
        sections.add(section);
    }
    
    @NotNull
    StrictListImpl<RpeSidebarSection> getSections() {
        return sections;
    }

}
