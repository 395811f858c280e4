/*
 * Base for sidebars that builds their widget tree and connects it to the shared RpeSidebarModel.
 * createMainWidgets builds a dock layout container with a header on top and an RPC-aware panel in
 * the centre; subclasses fill that panel in fillContent. The header shows a title, an icon, an
 * optional options menu, an optional back button and an optional toolbar row. The context field
 * must be set before createMainWidgets runs, because every widget is created through it.
 * showSidebar hands the finished container to the model, and closing from the header calls the
 * model's close.
 */
package com.cydevia.alm.shared.rpe.sidebar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelHeader;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRpeSidebar implements RpeSidebar {
    /**
     * Owning model; unlike the widget fields it is not transient, so it survives serialization.
     */
    protected RpeSidebarModel sidebarModel;
    
    /**
     * Set by a subclass before createMainWidgets is called; RpeSectionedSidebar assigns it in
     * show.
     */
    protected transient UiContext context; 
    
    
    /**
     * Stays null until createMainWidgets runs; RpeSectionedSidebar checks it so that the widgets
     * are built only once.
     */
    protected transient SharedDockLayoutPanel container;
    
    protected transient SharedRpcAwarePanel rpcPanel;
    protected transient SidebarPanelHeader header; 
    /**
     * Created only when isToolbarRequired returns true, otherwise it stays null.
     */
    protected transient SharedPanel toolbar;
    
    /**
     * Leaves every field null; GWT RPC, which IsSerializable marks this type for, creates
     * instances through a no-arg constructor.
     */
    protected AbstractRpeSidebar() {
    }
    
    public AbstractRpeSidebar (@NotNull RpeSidebarModel sidebarModel) {
        this.sidebarModel = sidebarModel;
    }
    
    /**
     * Needs createMainWidgets to have run first, otherwise a null container is passed to the
     * model.
     */
    public void showSidebar() {
        sidebarModel.showSidebar(this, container);
    }

    @NotNull
    public UiContext getUiContext() {
        return context;
    }

    /**
     * container and rpcPanel are created before the header, and fillContent runs last so
     * subclasses find rpcPanel already in place.
     */
    protected void createMainWidgets() {
        container = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-dle-SidebarBackground");
        rpcPanel = context.create().composite().rpcAwarePanel().setStylePrimaryName("cydevia-dle-Sidebar-RpcPanel");
        // The header slot's height follows getHeaderHeight, so it fits a toolbar when one is
        // added.
        container.addNorth(createHeader(), getHeaderHeight());
        container.setCenter(rpcPanel);
        fillContent();
    }
    
    protected void fillContent() {
        // fill rpcPanel content
    }

    /**
     * 42 fits the header alone; the extra 28 in the value 70 makes room for the toolbar row that
     * createHeader adds.
     */
    protected int getHeaderHeight() {
        return isToolbarRequired() ? 70 : 42;
    }
    
    @NotNull
    private SharedWidget<?> createHeader() {
        SharedPanel mainContainer = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-dle-Sidebar-Header");
        // The title comes from getSidebarTitle, so context must already be set here.
        header = new SidebarPanelHeader(getSidebarTitle(), getSidebarIcon(), false, createHeaderCallback());
        
        StrictList<SharedMenuItem> headerMenuItems = getHeaderMenuItems();
        // A null return from getHeaderMenuItems means the header shows no options menu.
        if (headerMenuItems != null) {
            header.setOptionsMenuItems(headerMenuItems);
        }
        header.setBackButtonCallback(getBackButtonCallback());
        
        mainContainer.add(header.getUiProxy(context));
        
        if (isToolbarRequired()) {
            toolbar = context.create().composite().horizontalPanel().setStylePrimaryName("cydevia-dle-Sidebar-CustomTabs");
            mainContainer.add(toolbar);
        }
        
        return mainContainer;
    }

    @Nullable
    protected Runnable getBackButtonCallback() {
        return null;
    }

    @NotNull
    private SidebarPanelHeader.SidebarPanelHeaderCallback createHeaderCallback() {
        return new SidebarPanelHeader.SidebarPanelHeaderCallback() {
            
            @Override
            public void refresh() {
            }
            
            @Override
            public void close() {
                handleClose();
            }
        };
    }

    /**
     * By default the model clears the shown sidebar and hides the sidebar area.
     */
    protected void handleClose() {
        sidebarModel.close();
    }
    
    @Nullable
    protected StrictList<SharedMenuItem> getHeaderMenuItems() {
        return null;
    }

    protected boolean isToolbarRequired() {
        return false;
    }

    @Override
    @NotNull
    public SharedMenuItem createMenuItem(@NotNull final UiContext context) {
        String menuLabel = getMenuLabel(context);
        String tooltip = context.localization().getString("richtext.sidebar.panel.tooltip", menuLabel);
        
        return context.create().button().menuItem(menuLabel)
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
    public String getSidebarTitle() {
        return getMenuLabel(context);
    }
    
    @Nullable
    protected abstract String getSidebarIcon();

    @NotNull
    protected abstract String getMenuIcon();
    
    @NotNull
    protected abstract String getMenuLabel(@NotNull UiContext context);

    @NotNull
    public RpeModel getRpeModel() {
        return sidebarModel.getRpeModel();
    }

    @Override
    public boolean isShown() {
        if (sidebarModel.getShownSidebar() == this) {
            return true;
        }
        return false;
    }
    
    @Override
    public void updateForChangedSelection(@NotNull RpeEventContext eventContext) {
        // override to update
    }

}
