/*
 * Renders an RpeSectionedSidebar's sections, in list order, into a vertical panel inside a scroll
 * panel, and gives each section widget a shared section style. The content is built lazily on the
 * first getContent call and then reused for as long as this view instance lives. The context is
 * copied from the sidebar at construction, so the sidebar's context must already be set.
 */
package com.cydevia.alm.shared.rpe.sidebar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;

import org.jetbrains.annotations.NotNull;

public class RpeSectionedSidebarView {
    @NotNull
    private UiContext context;
    
    @NotNull
    private RpeSectionedSidebar sidebar;
    
    private SharedScrollPanel scrollPanel;
    
    RpeSectionedSidebarView(@NotNull RpeSectionedSidebar sidebar) {
        this.sidebar = sidebar;
        // Copied once here; later changes to the sidebar's context are not seen.
        this.context = sidebar.context;
    }
    
    private void render() {
        scrollPanel = context.create().composite().scroll()
                .setVerticalScrollbarCanBeVisible(true)
                .setHorizontalScrollbarCanBeVisible(true)
                .setStylePrimaryName("cydevia-dle-SidebarScrollPanel");
        SharedPanel sectionsPanel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-dle-SidebarDocumentProperties");
        for (RpeSidebarSection section : sidebar.getSections()) {
            // Each section builds or returns its cached widget, which is then styled and added in
            // the sections' list order.
            sectionsPanel.add(addSectionStyle(section.getUiProxy(context)));
        }

        scrollPanel.setContent(sectionsPanel);
    }
    
    @NotNull
    SharedScrollPanel getContent() {
        // Lazy: the scroll panel is built on the first call and reused afterwards.
        if (scrollPanel == null) {
            render();
        }
        return scrollPanel;
    }
    
    @NotNull
    private SharedWidget<?> addSectionStyle(@NotNull SharedWidget<?> widget) {
        // addStyleName returns the widget, so the styled widget can be added directly.
        return widget.addStyleName(getSectionStyle());
    }

    @NotNull
    private String getSectionStyle() {
        return "cydevia-rpe-pagePropertiesSidebar-Section";
    }
}
