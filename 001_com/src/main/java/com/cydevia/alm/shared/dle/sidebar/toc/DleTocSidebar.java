/*
 * Shows a document's table of contents as a filterable tree in a sidebar and keeps it in step with
 * the editor. The first show builds the widgets once. Every refresh then rebuilds a TocTree from
 * the DLE model and converts it into JTreeModel nodes. The refresh can also push the same TocTree
 * into a table-of-contents part inside the document. Clicking a tree node moves the editor cursor
 * to the matching part, and editor selection changes select the matching node. The ignoreSelection
 * flag stops those two directions from feeding each other. The headings-only option is stored per
 * user in uiData under SETTINGS_KEY.
 */
package com.cydevia.alm.shared.dle.sidebar.toc;

import com.google.gwt.event.logical.shared.AttachEvent;
import com.google.gwt.user.client.ui.DockLayoutPanel;
import com.google.gwt.user.client.ui.ScrollPanel;
import com.cydevia.alm.client.widget.button.ClientButton;
import com.cydevia.alm.client.widget.composite.ClientDockLayoutPanel;
import com.cydevia.alm.client.widget.composite.ClientScrollPanel;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleInitializationListener;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.decorators.DleDecorator;
import com.cydevia.alm.shared.dle.mediator.ModuleHomeMediatorProxyNew;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.sidebar.DleSidebar;
import com.cydevia.alm.shared.dle.sidebar.DleSidebarModel;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.CommonTocPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.DleTocPart;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocNode;
import com.cydevia.alm.shared.rt.parts.impl.readonly.toc.TocTree;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideHeadingPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionInsideWorkItemPart;
import com.cydevia.alm.shared.rt.selection.impl.SelectionOfParts;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelHeader;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;
import com.cydevia.alm.shared.widget.composite.SharedDockLayoutPanel;
import com.cydevia.alm.shared.widget.composite.SharedRpcAwarePanel;
import com.cydevia.alm.shared.widget.composite.SharedScrollPanel;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.widgets.J2JStoGWTWidget;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.tree.JTree;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.js.widgets.tree.TreeFilterInput;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Registers itself as an initialization listener so a sidebar opened while the model is still
 * initializing is filled once initialization ends.
 */
public class DleTocSidebar implements DleSidebar, DleInitializationListener {

    public static final String ID = "toc";
    /**
     * Key in the per-user UI data for the headings-only flag; read on every show and written after
     * each toggle.
     */
    public static final String SETTINGS_KEY = "document.sidebar.toc.headingsOnly";

    private DleSidebarModel sidebarModel;
    private transient UiContext context;

    /**
     * Stays null until the first show, and show uses that null to decide whether createWidgets
     * must run.
     */
    private transient SharedDockLayoutPanel container; // widget to show
    private transient SharedRpcAwarePanel rpcPanel;
    private transient SharedScrollPanel scrollPanel;
    private transient SharedMenuItem onlyHeadingsItem; // menu item for switchable option

    private transient SidebarPanelHeader header;

    private transient TreeFilterInput treeFilterInput;
    private transient JTree tree;
    private transient JTreeModel<TocNode> treeModel;

    /**
     * Set while converting nodes when a node's part id matches lastSelectedPartId, so the tree
     * selection survives a rebuild; with several matches the last one converted wins.
     */
    private transient JTreeModelNode<TocNode> nodeToSelect;

    /**
     * Part id of the editor selection last mirrored into the tree; lets selectNodeForSelectedPart
     * skip repeat searches and lets a rebuild reselect the node.
     */
    private String lastSelectedPartId;
    /**
     * True while the tree is changed by code; the model listener checks it so programmatic
     * selection does not move the editor cursor back.
     */
    private boolean ignoreSelection;

    private boolean headingsOnly;

    @SuppressWarnings("unused")
    private DleTocSidebar() {
    }

    /**
     * Fills the tree later through onInitialize, not here, since no widgets exist yet.
     */
    public DleTocSidebar(@NotNull DleSidebarModel sidebarModel) {
        this.sidebarModel = sidebarModel;
        sidebarModel.getDleModel().addInitializationListener(this);
    }

    @Override
    @NotNull
    public String getId() {
        return ID;
    }

    @Override
    public boolean isShown() {
        if (sidebarModel.getShownSidebar() == this) {
            return true;
        }
        return false;
    }

    /**
     * The headings-only flag is re-read on every call, but the context is kept only from the first
     * call, when the widgets are built. If the model is still initializing, the update is left to
     * onInitialize.
     */
    @Override
    public void show(@NotNull UiContext context) {
        headingsOnly = context.uiData().getBoolean(SETTINGS_KEY);
        if (container == null) {
            this.context = context;

            createWidgets();
        }
        sidebarModel.showSidebar(this, container);
        if (!sidebarModel.getDleModel().isInitializing()) {
            updateTocTree(false);
        }
    }

