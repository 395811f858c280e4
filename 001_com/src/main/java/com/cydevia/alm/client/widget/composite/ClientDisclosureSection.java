/*
 * Presents a titled, collapsible sidebar section. The constructor builds a disclosure panel
 * through the context's widget factory and gives it a SectionSeparator as header, and setWidget
 * places the section body inside it. Open and close handlers keep the separator's open look in
 * step with the panel.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.dle.sidebar.SectionSeparator;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedDisclosurePanel;
import com.cydevia.alm.shared.widget.composite.SharedSection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientDisclosureSection extends AbstractClientWidget<SharedSection> implements SharedSection, ClientWidget<SharedSection> {

    private SharedWidget<?> widget;
    private ClientDisclosurePanel wrapper;

    @NotNull
    private UiContext context;

    public ClientDisclosureSection(@NotNull UiContext context, @NotNull String label, @Nullable String dataKey) {
        this.context = context;
        // The cast requires the factory to return a ClientDisclosurePanel. The section's open
        // state is stored under a key derived from dataKey.
        wrapper = (ClientDisclosurePanel) createDisclosurePanel(label, dataKey);
    }

    @Override
    @NotNull
    public SharedSection setWidget(@NotNull SharedWidget<?> widget) {
        this.widget = widget;
        wrapper.setContent(widget);
        return this;
    }

    @Override
    @NotNull
    public SharedSection setStyleName(@NotNull String style) {
        // Styles the content widget, not the wrapper, so setWidget has to be called before this.
        this.widget.setStylePrimaryName(style);
        return this;
    }

    @Override
    @NotNull
    public Widget getGwtWidget() {
        return wrapper.getGwtWidget();
    }

    @NotNull
    protected SharedDisclosurePanel createDisclosurePanel(@NotNull String label, @Nullable String sectionUiDataKey) {
        // The key is the fixed prefix followed by sectionUiDataKey. Because the resulting string
        // is never null, the panel always reads and stores its open state. The default state is
        // open.
        SharedDisclosurePanel disclosurePanel = context.create().composite().disclosurePanel(true, "cydevia-dle-SidebarDocumentProperties-Section-" + sectionUiDataKey);
        disclosurePanel.setStylePrimaryName("cydevia-dle-sectionedPanel-disclosureTable");
        // The separator starts from the panel's state after any stored uiData has been applied, so
        // it matches a section restored as closed.
        SectionSeparator separator = SectionSeparator.createOpenable(label, disclosurePanel.isOpen(), context);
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

}
