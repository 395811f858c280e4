/*
 * Base class for one section of a sectioned sidebar. Subclasses supply data loading, change
 * detection, a save request and the content widget; this class wraps the content in a collapsible
 * disclosure panel when a label is given. getUiProxy builds the widget once and stores the context
 * that the factory and localization helpers read, so those helpers cannot be used before that
 * first call. updateContent rebuilds the content inside an existing disclosure panel and reapplies
 * visibility. The section reaches its owning sidebar for the DLE model and the shared alert box.
 */
package com.cydevia.alm.shared.dle.sidebar;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedDisclosurePanel;
import com.cydevia.alm.shared.widget.simple.SharedSimpleWidgetFactory;
import com.cydevia.portal.js.widgets.ContextHelpIcon;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractDleSidebarSection implements IsSerializable, Serializable, HasUiProxy {

    /**
     * Back reference to the owner; it is not transient, so it travels with the section when
     * serialized.
     */
    protected AbstractDleSectionedSidebar sidebar;

    protected transient UiContext context;
    /**
     * Cached outer widget, either the disclosure panel or the bare content; null until the first
     * getUiProxy call.
     */
    protected transient SharedWidget<?> widget;

    protected AbstractDleSidebarSection() {
        // For GWT serialization
    }

    public AbstractDleSidebarSection(@NotNull final AbstractDleSectionedSidebar sidebar) {
        this.sidebar = sidebar;
    }

    public abstract void initializeData(@NotNull final InternalDocument document, @NotNull final UiContext context);

    public abstract boolean isChanged();

    @Nullable
    public abstract DleSubSaveRequest createRequest();

    @Nullable
    protected abstract String getDisclosurePanelLabel();

    @Nullable
    protected abstract String getDisclosurePanelDataKey();

    @NotNull
    protected abstract SharedWidget<?> createWidget();

    /**
     * Called by the owning sidebar with the section at the same index in the server copy.
     */
    public abstract void update(@NotNull final AbstractDleSidebarSection upToDateSection);

    @Override
    @NotNull
    public SharedWidget<?> getUiProxy(@NotNull final UiContext context) {
        // Only the first call builds anything; a context passed on later calls is ignored.
        if (null == widget) {
            // Assigned before createWidget runs, because subclass widget code uses the helpers
            // that read this context.
            this.context = context;
            widget = createSectionWrapperWidget(createWidget());
            widget.setVisible(isVisible());
        }
        return widget;
    }

    protected boolean isVisible() {
        return true;
    }

    protected void updateContent() {
        // The content is rebuilt only when the section is wrapped; an unwrapped section keeps its
        // first content, and only its visibility is refreshed.
        if (widget instanceof SharedDisclosurePanel) {
            ((SharedDisclosurePanel) widget).setContent(createWidget());
        }
        if (widget != null) {
            widget.setVisible(isVisible());
        }
    }

    protected void setOpen(boolean open) {
        // No effect on an unwrapped section or before the widget exists.
        if (widget instanceof SharedDisclosurePanel) {
            ((SharedDisclosurePanel) widget).setOpen(open);
        }
    }

    private SharedWidget<?> createSectionWrapperWidget(final SharedWidget<?> sectionWidget) {
        String label = getDisclosurePanelLabel();
        // A null label means the section is shown without a collapsible header.
        if (label == null) {
            return sectionWidget;
        }
        // A data key is required whenever a label is given, since it forms part of the panel's
        // style name.
        String key = ObjectUtils.notNull(getDisclosurePanelDataKey());
        SharedDisclosurePanel disclosurePanel = createDisclosurePanel(label, key);
        disclosurePanel.setContent(sectionWidget);
        return disclosurePanel;
    }

    @NotNull
    protected final SharedLocalization localization() {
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
    protected String titleStyle() {
        return "cydevia-dle-SidebarDocumentProperties-Document-title";
    }

    @NotNull
    protected String shadowStyle() {
        return "cydevia-dle-SidebarDocumentProperties-Document-shadow";
    }

    @NotNull
    protected String boldStyle() {
        return "cydevia-dle-SidebarDocumentProperties-Document-bold";
    }

    @NotNull
    protected String linkStyle() {
        return "cydevia-dle-SidebarDocumentProperties-Document-link";
    }

    @NotNull
    protected String softLinkStyle() {
        return "cydevia-dle-SidebarDocumentProperties-Document-softLink";
    }

    @NotNull
    protected SharedDisclosurePanel createDisclosurePanel(@NotNull final String label,
            @NotNull final String sectionUiDataKey) {
        // The style name includes the data key, e.g. key "general" gives
        // "cydevia-dle-SidebarDocumentProperties-Section-general".
        final SharedDisclosurePanel disclosurePanel =
                composite().disclosurePanel(true, "cydevia-dle-SidebarDocumentProperties-Section-" + sectionUiDataKey);
        // The separator starts with the panel's current open state, and the two handlers below
        // keep its arrow in step when the panel opens or closes.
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

    protected String getHelpLink(String context) {
        // Builds an HTML anchor showing "?" that opens the help page for the given help context in
        // a new window.
        return "<a style=\"color:#898989;text-decoration:underline;\"" + "target=\"_blank\" href=\"" +
                ContextHelpIcon.getHelpLink(context) + "\">?</a>";
    }

    protected DleModel getDleModel() {
        return sidebar.getSidebarModel().getDleModel();
    }

    @NotNull
    protected DleSidebarAlertBox alertBox() {
        // Only available after the owning sidebar's fillContent has created the alert box.
        return sidebar.getSidebarAlertBox();
    }

    /**
     * Default is no extra style.
     */
    public String getStyle() {
        return null;
    }

}