    /**
     * The tree must be created first: createToolPanel wraps treeFilterInput, which would still be
     * null otherwise.
     */
    private void createWidgets() {
        createTree();

        DockLayoutPanel dockLayoutPanel = createComponents();

        registerComponents(dockLayoutPanel);
    }

    /**
     * The header (42 px) and the tool panel (30 px) are added as north widgets before setCenter,
     * since a GWT DockLayoutPanel expects its center widget to be added last. The casts assume the
     * client widget implementations.
     */
    private DockLayoutPanel createComponents() {
        container = context.create().composite().dockLayoutPanel().setStylePrimaryName("cydevia-dle-SidebarBackground");
        container.addNorth(createHeader(), 42);

        rpcPanel = context.create().composite().rpcAwarePanel();
        DockLayoutPanel dockLayoutPanel = (DockLayoutPanel) ((ClientDockLayoutPanel) container).getGwtWidget();
        createToolPanel(dockLayoutPanel);
        container.setCenter(rpcPanel);

        scrollPanel = context.create().composite().scroll().setStylePrimaryName("cydevia-dle-TocSidebar-scrollPanel");
        rpcPanel.setContent(scrollPanel);

        return dockLayoutPanel;
    }

    /**
     * The refresh button takes a fixed 32 px on the east, and the filter input is added as the
     * center, so it fills the remaining width.
     */
    private void createToolPanel(@NotNull DockLayoutPanel dockLayoutPanel) {
        DockLayoutPanel toolPanel = (DockLayoutPanel) ((ClientDockLayoutPanel)context.create().composite().dockLayoutPanel()).getGwtWidget();

        toolPanel.addEast(createRefreshButton().getGwtWidget(), 32);

        final J2JStoGWTWidget filterInput = new J2JStoGWTWidget(treeFilterInput);
        filterInput.setStylePrimaryName("cydevia-dle-TreeFilterInput");
        toolPanel.add(filterInput);

        dockLayoutPanel.addNorth(toolPanel, 30);
    }

    /**
     * The click runs the full refresh, which also rewrites the document's table-of-contents part.
     */
    private ClientButton createRefreshButton() {
        return (ClientButton) context.create().button().plain()
            .setIcon("/cydevia/ria/images/actions/refresh_sidebar.png")
            .setStylePrimaryName("cydevia-Button")
            .addStyleName("cydevia-dle-TreeRefreshButton")
            .setTitle(context.localization().getString("richtext.sidebar.panel.toc.update.button.label"))
            .addClickHandler(new SharedEventHandler() {
                @Override
                public void handle(@Nullable SharedEvent event) {
                    updateTocTree(false);
                }
            });
    }

    /**
     * The tree and filter input are JS widgets, so they are registered with the mediator's parent
     * widget while the panel is attached and unregistered when it is detached.
     */
    private void registerComponents(@NotNull DockLayoutPanel dockLayoutPanel) {
        dockLayoutPanel.addAttachHandler(new AttachEvent.Handler() {
            @Override
            public void onAttachOrDetach(AttachEvent event) {
                IHTMLJsContainerWidget parentWidget = ((ModuleHomeMediatorProxyNew)sidebarModel.getDleModel().getMediator()).getParentWidget();
                if (event.isAttached()) {
                    parentWidget.registerChild(tree);
                    parentWidget.registerChild(treeFilterInput);
                } else {
                    parentWidget.unRegisterChild(tree);
                    parentWidget.unRegisterChild(treeFilterInput);
                }
            }
        });
    }

    /**
     * Refreshes only when this sidebar is the one shown; a hidden sidebar is filled by show
     * instead.
     */
    @Override
    public void onInitialize() {
        if (isShown()) {
            updateTocTree(false);
        }
    }

    /**
     * The filter input and the tree share treeModel, so typing in the filter narrows the same
     * nodes the tree renders.
     */
    private void createTree() {
        createTreeModel();

        this.treeFilterInput = new TreeFilterInput(treeModel, null, false) {
            @Override
            protected String getBorder() {
                return "1px solid #979797";
            }
        };

        this.tree = new JTree(treeModel, "/cydevia/ria/images/tree/");
        this.tree.setAutoScrollToSelectedNode(true);
    }

