package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.composite.resizer.SharedResizeGrid;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Creates panels, dialogs and other container widgets.
 */
public interface SharedCompositeFactory {

    @NotNull
    SharedSimplePanel simplePanel();

    @NotNull
    SharedFormPanel formPanel();

    @NotNull
    SharedFocusPanel focusPanel();

    @NotNull
    SharedResizeLayoutPanel resizeLayoutPanel();

    @NotNull
    SharedCompositePanel flowPanel();

    @NotNull
    SharedPanel horizontalPanel();

    @NotNull
    SharedPanel verticalPanel();

    @NotNull
    SharedPopupPanel popupPanel();

    @NotNull
    SharedRpcAwarePanel rpcAwarePanel();

    @NotNull
    SharedRpcPopupPanel rpcPopupPanel(@Nullable String objectPath);

    @NotNull
    SharedScrollPanel scroll();

    @NotNull
    SharedGrid grid();

    @NotNull
    SharedDockPanel dockPanel();

    @NotNull
    SharedDockLayoutPanel dockLayoutPanel();

    @NotNull
    SharedSplitLayoutPanel splitLayoutPanel(int splitterSizeInPixels);

    @NotNull
    SharedHtmlPanel htmlPanel(@NotNull String html);

    @NotNull
    SharedDockLayoutDialog dockLayoutDialog(int width, int height, boolean withoutButons);

    @NotNull
    SharedDialog dialog();

    /**
     * Dialog showing the message; its confirmation button runs the callback.
     */
    @NotNull
    SharedConfirmationDialog confirmationDialog(@NotNull String message, @NotNull Runnable callback);

    @NotNull
    SharedTooltip richTooltip();

    @NotNull
    SharedFrame frame(@NotNull String url);

    @NotNull
    SharedDragPanel<SharedDragPanel.HorizontalRange> horizontalDragPanel();

    @NotNull
    SharedDragPanel<SharedDragPanel.VerticalRange> verticalDragPanel();

    @NotNull
    SharedResizeGrid resizerGrid();

    /**
     * Disclosure panel; a non-null dataKey keeps its open state between sessions.
     */
    @NotNull
    SharedDisclosurePanel disclosurePanel(boolean openByDefault, @Nullable String dataKey);

    @NotNull
    SharedJ2JS2SharedWidget j2js2SharedWidget(@NotNull IHTMLJsWidget uiHTMLJsWidget);

    @NotNull
    SharedSectionedPanel sectionedPanel();

    @NotNull
    SharedSection section();

    @NotNull
    SharedSection disclosureSection(@NotNull String text, @Nullable String key);

    @NotNull
    SharedButtonPanel buttonPanel();

    @NotNull
    SharedToolbar toolbar();
}
