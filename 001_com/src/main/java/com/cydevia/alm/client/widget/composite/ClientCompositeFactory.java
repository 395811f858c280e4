/*
 * Implements SharedCompositeFactory by returning client-side GWT implementations of each shared
 * composite type, with a new instance on each call. It holds the UiContext supplied at
 * construction. Confirmation dialogs, frames, resizer grids, disclosure panels and sections,
 * sectioned panels and plain sections receive that context directly. Button panels and toolbars
 * instead receive the result of context.create() as their widget factory. Every other method only
 * calls a no-argument or single-value constructor and shares no state.
 */
package com.cydevia.alm.client.widget.composite;

import com.cydevia.alm.client.widget.composite.resizer.ClientResizerGrid;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.composite.SharedButtonPanel;
import com.cydevia.alm.shared.widget.composite.SharedCompositeFactory;
import com.cydevia.alm.shared.widget.composite.SharedCompositePanel;
import com.cydevia.alm.shared.widget.composite.SharedConfirmationDialog;
import com.cydevia.alm.shared.widget.composite.SharedDialog;
import com.cydevia.alm.shared.widget.composite.SharedDisclosurePanel;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutDialog;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedDockPanel;
import com.cydevia.alm.shared.widget.composite.SharedDragPanel;
import com.cydevia.alm.shared.widget.composite.SharedFocusPanel;
import com.cydevia.alm.shared.widget.composite.SharedFormPanel;
import com.cydevia.alm.shared.widget.composite.SharedFrame;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedHtmlPanel;
import com.cydevia.alm.shared.widget.composite.SharedJ2JS2SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedPanel;
import com.cydevia.alm.shared.widget.composite.SharedPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedResizeLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.composite.SharedSection;
import com.cydevia.alm.shared.widget.composite.SharedSectionedPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.composite.SharedSplitLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedToolbar;
import com.cydevia.alm.shared.widget.composite.SharedTooltip;
import com.cydevia.alm.shared.widget.composite.resizer.SharedResizeGrid;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientCompositeFactory implements SharedCompositeFactory {

    /**
     * The single context handed to every context-dependent widget built here; it is fixed for the
     * factory's lifetime.
     */
    @NotNull
    private final UiContext context;

    public ClientCompositeFactory(@NotNull UiContext context) {
        this.context = context;
    }

    @Override
    @NotNull
    public SharedSimplePanel simplePanel() {
        return new ClientSimplePanel();
    }

    @Override
    @NotNull
    public SharedFormPanel formPanel() {
        return new ClientFormPanel();
    }

    @Override
    @NotNull
    public SharedFocusPanel focusPanel() {
        return new ClientFocusPanel();
    }

    @Override
    @NotNull
    public SharedResizeLayoutPanel resizeLayoutPanel() {
        return new ClientResizeLayoutPanel();
    }

    @Override
    @NotNull
    public SharedCompositePanel flowPanel() {
        return new ClientFlowPanel();
    }

    @Override
    @NotNull
    public SharedPanel horizontalPanel() {
        return new ClientHorizontalPanel();
    }

    @Override
    @NotNull
    public SharedPanel verticalPanel() {
        return new ClientVerticalPanel();
    }

    @Override
    @NotNull
    public SharedPopupPanel popupPanel() {
        return new ClientPopupPanel();
    }

    @Override
    @NotNull
    public SharedRpcAwarePanel rpcAwarePanel() {
        return new ClientRpcAwarePanel();
    }

    @Override
    @NotNull
    public SharedRpcPopupPanel rpcPopupPanel(@Nullable String objectPath) {
        // objectPath may be null and is passed through unchanged.
        return new ClientRpcPopupPanel(objectPath);
    }

    @Override
    @NotNull
    public SharedScrollPanel scroll() {
        return new ClientScrollPanel();
    }

    @Override
    @NotNull
    public SharedGrid grid() {
        return new ClientGrid();
    }

    @Override
    @NotNull
    public SharedDockPanel dockPanel() {
        return new ClientDockPanel();
    }

    @Override
    @NotNull
    public SharedDockLayoutPanel dockLayoutPanel() {
        return new ClientDockLayoutPanel();
    }

    @Override
    @NotNull
    public SharedSplitLayoutPanel splitLayoutPanel(int splitterSizeInPixels) {
        // The splitter width goes straight to the panel's constructor, for example 5 gives a
        // five-pixel splitter.
        return new ClientSplitLayoutPanel(splitterSizeInPixels);
    }

    @Override
    @NotNull
    public SharedHtmlPanel htmlPanel(@NotNull String html) {
        return new ClientHtmlPanel(html);
    }

    @Override
    @NotNull
    public SharedDockLayoutDialog dockLayoutDialog(int width, int height, boolean withoutButons) {
        // The button choice is fixed at construction, while size is applied afterwards through
        // setters; for example dockLayoutDialog(600, 400, false) yields a dialog with buttons
        // whose width is set to 600 and height to 400.
        ClientDockLayoutDialog dialog = new ClientDockLayoutDialog(withoutButons);
        dialog.setWidth(width);
        dialog.setHeight(height);
        return dialog;
    }

    @Override
    @NotNull
    public SharedDialog dialog() {
        return new ClientDialog();
    }

    @Override
    @NotNull
    public SharedConfirmationDialog confirmationDialog(@NotNull String message, @NotNull Runnable callback) {
        // The dialog gets the shared context as well as the message and callback; when the
        // callback runs is decided by SharedConfirmationDialog.
        return new ClientConfirmationDialog(context, message, callback);
    }

    @Override
    @NotNull
    public SharedTooltip richTooltip() {
        return new ClientTooltip();
    }

    @Override
    @NotNull
    public SharedFrame frame(@NotNull String url) {
        // The result of setUrl is returned directly, so the frame is configured with its URL
        // before any caller sees it.
        return new ClientFrame(context).setUrl(url);
    }

    @Override
    @NotNull
    public SharedDragPanel<SharedDragPanel.HorizontalRange> horizontalDragPanel() {
        // The range type argument matches the direction constant: HorizontalRange with HORIZONTAL
        // here, VerticalRange with VERTICAL in verticalDragPanel.
        return new ClientDragPanel<SharedDragPanel.HorizontalRange>(SharedDragPanel.DragPanelDirection.HORIZONTAL);
    }

    @Override
    @NotNull
    public SharedDragPanel<SharedDragPanel.VerticalRange> verticalDragPanel() {
        return new ClientDragPanel<SharedDragPanel.VerticalRange>(SharedDragPanel.DragPanelDirection.VERTICAL);
    }

    @Override
    @NotNull
    public SharedResizeGrid resizerGrid() {
        return new ClientResizerGrid(context);
    }

    @Override
    @NotNull
    public SharedDisclosurePanel disclosurePanel(boolean openByDefault, @Nullable String dataKey) {
        // Whether the panel starts open and its optional data key are passed unchanged along with
        // the context.
        return new ClientDisclosurePanel(context, openByDefault, dataKey);
    }

    @Override
    @NotNull
    public SharedJ2JS2SharedWidget j2js2SharedWidget(@NotNull IHTMLJsWidget uiHTMLJsWidget) {
        // Wraps the given JS widget so it can be used where a shared widget is expected.
        return new ClientJ2JS2SharedWidget(uiHTMLJsWidget);
    }

    @Override
    @NotNull
    public SharedSectionedPanel sectionedPanel() {
        return new ClientSectionedPanel(context);
    }

    @Override
    @NotNull
    public SharedSection section() {
        return new ClientSection(context);
    }

    @Override
    @NotNull
    public SharedSection disclosureSection(@NotNull String text, @Nullable String key) {
        return new ClientDisclosureSection(context, text, key);
    }

    @Override
    @NotNull
    public SharedButtonPanel buttonPanel() {
        // context.create() is called anew on every invocation, and its result becomes the panel's
        // SharedWidgetFactory.
        return new ClientButtonPanel(context.create());
    }

    @Override
    @NotNull
    public SharedToolbar toolbar() {
        // Toolbars are built the same way as button panels, from a widget factory obtained through
        // context.create().
        return new ClientToolbar(context.create());
    }

}