    private void createTreeModel() {
        // The root carries no TocNode data, and code that reads node data must allow for the null
        // root.
        JTreeModelNode<TocNode> modelRoot = new JTreeModelNode<TocNode>(null, null, null, false, null, false, null, null);
        treeModel = new JTreeModel<TocNode>(modelRoot);
        treeModel.addModelListener(new JTreeModel.DefaultTreeModelListener<TocNode>() {
            @Override
            public void nodesSelected(Set<JTreeModelNode<TocNode>> nodes) {
                // Reacts only to user-driven selection and moves the cursor to the first node the
                // set's iterator yields.
                if (!ignoreSelection && !nodes.isEmpty()) {
                    JTreeModelNode<TocNode> node = nodes.iterator().next();
                    moveCursorToPart(node.getData());
                }
            }
        });
    }

    /**
     * In a lazily loaded document, the target is found by element id or else by work item part id
     * and loaded through the lazy-load service without a toolbar update. Otherwise the cursor is
     * moved directly.
     */
    private void moveCursorToPart(@NotNull final TocNode node) {
        if (getDleModel().getLazyLoadParams().isDocumentLazyLoad()) {
            getDleModel().executeInContext().withoutToolbarUpdate(new RunnableInContext<DleEventContext>() {
                @Override
                public void run(@NotNull DleEventContext context) {
                    HtmlElement element = context.getElementById(node.getPartElementId());
                    if (element != null) {
                        context.getLazyLoadService().loadAndNavigateToWorkItem(element);
                    } else {
                        DlePart part = context.getParts().find().workItemPartByPartId(node.getPartId());
                        if (part != null) {
                            context.getLazyLoadService().loadAndNavigateToWorkItem(part.getElement());
                        }
                    }
                }
            });
        } else {
            moveCursorToPartNotLazyLoaded(node);
        }
    }

