/*
 * Builds the rich page screen and switches it between view, edit, single-revision, history and
 * plan-revision modes. The constructor creates the panels and connect() nests them: the main panel
 * holds a dock layout whose north slot is the toolbar container and whose center is a split panel,
 * with the sidebar on the east and a simple panel in the center. That center panel receives
 * whatever each mode shows, and selectMode() picks the mode from the model's state. The
 * editToolbar field is set only on the edit path and is cleared by the view, history and revision
 * paths, so the update and shortcut methods act only while editing. Sidebar visibility and width
 * are stored in context.uiData() under the two key constants.
 */
package com.cydevia.alm.shared.rpe;

import com.google.gwt.core.shared.GWT;
import com.google.gwt.user.client.ui.RootPanel;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.RichPageReference;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.dle.DleView;
import com.cydevia.alm.shared.plans.PlanHistoryViewBase;
import com.cydevia.alm.shared.rpe.history.HistoryCallback;
import com.cydevia.alm.shared.rpe.history.HistoryTable;
import com.cydevia.alm.shared.rpe.toolbar.RpeEditToolbar;
import com.cydevia.alm.shared.rpe.toolbar.RpeHistoryToolbar;
import com.cydevia.alm.shared.rpe.toolbar.RpePreviewToolbar;
import com.cydevia.alm.shared.widget.SharedAttachEventHandler;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedHtmlPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcPopupPanel;
import com.cydevia.alm.shared.widget.composite.SharedSimplePanel;
import com.cydevia.alm.shared.widget.composite.SharedSplitLayoutPanel;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.alm.shared.widget.input.SharedRichTextPreview;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class RpeView {

    /**
     * Key in uiData that records whether the sidebar is shown; showSidebar writes true and
     * hideSidebar writes false.
     */
    @NotNull
    public static final String RICHPAGE_SIDEBAR_VISIBLE = "richPage.sidebar.visible";

    /**
     * Key in uiData for the saved sidebar split; the resize listener stores 100 minus the
     * sidebar's percentage of the split panel width, and adjustSidebarWidth hands the key to
     * DleView.calculateSidebarWidth.
     */
    @NotNull
    private static final String RICHPAGE_SIDEBAR_WIDTH = "richPage.sidebar.width";

    @NotNull
    private final RpeModel model;

    @NotNull
    private final UiContext context;

    /**
     * May be null; it is passed unchecked to the preview and history toolbars.
     */
    private final RpeToolbarCallback toolbarCallback;

    @NotNull
    private final SharedHtmlPanel mainPanel;

    @NotNull
    private final SharedDockLayoutPanel layoutPanel;

    @NotNull
    private final SharedSimplePanel toolbarContainer;

    @NotNull
    private final SharedSplitLayoutPanel splitPanel;

    @NotNull
    private final SharedWidget<?> sidebar;

    @NotNull
    private final SharedButton expandToolsButton;

    /**
     * Set only on the client, because detachParameterForm must cast it to ClientWidget to remove
     * it from the RootPanel.
     */
    private SharedWidget paremeterFormWidget;

    private SharedSimplePanel contentOfSplitPanel;

    /**
     * Holds the edit toolbar while edit mode is active; null in every other mode.
     */
    private RpeEditToolbar editToolbar;

    /**
     * @param model mandatory
     * @param context mandatory
     * @param toolbarCallback to execute save, cancel, etc... Mandatory on default client, null on other client.
     */
    RpeView(@NotNull final RpeModel model, @NotNull final UiContext context, @Nullable final RpeToolbarCallback toolbarCallback) {

        this.model = model;
        this.context = context;
        this.toolbarCallback = toolbarCallback;

        //what is visible
        mainPanel = context.create().composite().htmlPanel("").setStylePrimaryName("cydevia-rpe-MainPanel");

        layoutPanel = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-dle-MainDockPanel");
        toolbarContainer = context.create().composite().simplePanel();
        // The split panel starts with the "disabled" dependent style; showSidebar removes it and
        // hideSidebar adds it back.
        splitPanel = context.create().composite().splitLayoutPanel(4).setStylePrimaryName("cydevia-dle-SplitPanel").addStyleDependentName(
                "disabled");
        sidebar = model.getSidebarModel().createSidebarPanel(context);

        expandToolsButton = context.create().button().plain();
        // The button is configured here but not attached; hideToolbarForView adds it and
        // expandTools removes it.
        setUpExpandToolsButton();

        // connect() must run before selectMode(), because every mode writes into
        // contentOfSplitPanel, which connect() creates.
        connect();
        selectMode();
    }

    /**
     * Checks run in order, so an unresolvable model always gets view(), even when it also targets
     * the editor. Example: a non-rich-page object with a "revision" parameter but no requested
     * revision on its reference gets the history toolbar plus an info hint, not the history table.
     */
    void selectMode() {
        if (model.isUnresolvable()) {
            this.view();
        } else if (model.getTarget() == RichTextRenderTarget.EDITOR) {
            this.edit();
        } else if (model.getReference().requestedRevision() != null){
            this.revisionView();
        } else if (model.getParameters().containsKey("revision")) {
            // Only rich pages and user home pages get the full history table; any other object
            // gets the history toolbar with the plan-in-revision hint.
            if (model.isRichPage() || model.isUserHomePage() ) {
                this.history();
            } else {
                showHistoryToolbar();
                showPlanFromRevisionViewInfo();
            }
        } else {
            this.view();
        }
    }

    private void setUpExpandToolsButton() {
        expandToolsButton.setLabel(context.localization().getString("wiki.toolbar.button.expandTools"))
                .setStylePrimaryName("cydevia-rpe-expandTools")
                .addClickHandler(new SharedEventHandler() {

                    @Override
                    public void handle(@Nullable final SharedEvent event) {
                        expandTools();
                    }
                });
    }

    private void connect() {
        mainPanel.add(layoutPanel);
        // The toolbar slot starts at height 0 and stays collapsed until a mode sets it to 46.
        layoutPanel.addNorth(toolbarContainer, 0.0);
        layoutPanel.setCenter(splitPanel);
        // The sidebar is added at -5.0, the same size hideSidebar sets, so it starts collapsed.
        splitPanel.addEast(sidebar, -5.0);
        contentOfSplitPanel = context.create().composite().simplePanel();
        splitPanel.setCenter(contentOfSplitPanel);
        // When the main panel is detached, the parameter form is removed from the root panel so it
        // does not outlive the page.
        mainPanel.addAttachListener(new SharedAttachEventHandler() {
            @Override
            public void onAttach() {
                //do not detach anything here, it should happen in onDetach
            }

            @Override
            public void onDetach() {
                detachParameterForm();
            }
        });
    }

    @NotNull
    SharedWidget<?> getWidget() {
        return mainPanel;
    }

    /**
     * Removes the expand button and opens the 46-high toolbar slot. update() runs only after the
     * preview toolbar's proxy has been placed in the container.
     */
    protected void expandTools() {
        mainPanel.remove(expandToolsButton);
        layoutPanel.setWidgetSize(toolbarContainer, 46.0);
        final RpePreviewToolbar view = new RpePreviewToolbar(model, toolbarCallback);
        toolbarContainer.setContent(view.getUiProxy());
        view.update();
    }

    /**
     * Edit handlers are reset before the area is created, so the new area starts from a fresh
     * handler set.
     */
    private void edit() {
        model.getContentModel().resetEditHandlers();
        showEditToolbar();
        final SharedRichTextArea area = model.getContentModel().createArea(context);
        contentOfSplitPanel.setContent(area);
    }

    /**
     * Replaces only the content area with the unresolvable view; the toolbar and sidebar keep
     * their current state.
     */
    void unresolvable () {
        new RpeUnresolvableView(context,model).showIn(contentOfSplitPanel);
    }

    private void showPlanFromRevisionViewInfo() {
        final String info = context.localization().getString("form.plan.inRevision.initialHint",
                new String[] { context.localization().getString("form.plan.inRevision.show") });
        final SharedWidget textPanel = PlanHistoryViewBase.createInfoWidget(context, info);
        contentOfSplitPanel.setContent(textPanel);
    }

    /**
     * Rich pages and user home pages get a collapsed toolbar with the expand button. Other objects
     * get the preview toolbar at once.
     */
    private void view() {
        model.getContentModel().resetViewHandlers();
        if (model.isRichPage() || model.isUserHomePage()) {
            hideToolbarForView();
        } else  {
            editToolbar = null;
            expandTools();
        }
        hideSidebar();
        showPreviewArea();
    }

    private void history() {
        showHistoryToolbar();
        hideSidebar();
        // Picking a revision in the table only asks the model to refresh for that revision; this
        // view does not switch modes itself.
        contentOfSplitPanel.setContent(createHistoryView().getUiProxy(context, new HistoryCallback() {

            @Override
            public void showRevision(@Nullable final String revision) {
                model.refreshForRevision(revision);
            }

        }));
    }

    private void revisionView() {
        model.getContentModel().resetViewHandlers();
        showHistoryToolbar();
        hideSidebar();
        showPreviewArea();
    }

    /**
     * Collapses the toolbar slot to 0 and empties it, leaving the expand button as the way to
     * reopen it.
     */
    private void hideToolbarForView() {
        editToolbar = null;
        mainPanel.add(expandToolsButton);
        layoutPanel.setWidgetSize(toolbarContainer, 0.0);
        toolbarContainer.setContent(null);
    }

    private void hideExpandToolsButton() {
        mainPanel.remove(expandToolsButton);
    }

    private void showEditToolbar() {
        // Entering edit mode removes any parameter form left over from the preview.
        this.detachParameterForm();
        editToolbar = new RpeEditToolbar(model);
        layoutPanel.setWidgetSize(toolbarContainer, 46.0);
        toolbarContainer.setContent(editToolbar.getUiProxy());
    }

    private void showHistoryToolbar() {
        editToolbar = null;
        layoutPanel.setWidgetSize(toolbarContainer, 46.0);
        toolbarContainer.setContent(new RpeHistoryToolbar(model, toolbarCallback).getUiProxy());
    }

    private void showPreviewArea() {
        // selectMode routes an unresolvable rich page through view(), which adds the expand
        // button; this branch removes it again before showing the unresolvable view.
        if (model.isUnresolvable() && model.isRichPage()) {
            hideExpandToolsButton();
            new RpeUnresolvableView(context, model).showIn(contentOfSplitPanel);
        } else {
            final SharedRichTextPreview area = model.getContentModel().createPreview(context);
            contentOfSplitPanel.setContent(area);
        }
    }

    @NotNull
    private HistoryTable createHistoryView() {
        return new HistoryTable(model);
    }

    /**
     * A new resize listener is installed on each call; showSidebar replaces the previous one
     * through setResizeListener.
     */
    public void showSidebar() {
        context.uiData().setBoolean(RICHPAGE_SIDEBAR_VISIBLE, true);
        splitPanel.removeStyleDependentName("disabled");
        adjustSidebarWidth();
        addSidebarResizeListener();
    }

    public void hideSidebar() {
        context.uiData().setBoolean(RICHPAGE_SIDEBAR_VISIBLE, false);
        // -5.0 is the same collapsed size used when the sidebar was first added in connect().
        splitPanel.setWidgetSize(sidebar, -5.0);
        splitPanel.addStyleDependentName("disabled");
    }

    /**
     * If we show parameter form, we should remember it to permit it disapper in case of user navigates somewhere else
     * @param widget The widget to be included to the panel
     */
    public void parameterFormWasShown(@NotNull final SharedWidget widget) {
        // Ignored off the client, where there is no RootPanel to clean up.
        if (GWT.isClient()) {
            paremeterFormWidget = widget;
        }
    }

    /**
     * If we click Edit/Preview, parameter form disappears, do it in a controlled way
     */
    protected void detachParameterForm() {
        if (paremeterFormWidget != null) {
            if (GWT.isClient()) {
                RootPanel.get().remove(((ClientWidget) paremeterFormWidget).getGwtWidget());
                paremeterFormWidget = null;
            }
        }
    }

    /**
     * Has no effect outside edit mode.
     */
    public void updateSaveUndoRedoButtons() {
        if (editToolbar != null) {
            editToolbar.updateSaveUndoRedoButtons();
        }
    }

    public void updateToolbar(@NotNull final RpeEventContext event) {
        if (editToolbar != null) {
            editToolbar.update(event);
        }
    }

    /**
     * Returns false outside edit mode, so the caller can treat the shortcut as unhandled.
     */
    public boolean handleShortcut(@NotNull final SharedEvent event) {
        if (editToolbar != null) {
            return editToolbar.handleShortcut(event);
        }
        return false;
    }

    /**
     * Skipped while the split panel has zero offset width, for example before layout; only a
     * positive computed size is applied.
     */
    void adjustSidebarWidth() {
        if (model.getSidebarModel().isShowSidebar(context) && splitPanel.getOffsetWidth() != 0) {
            final double size = DleView.calculateSidebarWidth(context, RICHPAGE_SIDEBAR_WIDTH, splitPanel, 27);
            if (size > 0) {
                splitPanel.setWidgetSize(sidebar, size);
            }
        }

    }

    private void addSidebarResizeListener() {
        splitPanel.setResizeListener(new SharedEventHandler() {

            @Override
            public void handle(@Nullable final SharedEvent event) {
                if (model.getSidebarModel().isShowSidebar(context)) {
                    int splitPanelOffsetWidth = splitPanel.getOffsetWidth();
                    int sidebarOffsetWidth = sidebar.getOffsetWidth();
                    if (splitPanelOffsetWidth != 0 && sidebarOffsetWidth != 0) {
                        // Example: a 300 px sidebar in a 1200 px split panel gives width 25, so 75
                        // is stored; widths of zero are skipped to avoid dividing by zero.
                        int width = (int) (sidebarOffsetWidth / (double) splitPanelOffsetWidth * 100);
                        context.uiData().setInt(RICHPAGE_SIDEBAR_WIDTH, 100 - width);
                    }
                }
            }
        });
    }

    public boolean isStillAttached() {
        return getWidget().isStillAttached();
    }

    /**
     * The dialog is first initialized through the universal service inside an RPC popup. It is
     * shown only in the callback, with the sidebar passed in; the reference cast assumes a rich
     * page.
     */
    public void showChangeTitleDialog() {
        SharedRpcPopupPanel rpcPopupPanel = context.create().composite().rpcPopupPanel(null);
        final RpeChangeTitleDialog changeDialog = new RpeChangeTitleDialog((RichPageReference) this.model.getReference());
        context.service().universalService().initialize(changeDialog, new RPCWidgetCallback<RpeChangeTitleDialog>(null,
                rpcPopupPanel, false) {

            @Override
            public void callback(final RpeChangeTitleDialog result) {
                result.createAndShow(context, sidebar);
            }
        });
    }

    /**
     * The parameter form is detached before the layout is removed, and a deletion label replaces
     * the whole layout.
     */
    public void wasDeleted() {
        detachParameterForm();
        mainPanel.remove(layoutPanel);
        mainPanel.add(
                context.create().simple().label(context.localization().getString("form.message.deletion.ok")).setStylePrimaryName(
                        "cydevia-rpe-MainPanel-deleted"));
    }

}
