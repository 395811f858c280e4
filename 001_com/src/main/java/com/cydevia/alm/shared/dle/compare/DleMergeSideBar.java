/*
 * Builds the merge sidebar for a DleWorkItemsCompareOtherView. It has a header, a detail area
 * whose content callers replace, and a bottom bar with Save and Cancel buttons. The widgets are
 * created in the constructor and added to mainPanel in the order header, detail, bottom section;
 * mainPanel is package-visible. Save calls the view's save, while Cancel and the header's close
 * action both call openSidebar(false). The Save button starts disabled and is switched on or off
 * through enableSaveButton.
 */
package com.cydevia.alm.shared.dle.compare;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelHeader;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleMergeSideBar {
    /**
     * Debug id set on the Save button in createBottomSection.
     */
    public static final String saveDebugId = "cydevia-DleMergeSideBar-save";
    @NotNull
    private final UiContext context;
    @NotNull
    private final DleWorkItemsCompareOtherView compareView;
    @NotNull
    private final SharedLocalization localization;
    @NotNull
    final SharedCompositePanel mainPanel;
    @NotNull
    private final SharedSimplePanel detailContainer;
    @NotNull
    private final SharedButton saveButton;

    public DleMergeSideBar(@NotNull UiContext context, @NotNull DleWorkItemsCompareOtherView compareView) {
        super();
        this.context = context;
        this.compareView = compareView;
        localization = context.localization();
        mainPanel = context.create().composite().flowPanel();
        detailContainer = context.create().composite().simplePanel();
        saveButton = context.create().button().plain();

        // Called only after all the final widget fields are assigned, because it adds
        // detailContainer and saveButton into mainPanel.
        initialize();
    }

    private void initialize() {
        // The panel gets a primary style plus the shared sidebar background style.
        mainPanel.setStylePrimaryName("cydevia-Merge-sidebar").addStyleName("cydevia-dle-SidebarBackground");
        createHeader();
        detailContainer.setStylePrimaryName("cydevia-Merge-sidebar-contentWrapper");
        mainPanel.add(detailContainer);
        createBottomSection();
    }

    private void createHeader() {
        final SharedPanel panel = context.create().composite().verticalPanel().setStylePrimaryName("cydevia-dle-Sidebar-Header");

        // The header gets the localized title, the merge sidebar image, false as its third
        // argument, and the callback built below.
        final SidebarPanelHeader header = new SidebarPanelHeader(localization.getString("compare.merge.sidebar.header.title"), "/cydevia/ria/images/sidebars/mergeSidebar.png", false,
                createHeaderCallback());
        header.setTitleTooltip(localization.getString("compare.merge.sidebar.header.title.tooltip"));
        // Passes the null that getBackButtonCallback returns.
        header.setBackButtonCallback(getBackButtonCallback());
        panel.add(header.getUiProxy(context));
        mainPanel.add(panel);
    }

    private void createBottomSection() {
        final SharedCompositePanel container = context.create().composite().flowPanel().setStylePrimaryName("cydevia-Merge-sidebar-bottomContainer");
        final SharedCompositePanel panel = context.create().composite().flowPanel().setStylePrimaryName("cydevia-Merge-sidebar-bottomPanel");
        panel.add(context.create().composite().flowPanel().setStylePrimaryName("cydevia-Merge-sidebar-horizontalSpace"));

        // Save starts disabled and stays so until enableSaveButton(true) is called; a click
        // delegates to compareView.save.
        saveButton.setIcon("/cydevia/ria/images/actions/save.gif").setLabel(localization.getString("definition.save"))
                .setStylePrimaryName("cydevia-TestRunPlanning-saveButton").setEnabled(false).ensureDebugId(saveDebugId)
                .addClickHandler(new SharedEventHandler() {
                    @Override
                    public void handle(@Nullable SharedEvent event) {
                        compareView.save();
                    }
                });

        panel.add(saveButton);

        // Cancel only closes the sidebar through the view, the same as the header's close action;
        // it does not call save.
        final SharedButton cancelButton = context.create().button().plain().setLabel(localization.getString("prioritization.sidebar.cancelClose"))
                .setStylePrimaryName("cydevia-PlanningSidebar-cancelCloseButton");
        cancelButton.addClickHandler(new SharedEventHandler() {
            @Override
            public void handle(@Nullable SharedEvent event) {
                compareView.openSidebar(false);
            }
        });
        panel.add(cancelButton);
        container.add(panel);
        mainPanel.add(container);
    }

    private Runnable getBackButtonCallback() {
        return null;
    }

    @NotNull
    private SidebarPanelHeader.SidebarPanelHeaderCallback createHeaderCallback() {
        return new SidebarPanelHeader.SidebarPanelHeaderCallback() {
            // Refresh has no work here; only close reaches the view.
            @Override
            public void refresh() {
            }

            @Override
            public void close() {
                compareView.openSidebar(false);
            }
        };
    }

    /**
     * Replaces whatever is in the detail area; the annotation allows null.
     */
    public void setDetail(@Nullable SharedWidget<?> detail) {
        detailContainer.setContent(detail);
    }

    public void enableSaveButton(boolean enable) {
        saveButton.setEnabled(enable);
    }

}