    /**
     * Runs with focus, scrolls to the part's element, then places the cursor. If no element has
     * the node's element id, it falls back to a lookup by part id.
     */
    private void moveCursorToPartNotLazyLoaded(@NotNull final TocNode node) {
        getDleModel().executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                HtmlElement element = context.getElementById(node.getPartElementId());
                if (element != null) {
                    context.scrollToElement(element);
                    DlePart part = context.getParts().getPartFor(element);
                    moveCursorToPartImpl(part, context);
                } else {
                    moveCursorToPartByPartId(node, context);
                }
            }
        });
    }

    private void moveCursorToPartByPartId(@NotNull TocNode node, @NotNull DleEventContext context) {
        DlePart part = context.getParts().find().workItemPartByPartId(node.getPartId());
        if (part != null) {
            context.scrollToElement(part.getElement());
            moveCursorToPartImpl(part, context);
        }
    }

    /**
     * Only work item or heading parts get a cursor at their start; any other part, or null, is
     * only scrolled to.
     */
    private void moveCursorToPartImpl(@Nullable DlePart part, @NotNull DleEventContext context) {
        if (part instanceof WorkItemOrHeadingPart) {
            ((WorkItemOrHeadingPart) part).getSelectionHelper().moveCursor(context).toStart();
        }
    }

    /**
     * Public refresh that rebuilds the tree but leaves the document's table-of-contents part
     * untouched.
     */
    public void update() {
        updateTocTree(false, false);
    }

    /**
     * Used by show, initialization, the refresh button and both menu items, so all of these also
     * update the table-of-contents part.
     */
    private void updateTocTree(final boolean expandAll) {
        updateTocTree(expandAll, true);
    }

    /**
     * Needs widgets built by show, since rpcPanel and context are used. Progress is shown at once
     * and the rebuild runs after a 200 ms browser timeout.
     */
    private void updateTocTree(final boolean expandAll, final boolean updateTocPart) {
        rpcPanel.showProgress();
        context.browserProxy().scheduleTimeout(200, new Runnable() {
            @Override
            public void run() {
                updateTocTreeImpl(expandAll, updateTocPart);
            }
        });
    }

    /**
     * ignoreSelection stays true through the rebuild so re-selecting nodeToSelect does not move
     * the cursor. The filter is cleared before the old nodes are dropped and new ones built, then
     * set back so it applies to the new nodes.
     */
    private void updateTocTreeImpl(final boolean expandAll, boolean updateTocPart) {
        ignoreSelection = true;

        JTreeModelNode<TocNode> modelRoot = getModelRootNode();

        String filter = treeModel.getFilter();
        treeModel.setFilter(null);
        nodeToSelect = null;

        // The TocTree context type depends on updateTocPart; see createContext.
        final TocTree tocTree = TocTree.createTree(getDleModel(), createContext(updateTocPart));
        convertNodes(tocTree.getRootNodes(), modelRoot, expandAll);

        if (nodeToSelect != null) {
            nodeToSelect.select(false);
        }

        treeModel.setFilter(filter);

        renderTree();

        // The same TocTree object feeds the document part, so the sidebar and the in-document
        // table of contents show the same structure.
        if (updateTocPart) {
            updateTocInDocument(tocTree);
        }
        ignoreSelection = false;

        rpcPanel.hideProgress();
    }

    /**
     * When the document part is updated, the context is built from localization and the document
     * properties sidebar; otherwise it is built from the document reference alone.
     */
    @NotNull
    private DleTocPart.ClientDleTocContext createContext(boolean updateTocPart) {
        return updateTocPart ? new DleTocPart.ClientDleTocContext(context.localization(), getDleModel().getSidebarModel().getDocumentPropertiesSidebar()) :
                new DleTocPart.ClientDleTocContext(sidebarModel.getDleModel().getDocumentReference());
    }

    /**
     * Does nothing when the document has no table-of-contents part; when one exists, it is treated
     * as a DleTocPart.
     */
    private void updateTocInDocument(@NotNull final TocTree tocTree) {
        sidebarModel.getDleModel().executeInContext().normal(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                if (CommonTocPart.isTocExists(context)) {
                    CommonTocPart tocPart = ObjectUtils.notNull(CommonTocPart.findTocPart(context));
                    ((DleTocPart) tocPart).update(context.getUiContext(), sidebarModel.getDleModel().getDocumentReference(), tocTree);
                }
            }
        });
    }

    /**
     * Reuses the model's root: it is opened and emptied so convertNodes can attach a fresh set of
     * children.
     */
    private JTreeModelNode<TocNode> getModelRootNode() {
        JTreeModelNode<TocNode> modelRoot = treeModel.getRootNode();
        modelRoot.setOpen(true);
        modelRoot.removeAllChildren();
        return modelRoot;
    }

    /**
     * A new wrapper around the same JTree replaces whatever the scroll panel showed before.
     */
    private void renderTree() {
        ScrollPanel gwtScrollPanel = (ScrollPanel) ((ClientScrollPanel) scrollPanel).getGwtWidget();
        gwtScrollPanel.setWidget(new J2JStoGWTWidget(tree));
    }

    /**
     * Recursively mirrors TocNodes under parent and returns whether any node kept at this level is
     * a heading. In headings-only mode a non-heading node is dropped together with its whole
     * subtree, since its children are never visited. An empty list returns false without touching
     * parent's children.
     */
    private boolean convertNodes(@NotNull StrictList<TocNode<? extends TocNode>> nodes, @NotNull JTreeModelNode<TocNode> parent, boolean expandAll) {
        if (nodes.isEmpty()) {
            return false;
        }
        boolean someHeadings = false;
        List<JTreeModelNode<TocNode>> children = new ArrayList<JTreeModelNode<TocNode>>();
        for (TocNode node : nodes) {
            if (node.isHeading() || !headingsOnly) {
                JTreeModelNode<TocNode> modelNode = new JTreeModelNode<TocNode>(node.getTitleAndOutline(), node.getIconUrl(), node.getIconUrl(), true, node.getTitleAndOutline(), true,
                    node, null);
                modelNode.setModel(treeModel);
                if (lastSelectedPartId != null && lastSelectedPartId.equals(node.getPartId())) {
                    nodeToSelect = modelNode;
                }
                // Example: heading H1 with children [work item W, heading H2]. The recursive call
                // on them returns true because H2 is a heading, so H1 opens. If H1 had only work
                // items as children, it would stay closed unless expandAll.
                someHeadings = someHeadings || node.isHeading();
                boolean someChildHeadings = convertNodes(node.getChildren(), modelNode, expandAll);
                modelNode.setOpen(someChildHeadings || expandAll);

                children.add(modelNode);
            }
        }
        parent.setChildren(children);
        return someHeadings;
    }

    /**
     * The header's refresh callback does nothing, and its close callback closes the sidebar model.
     */
    private SharedWidget<?> createHeader() {
        String title = context.localization().getString("richtext.sidebar.panel.toc");

        header = new SidebarPanelHeader(title, "/cydevia/ria/images/sidebars/tocIcon.png", false, new SidebarPanelHeader.SidebarPanelHeaderCallback() {
            @Override
            public void refresh() {
            }

            @Override
            public void close() {
                sidebarModel.close();
            }
        });

        // The menu items are built after show has read headingsOnly, so the toggle's first icon
        // matches the stored setting.
        header.setOptionsMenuItems(new StrictListImpl<SharedMenuItem>(new SharedMenuItem[] { createShowOnlyHeadingsItem(), createExpandAllItem() }));

        return header.getUiProxy(context);
    }

    @NotNull
    private SharedMenuItem createExpandAllItem() {
        return context.create().button().menuItem(context.localization().getString("richtext.sidebar.panel.toc.settings.expandAll"))
            .setSelectionHandler(new Runnable() {
                @Override
                public void run() {
                    updateTocTree(true);
                }
            });

    }

    /**
     * Flips the flag, updates the icon, rebuilds the tree and document part, then persists the new
     * value.
     */
    @NotNull
    private SharedMenuItem createShowOnlyHeadingsItem() {
        onlyHeadingsItem = context.create().button().menuItem(context.localization().getString("richtext.sidebar.panel.toc.settings.onlyHeadings"))
            .setSelectionHandler(new Runnable() {
                @Override
                public void run() {
                    headingsOnly = !headingsOnly;
                    updateMenuIcon();
                    updateTocTree(false);
                    context.uiData().setBoolean(SETTINGS_KEY, headingsOnly);
                }
            });

        updateMenuIcon();
        return onlyHeadingsItem;
    }

    private void updateMenuIcon() {
        onlyHeadingsItem.setIcon(headingsOnly ? "/cydevia/ria/images/hats/filtering_checked.gif" : "/cydevia/ria/images/hats/filtering_unchecked.gif");
    }

    /**
     * Uses the context passed here, not the stored one, and opens this sidebar with it when
     * selected.
     */
    @Override
    @NotNull
    public SharedMenuItem createMenuItem(@NotNull final UiContext context) {
        String menuLabel = context.localization().getString("richtext.sidebar.panel.toc");
        return context.create().button().menuItem(menuLabel)
            .setTooltip(context.localization().getString("richtext.sidebar.panel.tooltip", new String[] { menuLabel }))
            .setIcon("/cydevia/ria/images/sidebars/toc.png")
            .setSelectionHandler(new Runnable() {
                @Override
                public void run() {
                    show(context);
                }
            });
    }

    @NotNull
    public DleModel getDleModel() {
        return sidebarModel.getDleModel();
    }

    @Override
    public void onHide() {
        // nothing to hide
    }

    /**
     * Text selection inside a work item or heading part, or a selection of exactly one part, maps
     * to that part; anything else clears the tree selection. The header, null before the first
     * show, also has its settings menu closed.
     */
    @Override
    public void updateForChangedSelection(@NotNull DleEventContext eventContext) {
        CommonSelectionWithParts selection = eventContext.getSelection();
        if (selection instanceof SelectionInsideWorkItemPart || selection instanceof SelectionInsideHeadingPart) {
            selectNodeForSelectedPart(((SelectionInsideEditablePart) selection).getPart());
        } else if (selection instanceof SelectionOfParts) {
            SelectionOfParts selectionOfParts = (SelectionOfParts) selection;
            if (selectionOfParts.isOnlyOne()) {
                selectNodeForSelectedPart(selectionOfParts.getStartPart());
            } else {
                selectNodeForSelectedPart(null);
            }
        } else {
            selectNodeForSelectedPart(null);
        }
        if (header != null) {
            header.hideSettingsMenu();
        }
    }

    /**
     * The flag is reset in finally so an early return still re-enables user selection. The id is
     * stored even when no tree node matches, for example one hidden by headings-only, so a later
     * rebuild can still select it.
     */
    private void selectNodeForSelectedPart(@Nullable CommonRichTextPart part) {
        try {
            ignoreSelection = true;
            if (part == null) {
                lastSelectedPartId = null;
                treeModel.clearSelection();
                return;
            }
            // If this part is already the one mirrored, the search is skipped.
            if (part.getId().equals(lastSelectedPartId)) {
                return;
            }
            lastSelectedPartId = part.getId();
            treeModel.getRootNode().find(new JTreeModelNode.ISelector<TocNode>() {
                @Override
                public boolean select(JTreeModelNode<TocNode> node) {
                    // The null-data check skips the data-less root node.
                    if (node.getData() != null && lastSelectedPartId.equals(node.getData().getPartId())) {
                        node.select(false);
                        return true;
                    } else {
                        return false;
                    }
                }
            });
        } finally {
            ignoreSelection = false;
        }
    }

    /**
     * This sidebar adds no decoration to the document.
     */
    @Override
    @Nullable
    public DleDecorator getDecorator() {
        return null; // no decorator
    }

    @Override
    @Nullable
    public Map<String, String> getParameters() {
        return null;
    }

    @Override
    @NotNull
    public CommonComponentWithChanges getComponentWithChanges() {
        return CommonComponentWithChanges.NONE;
    }
}
