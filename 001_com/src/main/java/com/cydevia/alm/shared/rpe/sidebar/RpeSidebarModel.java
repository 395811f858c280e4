/*
 * Owns the six sidebars, keyed by id, plus the dock panel they appear in and the sidebar currently
 * shown. initialize registers the sidebars. On the client, createSidebarPanel must run before
 * showSidebar, close, getInitialSidebar or showWidgetParameters, because these use the stored
 * context and panel. Switching sidebars stores the chosen tab id in ui data under
 * RICHPAGE_SIDEBAR_TAB, and leaving an editing sidebar first applies its changes. Edit-related
 * sidebars are touched only when the permissions allow modifying widgets.
 */
package com.cydevia.alm.shared.rpe.sidebar;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.rpe.RpeModel;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;
import com.cydevia.alm.shared.rpe.sidebar.attachments.RpeAttachmentsSidebar;
import com.cydevia.alm.shared.rpe.sidebar.pp.RpePageParametersSidebar;
import com.cydevia.alm.shared.rpe.sidebar.properties.RpePagePropertiesSidebar;
import com.cydevia.alm.shared.rpe.sidebar.ps.RpePageScriptSidebar;
import com.cydevia.alm.shared.rpe.sidebar.widgets.RpeWidgetParametersSidebar;
import com.cydevia.alm.shared.rpe.sidebar.widgets.RpeWidgetsSidebar;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.SharedWidgetFactory;
import com.cydevia.alm.shared.widget.button.WithMenu;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RpeSidebarModel implements IsSerializable, Serializable {
    /**
     * ui data key that holds the last chosen sidebar id; getInitialSidebar reads it.
     */
    public static final String RICHPAGE_SIDEBAR_TAB = "richpage.sidebar.tab";
    private RpeModel model;
 
    @NotNull
    private StrictMap<String, RpeSidebar> sidebars = new StrictMapImpl<>();
    
    private transient UiContext context;
    private transient SharedDockLayoutPanel panel;
    
    /**
     * Transient; null while no sidebar is shown, for example after close.
     */
    private transient RpeSidebar shownSidebar;
    
    public RpeSidebarModel (@NotNull RpeModel model) {
        this.model = model;
    }
    
    /**
     * No-arg constructor for serialization; leaves model null.
     */
    private RpeSidebarModel () {
    }
    
    /**
     * Registers all six sidebars under their ids; parentObject is used only by the attachments
     * sidebar, and the transaction is not used here.
     */
    public void initialize(@NotNull ModelObject parentObject, @NotNull InternalReadOnlyTransaction transaction) {
        addSidebar(new RpeWidgetsSidebar(this));
        addSidebar(new RpeWidgetParametersSidebar(this));
        addSidebar(new RpePageParametersSidebar(this));
        addSidebar(new RpePageScriptSidebar(this));
        addSidebar(new RpePagePropertiesSidebar(this));
        addSidebar(new RpeAttachmentsSidebar(this, parentObject));
    }

    private void addSidebar(@NotNull RpeSidebar sidebar) {
        sidebars.put(sidebar.getId(), sidebar);
    }
    
    /**
     * Edit state is reset only when widgets may be modified; page properties and attachments are
     * always refreshed, and attachments receives the up-to-date model.
     */
    public void update(@NotNull RpeSidebarModel upToDateModel) {
        if (model.getPermissions().canModifyWidgets()) {
            getWidgetParametersSidebar().clearChangedState(false);
            getPageParametersSidebar().clearChangedState();
            getPageScriptSidebar().clearChangedState();
            getWidgetsSidebar().reset();
        }
        
        getPagePropertiesSidebar().update();
        getAttachmentsSidebar().update(upToDateModel);
    }

    @NotNull
    public RpeWidgetsSidebar getWidgetsSidebar() {
        return (RpeWidgetsSidebar) ObjectUtils.notNull(sidebars.get("widgets"));
    }
    
    @NotNull
    public RpeWidgetParametersSidebar getWidgetParametersSidebar() {
        return (RpeWidgetParametersSidebar) ObjectUtils.notNull(sidebars.get("widgetParameters"));
    }
    
    @NotNull
    public RpePageParametersSidebar getPageParametersSidebar() {
        return (RpePageParametersSidebar) ObjectUtils.notNull(sidebars.get("pageParameters"));
    }
    
    @NotNull
    public RpePageScriptSidebar getPageScriptSidebar() {
        return (RpePageScriptSidebar) ObjectUtils.notNull(sidebars.get("pageScript"));
    }
    
    @NotNull
    public RpePagePropertiesSidebar getPagePropertiesSidebar() {
        return (RpePagePropertiesSidebar) ObjectUtils.notNull(sidebars.get("pageProperties"));
    }
    
    @NotNull
    public RpeAttachmentsSidebar getAttachmentsSidebar() {
        return (RpeAttachmentsSidebar) ObjectUtils.notNull(sidebars.get("attachments"));
    }

    @NotNull
    public SharedWidget<?> createSidebarPanel(@NotNull UiContext context) {
        this.context = context;
        panel = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-dle-SidebarContainer");
        return panel;
    }

    @NotNull
    public RpeModel getRpeModel() {
        return model;
    }

    @Nullable
    public RpeSidebar getShownSidebar() {
        return shownSidebar;
    }

    private boolean isSidebarVisible() {
        // True only in edit mode and when widgets may be modified.
        return this.model.isEdit() && this.model.getPermissions().canModifyWidgets();
    }

    private boolean shouldBeVisible(@NotNull UiContext context) {
        return context.uiData().getBoolean("richPage.sidebar.visible");
    }

    public boolean isShowSidebar(@NotNull UiContext context) {
        // Either the user's stored "richPage.sidebar.visible" flag or edit mode with permission is
        // enough; for example, a viewer whose flag is set still gets the sidebar.
        if (shouldBeVisible(context) || isSidebarVisible()) {
            return true;
        }
        return false;
    }

    @NotNull
    public RpeSidebar getInitialSidebar() {
        // Example: a stored "pageScript" returns that sidebar. A missing or unknown id falls back
        // to the widgets sidebar when widgets may be modified, and otherwise to page properties.
        String initialSidebarId = context.uiData().getString(RICHPAGE_SIDEBAR_TAB);
        RpeSidebar result = initialSidebarId != null ? sidebars.get(initialSidebarId) : null;

        if (result == null) {
            if (model.getPermissions().canModifyWidgets()) {
                result = getWidgetsSidebar();
            } else {
                result = getPagePropertiesSidebar();
            }
        }
        
        return result;
    }

    public void showSidebar(@NotNull RpeSidebar sidebar, @NotNull SharedWidget<?> content) {
        // Runs before shownSidebar is reassigned, because it needs to know the sidebar being left.
        handleSwitchingFromSidebars(sidebar);
        
        shownSidebar = sidebar;
        // With modify permission, the widget parameters tab is not remembered, so the stored id
        // keeps the previous tab, for example "widgets". Without permission, every shown tab is
        // stored.
        if (!model.getPermissions().canModifyWidgets() || shownSidebar != getWidgetParametersSidebar()) {
            context.uiData().setString(RICHPAGE_SIDEBAR_TAB, sidebar.getId());
        }
        panel.setCenter(content);
        model.getView().showSidebar();
    }

    /**
     * Applies changes (passing true) only when the shown sidebar is actually changing; showing the
     * same one again does nothing. The page script sidebar has no decorations to clear.
     */
    private void handleSwitchingFromSidebars(@NotNull RpeSidebar newSidebar) {
        if (model.getPermissions().canModifyWidgets()) {
            RpeWidgetParametersSidebar widgetParametersSidebar = getWidgetParametersSidebar();
            if (widgetParametersSidebar == shownSidebar && newSidebar != shownSidebar) {
                widgetParametersSidebar.applyChanges(true);
                widgetParametersSidebar.clearDecorations();
            }
            
            RpePageParametersSidebar pageParametersSidebar = getPageParametersSidebar();
            if (pageParametersSidebar == shownSidebar && newSidebar != shownSidebar) {
                pageParametersSidebar.applyChanges(true);
                pageParametersSidebar.clearDecorations();
            }
            
            RpePageScriptSidebar pageScriptSidebar = getPageScriptSidebar();
            if (pageScriptSidebar == shownSidebar && newSidebar != shownSidebar) {
                pageScriptSidebar.applyChanges(true);
            }
        }
    }
    
    /**
     * With permission, the remembered tab is reset to widgets, so the next getInitialSidebar opens
     * widgets; the centre is replaced by an empty HTML panel.
     */
    public void close() {
        if (model.getPermissions().canModifyWidgets()) {
            context.uiData().setString(RICHPAGE_SIDEBAR_TAB, getWidgetsSidebar().getId());
        }
        shownSidebar = null;
        panel.setCenter(context.create().composite().htmlPanel(""));
        model.getView().hideSidebar();
    }

    /**
     * Outside edit mode only attachments can appear, and only for rich pages. Widget parameters is
     * never added here and is reached through showWidgetParameters.
     */
    public void fillSwitchMenu(@NotNull UiContext context, @NotNull WithMenu button, boolean editModeActive) {
        if (editModeActive) {
            if (model.getPermissions().canModifyWidgets()) {
                button.addMenuItem(getWidgetsSidebar().createMenuItem(context));
                button.addMenuItem(getPageParametersSidebar().createMenuItem(context));
                button.addMenuItem(getPageScriptSidebar().createMenuItem(context));
            }
            button.addMenuItem(getPagePropertiesSidebar().createMenuItem(context));
        }
        if (model.isRichPage()) {
            button.addMenuItem(getAttachmentsSidebar().createMenuItem(context));
        }
    }

    /**
     * Applies changes only when widgets may be modified, passing the flag unchanged to the three
     * editing sidebars.
     */
    public void applyChanges(boolean ignoreUnsupportedChanges) {
        if (model.getPermissions().canModifyWidgets()) {
            getWidgetParametersSidebar().applyChanges(ignoreUnsupportedChanges);
            getPageParametersSidebar().applyChanges(ignoreUnsupportedChanges);
            getPageScriptSidebar().applyChanges(ignoreUnsupportedChanges);
        }
    }

    public void showWidgetParameters(@NotNull RpeWidgetElementDelegate delegate, boolean switchTab) {
        if (model.getPermissions().canModifyWidgets()) {
            getWidgetsSidebar().showWidgetParameters(delegate, switchTab);
        } else {
            SharedWidgetFactory factory = context.create();
            // Newlines become <br/> because the message is shown in an HTML label inside a modal
            // dialog.
            String message = context.localization().getString("license.featureNotAvailable").replace("\n", "<br/>");
            factory.composite().dialog().setModal(true).setContent(factory.simple().htmlLabel(message)).show(model.getUiProxy(context));
        }
    }

    /**
     * Page properties are checked regardless of permission; the other three are checked only when
     * widgets may be modified, stopping at the first one with unsaved changes.
     */
    public boolean areThereUnsavedChanges() {
        if (getPagePropertiesSidebar().areThereUnsavedChanges()) {
            return true;
        }
        if (model.getPermissions().canModifyWidgets()) {
            return getPageScriptSidebar().areThereUnsavedChanges() 
                    || getWidgetParametersSidebar().areThereUnsavedChanges() 
                    || getPageParametersSidebar().areThereUnsavedChanges();
        } else {
            return false;
        }
    }

    public void updateForChangedSelection(@NotNull RpeEventContext eventContext) {
        // Only the shown sidebar is notified; nothing happens while the sidebar is closed.
        if (shownSidebar != null) {
            shownSidebar.updateForChangedSelection(eventContext);
        }
    }
    
}
