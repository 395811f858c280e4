/*
 * Base for one section of a sectioned sidebar, with a server phase and a client phase. On the
 * server, the final initialize passes the transaction to initializeData; afterwards only
 * non-transient fields such as reference and subclass data reach the client. On the client,
 * setSidebarModel is called first, then getUiProxy builds the widget once. When
 * getDisclosurePanelLabel is non-null, the widget is wrapped in a collapsible panel whose
 * separator header follows its open state. The factory and localization helpers need the context
 * that getUiProxy stores.
 */
package com.cydevia.alm.shared.rpe.sidebar;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObjectReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.dle.sidebar.SectionSeparator;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedDisclosurePanel;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class RpeSidebarSection implements IsSerializable, Serializable, HasUiProxy, CanBeInitializedOnServer {
    protected transient UiContext context;
    /**
     * Cached after the first getUiProxy call; transient, so each deserialized copy builds its own.
     */
    protected transient SharedWidget<?> widget;
    
    /**
     * Transient, so it must be set again with setSidebarModel after each serialization round trip.
     */
    protected transient RpeSidebarModel model;

    protected ModelObjectReference reference;

    protected RpeSidebarSection() {
    }
    
    protected RpeSidebarSection(@NotNull ModelObjectReference ref) {
        this.reference = ref;
    }
    
    public void setSidebarModel(@NotNull RpeSidebarModel model) {
        this.model = model;
    }
    
    @Override
    @GwtIncompatible
    public final void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        initializeData(transaction);
    }
    
    public abstract void initializeData(@NotNull InternalReadOnlyTransaction transaction);
 
    /**
     * Returning null means no disclosure wrapper; the section widget is used as is.
     */
    @Nullable
    protected abstract String getDisclosurePanelLabel();
    
    /**
     * Must be non-null whenever the label is non-null, because it names the panel's style.
     */
    @Nullable
    protected abstract String getDisclosurePanelDataKey();
    
    @NotNull
    protected abstract SharedWidget<?> createWidget();

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull UiContext context) {
        if (widget == null) {
            // context is stored before createWidget so that subclasses can use the helper methods
            // inside it.
            this.context = context;
            SharedWidget<?> considered = createWidget();
            widget = createSectionWrapperWidget(considered);
            
            // Visibility is applied only once, when the widget is built; later changes to
            // isVisible are not picked up here.
            widget.setVisible(isVisible());
        }
        
        return widget;
    }

    private SharedWidget<?> createSectionWrapperWidget(SharedWidget<?> section) {
        String label = getDisclosurePanelLabel();
        if (label == null) {
            return section;
        } else {
            String dataKey = ObjectUtils.notNull(getDisclosurePanelDataKey());
            SharedDisclosurePanel sectionPanel = createDisclosurePanel(label, dataKey);
            sectionPanel.setContent(section);
            return sectionPanel;
        }
    }

    @NotNull
    protected final SharedLocalization localization() {
        // These helpers need context, which is set only once getUiProxy has run.
        return context.localization();
    }

    @NotNull
    protected final SharedSimpleWidgetFactory simple() {
        return context.create().simple();
    }
    
    @NotNull
    protected final SharedCompositeFactory composite() {
        return context.create().composite();
    }

    @NotNull
    protected String boldStyle() {
        return "cydevia-dle-SidebarDocumentProperties-Document-bold";
    }

    @NotNull
    protected SharedDisclosurePanel createDisclosurePanel(@NotNull String label, @NotNull String sectionUiDataKey) {
        // The data key becomes a style suffix; for example, the key "general" gives
        // "cydevia-rpe-PagePropertiesSidebar-Section-general".
        SharedDisclosurePanel disclosurePanel = composite().disclosurePanel(true, "cydevia-rpe-PagePropertiesSidebar-Section-" + sectionUiDataKey);
        
        // The separator starts with the panel's current open state, and the two handlers below
        // keep it in sync.
        final SectionSeparator separator = SectionSeparator.createOpenable(label, disclosurePanel.isOpen(), context);
        disclosurePanel.setHeader(separator.getWidget());
        
        disclosurePanel.addOpenHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                separator.setOpen(true);
            }
        });
        disclosurePanel.addCloseHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                separator.setOpen(false);
            }
        });
        return disclosurePanel;
    }

    protected void setOpen(boolean open) {
        // Has no effect before getUiProxy, or when the section has no label and so is not wrapped
        // in a disclosure panel.
        if (widget instanceof SharedDisclosurePanel) {
            ((SharedDisclosurePanel) widget).setOpen(open);
        }
    }

    protected boolean isVisible() {
        // Visible by default; subclasses can override to hide the section when its widget is
        // built.
        return true;
    }
}
