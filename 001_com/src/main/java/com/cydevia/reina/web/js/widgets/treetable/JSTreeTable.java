/*
 * Renders a JTreeModel as a scrolling HTML table whose body is split into row blocks of 25 nodes,
 * and keeps that DOM in step with later changes to the tree model and the columns model. A node is
 * first drawn as a blank placeholder row, whose DOM id is kept in emptyRenderedRowIds. It becomes
 * a full JSTreeTableRow in fullRenderedRows when it is looked up, its data changes or it is added
 * later. Scrolling and resizing call dynamiclyLoadData after a short debounce; it renders the rows
 * of the blocks in view and asks the model to load data for visible nodes that have none. Mouse
 * and click events are caught once on the main div and traced back to a block and row, and arrow
 * keys move the selection. Top-level rows can be reordered by dragging. render must run before
 * getContainer or getMain can find their elements by id.
 */
package com.cydevia.reina.web.js.widgets.treetable;

import com.google.gwt.core.client.Duration;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.core.client.Scheduler;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.event.dom.client.KeyCodes;
import com.google.gwt.touch.client.Point;
import com.google.gwt.user.client.Event;
import com.google.gwt.user.client.Timer;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.tracker.decorators.Decoration;
import com.cydevia.alm.shared.tracker.linking.LinkingDecorator;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.linking.FullSaveLinkDecorationContext;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarPanelBridge;
import com.cydevia.alm.ui.client.CydeviaGWTUtil;
import com.cydevia.alm.ui.client.rpc.RPCRegisteredCallback;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.reina.web.js.dom.JSContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JWindow;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.util.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@SuppressWarnings("PMD.GodClass")
public class JSTreeTable<T> extends HTMLJsContainerWidget {

    public static final int NOSCROLL = -333333;
    /**
     * Operation names passed by the DOM handlers to handleRowEvent and compared in
     * processRowEvent.
     */
    public static final String ROW_OVER = "over";
    public static final String ROW_OUT = "out";
    public static final String ROW_CLICK = "click";

    /**
     * Attribute that ensureDebugId writes on the container table.
     */
    private static final String ATTRIBUTE_DEBUG_ID = "data-debug-id";

    /**
     * Cached container table. render clears it, and getContainer looks it up again by containerId.
     */
    private TableElement container;
    private DivElement main;
    /**
     * Id that builder.appendTable returns in render.
     */
    private String containerId;

    /**
     * Id of the scrolling main div: either generated in render or taken from staticId.
     */
    private String mainId;

    private JTreeModel<T> model;
    protected JSTableColumnsModel<T> columnsModel;
    /**
     * Node to DOM id of its blank placeholder row, as returned by blankRowRenderer.renderBlankRow.
     * Entries are removed when the node is promoted to a full row or its row is removed.
     */
    protected Map<JTreeModelNode<T>, String> emptyRenderedRowIds = new HashMap<JTreeModelNode<T>, String>();
    /**
     * Node to full row object. All per-row updates from the model and column listeners go only
     * through this map, so placeholder rows are skipped.
     */
    protected Map<JTreeModelNode<T>, JSTreeTableRow<T>> fullRenderedRows = new HashMap<JTreeModelNode<T>, JSTreeTableRow<T>>();

    /**
     * The scroll handler compares this with main's scrollTop and calls checkScroll only when they
     * differ.
     */
    private int lastScrollTop;

    /**
     * True while removeHandler is installed as a top-level window click listener. It is set by the
     * first click inside the table and cleared by a click whose ancestor chain reaches the body
     * without passing through main.
     */
    private boolean addedHandlers;

    private boolean displayHeader = true;
    private String treeImagesUrl;
    private boolean treeMode;

    private IJSEventHandler removeHandler;

    private boolean enableHighlight = true;
    /**
     * Time of the last qualifying scroll event. checkScroll uses it to wait for a 200 ms pause.
     */
    private double lastScrollTime;

    /**
     * Handler references handed to the builder when the main div is rendered, so the constructor's
     * mouse, scroll and click handlers get bound to that div.
     */
    List<HandlerReference> mainHandlerReferences = new ArrayList<HandlerReference>();
    /**
     * A negative value means no explicit width, and render then leaves the width style out.
     */
    protected int width = -1;
    private int height = -1;
    public boolean selectionAllowed = true;

    private String customContainerClass;

    /**
     * Blocks in rendering order. getVisibleBlocks binary-searches this list by DOM position, so it
     * must keep the same order as the blocks in main.
     */
    private final List<JSTreeTableRowBlock<T>> rowBlocks = new ArrayList<JSTreeTableRowBlock<T>>();

    /**
     * Row with a null id and a null node, used only to emit placeholder HTML for renderEmptyRow.
     */
    private JSTreeTableRow<T> blankRowRenderer;
    /**
     * Pending checkScroll retry. checkScroll cancels it before scheduling a new one, so at most
     * one retry is pending.
     */
    private Timer timer;

    private boolean displayProgress;

    protected boolean disableColumnContextMenu;

    /**
     * Column moved to the end of the stretch list in updateColumnsWidth, so it is resized first.
     */
    private JSTableColumnModel<T> columnForAutoresize;
    private boolean autoresize;

    /**
     * Created lazily in render when displayHeader is set, and registered as a child widget.
     */
    private JSTreeTableHeaderRow headersRow;

    private Map columnTooltips;

    /**
     * Row currently under the pointer. The drag move handler uses it as the basis of the drop
     * target.
     */
    public JSTreeTableRow<T> rowOver;

    /**
     * Set by a click in the table and cleared by a click outside it. While false, the keyboard
     * shortcut handler ignores all keys.
     */
    protected boolean hasFocus;

    /**
     * When set, render writes this id on the main div instead of a generated one.
     */
    private String staticId;
    private String headerStaticId;

    public boolean isLiteMode = false;

    private SidebarPanelBridge sidebarPanel;
    private LinkingDecorator defaultDecorator;
    /**
     * Set only when the default decorator's context is a FullSaveLinkDecorationContext. It is told
     * about every node registered through the id-taking createAndRegisterTableRow and about every
     * JSWorkItem that is loaded.
     */
    private FullSaveLinkDecorationContext decorationContext;

    private JSUIOQueryTable<T> queryTable;

    /**
     * Offset width of the container; -1 means it must be measured again. sizeChanged resets it.
     */
    private int containerWidthCached = -1;

    protected boolean shouldAdjustForVerticalLayout = false;

    /**
     * Non-null from registerStopHandler until the delayed cleanup that follows a mouse-up or
     * Escape. While it is set, registerStopHandler does nothing.
     */
    private IJSEventHandler stopHandler;
    protected boolean dragModeEnabled;

    /**
     * Floating element that follows the pointer during a drag. It is attached to the body and
     * removed by stopHandler.
     */
    private Element cloneDragElement;

    /**
     * Wires the row, scroll, click and keyboard handlers and the two model listeners. The DOM
     * handlers take effect only once render hands mainHandlerReferences to the builder.
     */
    public JSTreeTable(JTreeModel<T> model, String treeImagesUrl, JSTableColumnsModel<T> columnsModel, boolean treeMode, boolean displayProgress) {
        super();

        this.model = model;
        this.treeImagesUrl = treeImagesUrl;

        this.columnsModel = columnsModel;

        this.treeMode = treeMode;

        this.displayProgress = displayProgress;

        // createTableRow can be overridden, so a subclass override runs here during construction,
        // before its own fields are set.
        blankRowRenderer = createTableRow(null, null);

        IJSEventHandler mouseOver = new IJSEventHandler() {

            public void handleEvent(Event event, Node target) {
                handleRowEvent(target, event, ROW_OVER);
            }
        };
        mainHandlerReferences.add(registerEventHandler("mouseover", mouseOver, false));

        IJSEventHandler mouseOut = new IJSEventHandler() {

            public void handleEvent(Event event, Node target) {
                handleRowEvent(target, event, ROW_OUT);
            }
        };
        mainHandlerReferences.add(registerEventHandler("mouseout", mouseOut, false));

        // Keeps the header aligned horizontally with the body, starts the debounced lazy load when
        // vertical scroll changes, and repositions the floating rich text toolbar against main's
        // new absolute top.
        IJSEventHandler scroll = new IJSEventHandler() {

            public void handleEvent(Event event, Node target) {
                if (headersRow != null) {
                    headersRow.setScrollLeft(getMain().getScrollLeft());
                }

                if (lastScrollTop != getMain().getScrollTop()) {
                    lastScrollTime = Duration.currentTimeMillis();
                    checkScroll();
                }

                int absoluteTop = getMain().getAbsoluteTop();
                RichTextEditor.handleFloatingRichTextToolbar(absoluteTop);
            }
        };

        // Walks up from the click target until its parent is either main or the body. Stopping at
        // a body child means the click was outside main, so the window listener is removed and
        // focus is dropped.
        removeHandler = new IJSEventHandler() {

            public void handleEvent(Event event, Node target) {
                DivElement main2 = getMain();
                while (target != null && target.getParentNode() != main2 && target.getParentNode() != Document.get().getBody()) {
                    target = target.getParentNode();
                }

                if (target != null && target.getParentNode() == Document.get().getBody()) {
                    JWindow.getTopLevelWindow().removeClickListener(removeHandler);
                    addedHandlers = false;
                    hasFocus = false;
                }
            }

        };

        // The first click in the table gives it focus. The outside-click listener is added 100 ms
        // later so that the click being handled now cannot reach removeHandler and take the focus
        // straight back.
        IJSEventHandler addHandler = new IJSEventHandler() {

            public void handleEvent(Event event, Node target) {
                if (!addedHandlers) {
                    addedHandlers = true;
                    hasFocus = true;
                    JSContext.setJSTimeout(new IJSCallback() {
                        public void callBack() {
                            JWindow.getTopLevelWindow().addClickListener(removeHandler);
                        }

                    }, 100);
                }
                handleRowEvent(target, event, ROW_CLICK);
            }
        };

        mainHandlerReferences.add(registerEventHandler("scroll", scroll, false));
        mainHandlerReferences.add(registerEventHandler("click", addHandler, false));

        // Keys count only while the table has focus, and not when typed anywhere inside a
        // textarea. The walk up the ancestors stops at a null parent.
        setKeyboardShortcutHandler(new IJSEventHandler() {

            public void handleEvent(Event event, Node target) {
                if (!hasFocus) {
                    return;
                }

                Element node = (Element) target;
                while (node != null) {
                    if ("textarea".equalsIgnoreCase(node.getNodeName())) {
                        return;
                    }
                    node = (Element) node.getParentNode();
                }

                handleKeyboardShortcut(event);
            }
        });

        model.addModelListener(new JTreeModel.ITreeModelListener<T>() {

            public void nodeAdded(JTreeModelNode<T> node) {
                handleNodeAdded(node);
            }

            private void handleNodeAdded(final JTreeModelNode<T> node) {
                // A row is created only when the node and all its ancestors are visible and not
                // filtered out, and all ancestors are open. Otherwise the node stays unrendered
                // until an open or visibility change brings it in.
                if (node.isVisibleAndNotFilteredOutWithParents(true) && node.areParentsOpened(true)) {
                    JSTreeTable.this.addRow(node, false);
                    updateTreeIconsAfterNodeAdded(node);
                }
            }

            // A new node changes how its previous visible sibling is drawn, because that sibling
            // is no longer last. The visitor refreshes the sibling's tree icon and the
            // pass-through line divs of every other node it visits, skipping nodes that have no
            // full row.
            private void updateTreeIconsAfterNodeAdded(final JTreeModelNode<T> node) {
                final JTreeModelNode<T> previousVisibleSibbling = node.getPreviousVisibleAndNotFilteredOutSibbling();

                if (previousVisibleSibbling != null) {
                    previousVisibleSibbling.accept(new JTreeModelNode.IVisitor<T>() {

                        public boolean visit(JTreeModelNode<T> node) {
                            JSTreeTableRow<T> row = fullRenderedRows.get(node);
                            if (row != null) {
                                if (node == previousVisibleSibbling) {
                                    row.updateTreeIcon();
                                } else {
                                    row.updateGoThroughLineDivs();
                                }
                            }
                            return true;
                        }
                    });
                }
            }

            // Removes the row or placeholder of the node and of every node the visitor reaches,
            // then redraws the previous visible sibling. When that sibling has become the last
            // one, the line divs of all its descendants are redrawn too.
            public void nodeRemoved(final JTreeModelNode<T> node, JTreeModelNode<T> parentNode, JTreeModelNode<T> previousVisibleSibbling) {
                node.accept(new JTreeModelNode.IVisitor<T>() {

                    public boolean visit(JTreeModelNode<T> node) {
                        removeRow(node);
                        return true;
                    }
                });

                if (previousVisibleSibbling != null) {
                    JSTreeTableRow<T> previousSiblingRow = fullRenderedRows.get(previousVisibleSibbling);
                    if (previousSiblingRow != null) {
                        previousSiblingRow.updateTreeIcon();
                        if (previousVisibleSibbling.getNextVisibleAndNotFilteredOutSibbling() == null) {
                            updateGoThroughLineDivsRecurs(previousVisibleSibbling);
                        }
                    }
                }
            }

            // Recurses through every descendant, including nodes with no full row, and updates
            // only those that have one.
            private void updateGoThroughLineDivsRecurs(JTreeModelNode<T> parentNode) {
                List<JTreeModelNode<T>> children = parentNode.getChildren();
                for (JTreeModelNode<T> node : children) {
                    JSTreeTableRow<T> row = fullRenderedRows.get(node);
                    if (row != null) {
                        row.updateGoThroughLineDivs();
                    }
                    updateGoThroughLineDivsRecurs(node);
                }
            }

            // Marks the rows of the selected nodes and scrolls only when exactly one node is
            // selected.
            public void nodesSelected(Set<JTreeModelNode<T>> nodes) {
                scrollToFirstSelectedNode2(nodes, true);
            }

            @SuppressWarnings("PMD.ForLoopCanBeForeach")
            public void nodesDeselected(Set<JTreeModelNode<T>> nodes) {
                if (nodes.size() > 0) {
                    for (JTreeModelNode<T> node : nodes) {
                        JSTreeTableRow<T> row = fullRenderedRows.get(node);
                        if (row != null) {
                            row.nodeSelectedChanged(false);
                        }
                    }
                }
            }

            public void nodeSelectableChanged(JTreeModelNode<T> node) {
                JSTreeTableRow<T> row = fullRenderedRows.get(node);
                if (row != null) {
                    row.nodeSelectableChanged();
                }
            }

            // On open, each child without a full row is added with its whole subtree. On close,
            // each child's subtree rows are removed and dynamiclyLoadData runs, because rows
            // further down may have moved into view. Nothing happens for a node that has no full
            // row.
            public void nodeOpenChanged(final JTreeModelNode<T> node) {
                JSTreeTableRow<T> row = fullRenderedRows.get(node);
                if (row != null) {
                    row.updateTreeIcon();
                    boolean opened = node.isOpened();

                    for (JTreeModelNode<T> childNode : node.getChildren()) {
                        JSTreeTableRow<T> childRow = fullRenderedRows.get(childNode);

                        if (opened && childRow == null) {
                            handleNodeAddedRecurs(childNode);
                            continue;
                        }
                        // A closed node's children are removed one by one. For example, three
                        // rendered children lead to three nodeRemoved calls, each passing that
                        // child's own previous visible sibling.
                        if (!opened) {
                            nodeRemoved(childNode, childNode.getParent(), childNode.getPreviousVisibleAndNotFilteredOutSibbling());
                        }
                    }
                    if (!opened) {
                        dynamiclyLoadData();
                    }
                }
            }

            public void nodeLabelChanged(JTreeModelNode<T> node) {
                // empty
            }

            public void nodeCustomHTMLChanged(JTreeModelNode<T> node) {
                // empty
            }

            public void selectedNodesChanged(Set<JTreeModelNode<T>> set) {
                // empty
            }

            public void nodesMultiSelectableChanged() {
                // empty
            }

            public void nodeIconsChanged(JTreeModelNode<T> node) {
                // empty
            }

            public void filterChanged() {
                // ignore - already receive notifications about making model
                // items visible/invisible
            }

            public void nodeDisabledChanged(JTreeModelNode<T> node) {
                // empty
            }

            // A node becoming visible without a row is added and its children are re-checked
            // recursively. A node becoming hidden loses its whole subtree of rows. The parent's
            // icon is refreshed in both cases, since whether it has visible children may have
            // changed.
            public void nodeVisibilityChanged(JTreeModelNode<T> node) {
                JSTreeTableRow<T> treeTableRow = fullRenderedRows.get(node);

                if (node.isVisibleAndNotFilteredOutWithParents(true)) {
                    if (treeTableRow == null) {
                        nodeAdded(node);

                        for (JTreeModelNode<T> child : node.getChildren()) {
                            nodeVisibilityChanged(child);
                        }
                    }
                } else {
                    nodeRemoved(node, node.getParent(), node.getPreviousVisibleAndNotFilteredOutSibbling());
                }

                // For a parentless node, HashMap.get(null) simply returns null, so no parent row
                // is touched.
                JTreeModelNode parent = node.getParent();
                JSTreeTableRow<T> parentRow = fullRenderedRows.get(parent);
                if (parentRow != null) {
                    parentRow.updateTreeIcon();
                }
            }

            public void nodeHasVisibleAndNotFilteredOutChildrenChanged(JTreeModelNode<T> node) {
                JSTreeTableRow<T> row = fullRenderedRows.get(node);
                if (row != null) {
                    row.updateTreeIcon();
                }
            }

            public void nodesDropped(Set<JTreeModelNode<T>> set, Node node) {
                // empty
            }

            public void nodesMoved(Set<JTreeModelNode<T>> set, JTreeModelNode<T> jTreeModelNode) {
                // empty
            }

            // When data arrives for a placeholder, the placeholder is promoted to a full row under
            // the same DOM id before the subclass hook and the row refresh run. Block widths are
            // recomputed even when the node has no row.
            public void nodeDataChanged(JTreeModelNode<T> node) {
                JSTreeTableRow<T> row = fullRenderedRows.get(node);

                if (row == null) {
                    String id = emptyRenderedRowIds.remove(node);

                    if (id != null) {
                        row = createAndRegisterTableRow(id, node);
                    }
                }

                if (row != null) {
                    actionNodeDataChanged(node, row);

                    row.nodeDataChanged();
                }

                rowsWidthChanged();
            }

            // For a non-root node, the old children's rows are removed and the new children are
            // added with their subtrees. The null previous sibling skips the icon redraw in
            // nodeRemoved.
            public void childrenSet(JTreeModelNode<T> node, List<JTreeModelNode<T>> oldChildren) {
                List<JTreeModelNode<T>> children2 = node.getChildren();

                if (node != model.getRootNode()) {
                    if (oldChildren != null) {

                        for (final JTreeModelNode<T> jTreeModelNode : oldChildren) {
                            nodeRemoved(jTreeModelNode, node, null);
                        }
                    }

                    for (final JTreeModelNode<T> jTreeModelNode : children2) {
                        handleNodeAddedRecurs(jTreeModelNode);
                    }
                } else {

                    // Replacing the root's children is a full reset: both row maps, the registered
                    // row children and the blocks are cleared before main's content is rebuilt.
                    emptyRenderedRowIds.clear();
                    unRegisterChildren(fullRenderedRows.values());

                    fullRenderedRows.clear();
                    cleanRowBlocks();

                    if (getMain() != null) {
                        HTMLBuilder builder = new HTMLBuilder();
                        builder.appendElementStart("div", null, null, null);
                        renderRows(builder, children2);
                        builder.appendElementEnd("div");

                        // This replaces whatever main held, including a progress indicator, with a
                        // single wrapper div of freshly rendered blocks.
                        getMain().setInnerHTML(builder.toString());
                        updateColumnsWidth(null);
                    }
                }
            }

            private void handleNodeAddedRecurs(JTreeModelNode<T> node) {
                handleNodeAdded(node);
                List<JTreeModelNode<T>> children = node.getChildren();

                if (children != null) {

                    for (JTreeModelNode<T> jTreeModelNode : children) {
                        handleNodeAddedRecurs(jTreeModelNode);
                    }
                }
            }

            // Only additions to the root are rendered here. The new rows go into a new wrapper div
            // after the existing content, so their blocks come after the earlier ones in rowBlocks
            // as well as in the DOM.
            public void childrenAdded(JTreeModelNode<T> node, List<JTreeModelNode<T>> addedChildren) {
                if (addedChildren == null || addedChildren.size() == 0) {
                    return;
                }

                if (node != model.getRootNode()) {
                    return;
                }

                HTMLBuilder builder = new HTMLBuilder();

                // Both branches produce the same structure: an MSIE browser gets the wrapper
                // inside the HTML string and inserts it with insertAdjacentHTML, and other
                // browsers get an empty div that is appended first and then filled through
                // innerHTML.
                if (JSUtil.isMSIE) {
                    builder.appendElementStart("div", null, null, null);
                    renderRows(builder, addedChildren);
                    builder.appendElementEnd("div");
                    insertAdjacentHTML(getMain(), builder.toString());

                } else {
                    DivElement div = Document.get().createDivElement();
                    getMain().appendChild(div);
                    renderRows(builder, addedChildren);
                    div.setInnerHTML(builder.toString());
                }

                updateColumnsWidth(null);
                // Only the first added child is passed, because only its previous sibling, the
                // former last root child, changes its icon.
                updateTreeIconsAfterNodeAdded(addedChildren.get(0));
            }

            private native void insertAdjacentHTML(Element element, String html) /*-{
				element.insertAdjacentHTML('beforeEnd', html);
            }-*/;

        });

        // Column changes go to full rows only, and every change ends by recomputing the block
        // widths.
        columnsModel.addModelListener(new JSTableColumnsModel.ITableColumnModelListener<T>() {

            @SuppressWarnings("PMD.ForLoopCanBeForeach")
            public void columnAdded(JSTableColumnModel<T> column) {
                // A hidden column is recorded in the columns model but produces no cells. Block
                // widths are still recomputed.
                if (column.isVisible()) {
                    JSTreeTable.this.addColumn(column);
                }
                JSTreeTable.this.rowsWidthChanged();
            }

            @SuppressWarnings("PMD.ForLoopCanBeForeach")
            public void columnRemoved(JSTableColumnModel<T> column) {
                JSTreeTable.this.removeColumn(column);
                JSTreeTable.this.rowsWidthChanged();
            }

            public void columnVisibilityChanged(JSTableColumnModel<T> column) {
                JSTreeTable.this.changeColumnVisibility(column);
                JSTreeTable.this.rowsWidthChanged();
            }

            public void columnHeaderChanged(JSTableColumnModel<T> column) {
                // ignore
            }

            @SuppressWarnings("PMD.ForLoopCanBeForeach")
            public void columnsSet() {
                // Replays columnAdded for every column, visible or not, in the model's order.
                for (JSTableColumnModel<T> jsTableColumnModel : columnsModel.columns()) {
                    columnAdded(jsTableColumnModel);
                }
            }

            @SuppressWarnings("PMD.ForLoopCanBeForeach")
            public void columnWidthChanged(JSTableColumnModel<T> column) {
                for (JSTreeTableRow<T> jsTreeTableRow : fullRenderedRows.values()) {
                    jsTreeTableRow.columnWidthChanged(column);
                }
                JSTreeTable.this.rowsWidthChanged();
            }

            // Clears the cells of every full row and the header cells, and leaves the blocks and
            // placeholders in place.
            public void allColumnsRemoved() {
                for (JSTreeTableRow<T> jsTreeTableRow : fullRenderedRows.values()) {
                    jsTreeTableRow.removeAllColumns();
                }

                if (headersRow != null) {
                    headersRow.removeAllHeaders();
                }

                JSTreeTable.this.rowsWidthChanged();
            }

        });
    }

    /**
     * The argument must be non-null, since its context is read at once. Only a
     * FullSaveLinkDecorationContext enables decorationContext and marks the model as decorated;
     * other contexts leave both as they were.
     */
    public void setDefaultDecorator(LinkingDecorator defaultDecorator) {
        this.defaultDecorator = defaultDecorator;

        LinkingDecorator.LinkDecorationContext context = defaultDecorator.getContext();
        if (context instanceof FullSaveLinkDecorationContext) {
            decorationContext = (FullSaveLinkDecorationContext) context;
            model.setHasDecoration(true);
        }
    }

    public void setDecorator(SidebarPanelBridge sidebarPanel) {
        this.sidebarPanel = sidebarPanel;
        model.setHasDecoration(sidebarPanel != null);
    }

    /**
     * The sidebar, when hasDecorator allows it, takes precedence. The default decorator's
     * decoration is computed before that choice in every case, and it is returned only when the
     * sidebar is not used.
     */
    public Decoration getDecoration(JSTreeTableRow<T> row, String uri) {
        boolean hasDecorator = hasDecorator();

        Decoration defaultDecoration = defaultDecorator != null ? defaultDecorator.getDecoration(uri, null) : null;

        return hasDecorator ? sidebarPanel.getDecoration(uri, row) : defaultDecoration;
    }

    public int getMaxDecorationActionsCount() {
        // Falls back from the sidebar to the default decorator, and to 0 when neither applies.
        return hasDecorator() ? sidebarPanel.getMaxDecorationActionsCount() : defaultDecorator != null ? defaultDecorator.getMaxDecorationActionsCount(): 0;
    }

    /**
     * True only when a sidebar is set, visible, and reports that it has a decoration.
     */
    public boolean hasDecorator() {
        if (sidebarPanel != null && sidebarPanel.isVisible() && sidebarPanel.hasDecoration()) {
            return true;
        }

        return false;
    }

    /**
     * With no visible sidebar, every row may join a multi-selection; otherwise the sidebar decides
     * per row.
     */
    public boolean hasMultiSelection(JSTreeTableRow<T> row) {
        if (sidebarPanel != null && sidebarPanel.isVisible()) {
            return sidebarPanel.canBeSelected(row);
        }

        return true;
    }

    public boolean hasDecoration() {
        if (!hasDecorator() && defaultDecorator == null) {
            return false;
        }

        return true;
    }

    public LinkingDecorator getDefaultDecorator() {
        return defaultDecorator;
    }

    public void setStaticId(String staticId) {
        this.staticId = staticId;
    }

    public void setHeaderStaticId(String headerStaticId) {
        this.headerStaticId = headerStaticId;
    }

    protected void actionNodeDataChanged(JTreeModelNode<T> node, JSTreeTableRow<T> row) {
        // nothing to do here
    }

    /**
     * Uses the first node in the selected set's iteration order, so with several nodes selected
     * only one of them collapses. expandNode below follows the same rule.
     */
    protected void collapseNode() {
        if (!model.getSelectedNodes().isEmpty()) {
            JTreeModelNode<T> selectedNode = model.getSelectedNodes().iterator().next();
            if (selectedNode.isOpened()) {
                selectedNode.setOpen(false);
            }
        }
    }

    protected void expandNode() {
        if (!model.getSelectedNodes().isEmpty()) {
            JTreeModelNode<T> selectedNode = model.getSelectedNodes().iterator().next();
            if (!selectedNode.isOpened()) {
                selectedNode.setOpen(true);
            }
        }
    }

    /**
     * getRealRowWidth returns -1 when the columns fit in the container, and that -1 is passed on
     * to every block.
     */
    protected void rowsWidthChanged() {
        int width = getRealRowWidth();

        for (JSTreeTableRowBlock<T> block : rowBlocks) {
            block.setWidth(width);
        }
    }

    public void setColumnModelForAutoresize(JSTableColumnModel<T> columnForAutoresize) {
        this.autoresize = true;
        this.columnForAutoresize = columnForAutoresize;
    }

    public void setAutoresize(boolean autoresize) {
        this.autoresize = autoresize;
    }

    /**
     * Returns the full row, or promotes a placeholder by reusing its DOM id. Removing the id first
     * means the next lookup finds the full row. Returns null for a node with neither.
     */
    protected JSTreeTableRow<T> getFullRenderedOrEmptyRow(JTreeModelNode<T> node) {
        JSTreeTableRow<T> row = fullRenderedRows.get(node);

        if (row != null) {
            return row;
        }

        String id = emptyRenderedRowIds.remove(node);

        if (id == null) {
            return null;
        }

        return createAndRegisterTableRow(id, node);
    }

    /**
     * The node is added to fullRenderedRows before it is registered with decorationContext or as a
     * child widget, so it can be found by node right away.
     */
    protected final JSTreeTableRow<T> createAndRegisterTableRow(String rowId, JTreeModelNode<T> node) {
        JSTreeTableRow<T> result = createTableRow(rowId, node);

        fullRenderedRows.put(node, result);
        if (decorationContext != null) {
            decorationContext.addNode(node);
        }
        registerChild(result);

        return result;
    }

    protected String cellStyle = null;
    protected String cellSecondStyle = null;
    private ITableIterator tableIterator;
    public IJSCallback columnsChangedCallback;
    private boolean allowHeightChange = true;
    /**
     * Last pointer position seen by the drag move handler. The scroll checker reads it to decide
     * whether to scroll.
     */
    protected Point lastMousePosition;
    private boolean scrollCheckerInitiated;
    /**
     * Created on the first drag and reused by every later drag.
     */
    private Scheduler.RepeatingCommand scrollCommand;
    /**
     * Document position of rowOver's element, taken when the pointer enters a row. The move
     * handler uses it to tell the upper half of the row from the lower half.
     */
    private JSUtil.Point rowOverPosition;
    /**
     * Row currently marked for drop, or null. Mouse-over and the move handler clear its mark
     * before choosing a new one.
     */
    protected JSTreeTableRow<T> dragDropTarget;
    private IJSEventHandler moveHandler;
    private IJSEventHandler escapeHandler;
    /**
     * True when the current drag does not reorder the table. The move handler then marks no drop
     * target, and the stop handler fires a drag-out event when a sidebar is set.
     */
    private boolean dragModeWithoutChangingTableOrder;

    @Nullable private String tableStyle;
    @Nullable private String debugId;

    public void setAllowHeightChange(boolean allow) {
        this.allowHeightChange = allow;
    }

    public void setCellStyle(String style) {
        this.cellStyle = style;
    }

    public void setCellSecondStyle(String style) {
        this.cellSecondStyle = style;
    }

    /**
     * Factory that subclasses override to use their own row type. Both register methods and the
     * blank renderer go through it.
     */
    protected JSTreeTableRow<T> createTableRow(String rowId, JTreeModelNode<T> node) {
        JSTreeTableRow<T> row = new JSTreeTableRow<T>(rowId, node, this);
        return row;
    }

    /**
     * Unlike the id-taking variant, this one does not add the node to decorationContext. addRow
     * uses it for nodes added after the first render.
     */
    protected final JSTreeTableRow<T> createAndRegisterTableRow(JTreeModelNode<T> node) {
        JSTreeTableRow<T> result = createTableRow(node);
        fullRenderedRows.put(node, result);
        registerChild(result);
        return result;
    }

    protected JSTreeTableRow<T> createTableRow(JTreeModelNode<T> node) {
        JSTreeTableRow<T> row = new JSTreeTableRow<T>(node, this);
        return row;
    }

    /**
     * Collects the target and its ancestors up to, but not including, main. The last one collected
     * is main's direct child, matched against each block's container, and the one before it is
     * handed to that block to find the row. A chain shorter than two means the event hit main or
     * its direct child, and no row is involved.
     */
    protected void handleRowEvent(Node target, Event event, String operation) {
        if (target == null) {
            return;
        }

        List<Node> domObjects = new ArrayList<Node>();
        DivElement main2 = getMain();

        while (target != null && target.getParentNode() != main2) {
            domObjects.add(target);
            target = target.getParentNode();
        }

        if (domObjects.size() < 2) {
            return;
        }

        // A target outside main makes the walk run up to the root, so this node matches no block
        // and the event is dropped.
        Node blockContainer = domObjects.get(domObjects.size() - 1);

        JSTreeTableRowBlock<T> foundBlock = null;
        for (JSTreeTableRowBlock<T> block : rowBlocks) {
            if (block.getContainer() == blockContainer) {
                foundBlock = block;
            }
        }

        if (foundBlock != null) {
            Node rowContainer = domObjects.get(domObjects.size() - 2);

            JSTreeTableRow<T> row = foundBlock.findFullRenderedRowByDOMElement(rowContainer);
            processRowEvent(operation, row);
        }
    }

    /**
     * A click is acted on only when selection is allowed, and over and out events only when
     * highlighting is enabled. A null row, for example a placeholder the block does not map to a
     * full row, is ignored.
     */
    private void processRowEvent(String operation, JSTreeTableRow<T> row) {
        if (row == null) {
            return;
        }

        if (ROW_CLICK.equals(operation) && selectionAllowed) {
            row.handleClick();
        } else if (ROW_OUT.equals(operation) && enableHighlight) {
            if (rowOver != null && processOutEvents()) {
                JSTreeTableRow<T> oldRow = rowOver;
                rowOver = null;
                oldRow.handleMouseOut();
            }
        } else if (ROW_OVER.equals(operation) && enableHighlight) {
            if (rowOver != row) {
                if (dragDropTarget != null) {
                    dragDropTarget.removeMarkForDrop();
                }

                // The new row gets its over state before the old row gets its out state, and the
                // old row also loses any drop mark it had from a drag.
                if (rowOver != null) {
                    JSTreeTableRow<T> oldRow = rowOver;
                    rowOver = row;
                    row.handleMouseOver();
                    oldRow.handleMouseOut();
                    oldRow.removeMarkForDrop();
                } else {
                    rowOver = row;
                    row.handleMouseOver();
                }

                // Recorded only when the hovered row changes, so it stays the position of
                // rowOver's element at the moment the pointer entered it.
                rowOverPosition = JSUtil.getElementPosition(rowOver.getJDOM(), true);
            }
        }
    }

    /**
     * Hook: a subclass can return false to keep the current hover when the pointer leaves a row.
     */
    protected boolean processOutEvents() {
        return true;
    }

    /**
     * Loads only after 200 ms without scroll events, checking every 50 ms. Example: scroll events
     * at t=0 and t=100 ms keep rescheduling the check, and the load runs at the first check after
     * about t=300 ms. The retry loop ends if the widget has been detached.
     */
    private void checkScroll() {
        if (Duration.currentTimeMillis() - lastScrollTime > 200) {
            dynamiclyLoadData();
        } else {

            if (timer != null) {
                timer.cancel();
            }

            timer = JSContext.setJSTimeout(new IJSCallback() {
                public void callBack() {
                    if (!isRegisteredWithParents()) {
                        return;
                    }
                    checkScroll();
                }

            }, 50);
        }
    }

    /**
     * Before render only the field is set, and render writes it into the styles. Afterwards the
     * container, main and header are updated at once.
     */
    public void setWidth(int width) {
        this.width = width;
        if (getContainer() != null) {
            getContainer().getStyle().setWidth(this.width, Style.Unit.PX);
            getMain().getStyle().setWidth(this.width, Style.Unit.PX);
        }

        if (headersRow != null) {
            headersRow.updateWidth();
        }
    }

    /**
     * Once rendered, the measured offset height replaces the stored value.
     */
    public int getHeight() {
        if (getContainer() != null) {
            this.height = getContainer().getOffsetHeight();
        }
        return this.height;
    }

    /**
     * Acts only when exactly one node is selected. Without a previous visible sibling it selects
     * the parent, unless the parent is the root. Otherwise it moves to the row shown just above:
     * for an open previous sibling A whose last visible child A2 is open with last child A2a, A2a
     * is selected.
     */
    protected void selectPreviousNode() {
        Set<JTreeModelNode<T>> selectedNodes = model.getSelectedNodes();
        if (selectedNodes.size() != 1) {
            return;
        }

        JTreeModelNode<T> selectedNode = selectedNodes.iterator().next();

        JTreeModelNode<T> node = selectedNode.getPreviousVisibleAndNotFilteredOutSibbling();
        if (node == null) {
            node = selectedNode.getParent();

            if (node != null && node != model.getRootNode()) {
                node.select(false);
            }
            return;
        }

        // Stops descending at a closed node or at an open node with no visible child.
        while (node.isOpened()) {
            List<JTreeModelNode<T>> children2 = node.getChildren();

            JTreeModelNode<T> lastVisibleChild = null;
            for (int i = children2.size() - 1; i >= 0; i--) {
                JTreeModelNode<T> child = children2.get(i);

                if (child.isVisibleAndNotFilteredOut()) {
                    lastVisibleChild = child;
                    break;
                }
            }

            if (lastVisibleChild == null) {
                break;
            }

            node = lastVisibleChild;
        }

        node.select(false);
    }

    /**
     * Acts only when exactly one node is selected. It moves to the row shown just below: the first
     * visible child of an open node, otherwise the next visible sibling of the node or of the
     * nearest ancestor that has one. When the walk reaches the root without finding one, the
     * selection stays.
     */
    protected void selectNextNode() {
        Set<JTreeModelNode<T>> selectedNodes = model.getSelectedNodes();
        if (selectedNodes.size() != 1) {
            return;
        }

        JTreeModelNode<T> selectedNode = selectedNodes.iterator().next();

        if (selectedNode.isOpened()) {
            List<JTreeModelNode<T>> children2 = selectedNode.getChildren();
            for (JTreeModelNode<T> child : children2) {
                if (child.isVisibleAndNotFilteredOut()) {
                    child.select(false);
                    return;
                }
            }
        }

        JTreeModelNode<T> node = selectedNode;

        JTreeModelNode<T> nextVisibleSibbling = node.getNextVisibleAndNotFilteredOutSibbling();

        JTreeModelNode<T> rootNode = model.getRootNode();
        while (nextVisibleSibbling == null && node != rootNode) {
            node = node.getParent();

            nextVisibleSibbling = node.getNextVisibleAndNotFilteredOutSibbling();
        }

        if (nextVisibleSibbling != null) {
            nextVisibleSibbling.select(false);
        }
    }

    public void setHeight(int height) {
        // This exact value leaves the height as it is and also skips the lazy load.
        if (height == 333333) {
            return;
        }

        // The container gets the full height and main gets the rest after the header, minus 16
        // more on MSIE. Example: height 400 with a 25 px header gives main 375, or 359 on MSIE. A
        // negative result sets main to 0 and resets the stored height to 0.
        if (allowHeightChange) {
            this.height = height;
            if (getMain() != null && getContainer() != null) {
                if (height <= 0) {
                    getContainer().getStyle().setHeight(0, Style.Unit.PX);
                } else {
                    getContainer().getStyle().setHeight(this.height, Style.Unit.PX);
                }

                int mainHeight = height;

                if (displayHeader) {
                    mainHeight -= getHeaderHeight();
                }

                if (JSUtil.isMSIE) {
                    mainHeight = mainHeight - 16;
                }

                if (mainHeight >= 0) {
                    getMain().getStyle().setHeight(mainHeight, Style.Unit.PX);
                } else {
                    getMain().getStyle().setHeight(0, Style.Unit.PX);
                    this.height = 0;
                }
            }
        }

        // Runs even when height changes are not allowed, because a rendered table may now show
        // rows that are not loaded yet.
        if (getMain() != null && getContainer() != null) {
            dynamiclyLoadData();
        }
    }

    private void renderRows(IHTMLJsBuilder builder, List<JTreeModelNode<T>> nodes) {
        List<JTreeModelNode<T>> list = flatenTreeNodes(nodes);
        renderFlatenedRows(builder, list);
    }

    @SuppressWarnings("PMD.ForLoopCanBeForeach")
    protected List<JTreeModelNode<T>> flatenTreeNodes(List<JTreeModelNode<T>> nodes) {
        final List<JTreeModelNode<T>> flatened = new ArrayList<JTreeModelNode<T>>();

        for (JTreeModelNode<T> node : nodes) {
            node.accept(new JTreeModelNode.IVisitor<T>() {

                public boolean visit(final JTreeModelNode<T> node) {
                    if (node.isVisibleAndNotFilteredOut()) {
                        flatened.add(node);
                    }

                    if (node.isOpened() && node.isVisibleAndNotFilteredOut()) {
                        return true;
                    }
                    return false;
                }
            });
        }

        return flatened;
    }

    /**
     * Groups rows into blocks of 25 using one width for all of them. Example: 60 rows give blocks
     * of 25, 25 and 10. An empty list still yields one empty block, so that addRow and
     * childrenAdded later have a block to put rows into.
     */
    private void renderFlatenedRows(IHTMLJsBuilder builder, List<JTreeModelNode<T>> nodes) {
        List<JTreeModelNode<T>> blockNodes = new ArrayList<JTreeModelNode<T>>();
        int width = getRealRowWidth();

        if (nodes.size() == 0) {
            createAndRenderBlock(builder, blockNodes, width);
            return;
        }

        for (JTreeModelNode<T> node : nodes) {
            blockNodes.add(node);

            // rows are rendered in blocks of 25
            if (blockNodes.size() == 25) {
                createAndRenderBlock(builder, blockNodes, width);
                blockNodes = new ArrayList<JTreeModelNode<T>>();
            }
        }

        if (blockNodes.size() > 0) {
            createAndRenderBlock(builder, blockNodes, width);
        }
    }

    /**
     * Drops the cached container width first, so that the width checks that follow measure again.
     * The height comes from the parent's offset height minus one.
     */
    @Override
    public void sizeChanged() {
        containerWidthCached = -1;

        if (getContainer() != null) {
            Element parentNode = (Element) getContainer().getParentNode();
            if (parentNode != null) {
                int h = parentNode.getOffsetHeight();
                setHeight(h - 1);

                rowsWidthChanged();
                updateColumnsWidth(null);
            }
        }
    }

    /**
     * Measured once and then reused until sizeChanged resets the cache. Before render it returns
     * the -1 marker.
     */
    private int getContainerWidth() {
        if (getContainer() != null && containerWidthCached < 0) {
            containerWidthCached = getContainer().getOffsetWidth();
        }

        return containerWidthCached;
    }

    /**
     * Adds each visible column's width plus 1, and 20 more for a multi-selectable model. It
     * returns -1 when that total fits the container with room to spare, so the rows need no fixed
     * width. Example: three 100 px columns give 303; in a 500 px container on a non-MSIE browser
     * the threshold is 500-6-20=474, so -1 is returned.
     */
    private int getRealRowWidth() {
        int width = 0;
        for (JSTableColumnModel<T> column : columnsModel.columns()) {
            if (column.isVisible()) {
                width += JSTreeTableRow.getColumnWidth(column) + 1;
            }
        }

        if (model.isMultiselectable()) {
            width = width + 20;
        }

        int offset = 0;

        if (!JSUtil.isMSIE) {
            offset = columnsModel.getVisibleColumns().size() + 3;
        }

        if (getContainer() != null && width < getContainerWidth() - offset - 20) {
            return -1;
        }

        return width;
    }

    /**
     * rowsWidthChanged runs before the block joins rowBlocks, so it only updates the earlier
     * blocks. That is why the new block's width is set directly.
     */
    private void createAndRenderBlock(IHTMLJsBuilder builder, List<JTreeModelNode<T>> blockNodes, int width) {
        JSTreeTableRowBlock<T> block = new JSTreeTableRowBlock<T>(this, blockNodes);
        block.setWidth(width);

        rowsWidthChanged();
        block.render(builder);
        rowBlocks.add(block);
    }

    /**
     * Called while a block renders. An existing full row object is reused and rendered again;
     * otherwise a row with a null id is created and registered.
     */
    protected void createAndRenderFullRow(IHTMLJsBuilder builder, JTreeModelNode<T> node) {
        JSTreeTableRow<T> row = fullRenderedRows.get(node);

        if (row == null) {
            row = createAndRegisterTableRow(null, node);
        }

        row.render(builder);
    }

    /**
     * Records the placeholder's DOM id so that it can later be promoted, removed or scrolled to.
     */
    protected void renderEmptyRow(IHTMLJsBuilder builder, JTreeModelNode<T> node) {
        emptyRenderedRowIds.put(node, blankRowRenderer.renderBlankRow(builder, node));
    }

    @SuppressWarnings("PMD.ForLoopCanBeForeach")
    private void addColumn(JSTableColumnModel<T> column) {
        for (JSTreeTableRow<T> jsTreeTableRow : fullRenderedRows.values()) {
            jsTreeTableRow.addColumn(column);
        }
    }

    @SuppressWarnings("PMD.ForLoopCanBeForeach")
    private void removeColumn(JSTableColumnModel<T> column) {
        for (JSTreeTableRow<T> jsTreeTableRow : fullRenderedRows.values()) {
            jsTreeTableRow.removeColumn(column);
        }
    }

    /**
     * With initialization set, the row is appended to main's last child. Otherwise it is inserted
     * before the next row shown in display order and joins that row's block, or is appended to the
     * last block. With no blocks at all, the row is registered but not placed in the DOM.
     */
    private void addRow(final JTreeModelNode<T> node, boolean initialization) {
        JSTreeTableRow<T> row = createAndRegisterTableRow(node);

        if (initialization) {
            ((Element) getMain().getLastChild()).appendChild(row.getJDOM());
            return;
        }

        JTreeModelNode<T> nextNode = findNextVisibleSibblingTableRow(node);

        JSTreeTableRow<T> nextRow = fullRenderedRows.get(nextNode);

        Element nextRowDOM = null;
        if (nextRow != null) {
            nextRowDOM = nextRow.getJDOM();
        }

        // When the next node has a placeholder id, that element is used as the insertion point in
        // place of any full row's element.
        String id = emptyRenderedRowIds.get(nextNode);
        if (id != null) {
            nextRowDOM = Document.get().getElementById(id);
        }

        if (nextRowDOM != null && nextRowDOM.getParentNode() != null) {
            DivElement block = (DivElement) nextRowDOM.getParentNode();

            block.insertBefore(row.getJDOM(), nextRowDOM);

            for (JSTreeTableRowBlock<T> treeBlock : rowBlocks) {
                if (treeBlock.isAssociatedNode(nextNode)) {
                    treeBlock.addAssociatedNode(node, nextNode);
                    break;
                }
            }

        } else {

            JSTreeTableRowBlock<T> block = rowBlocks.size() > 0 ? rowBlocks.get(rowBlocks.size() - 1) : null;

            if (block != null && block.getContainer() != null) {
                block.addAssociatedNode(node, null);
                block.getContainer().appendChild(row.getJDOM());
            }
        }
    }

    /**
     * Looks for the nearest following sibling that has a full row or a placeholder, then climbs to
     * the parent's siblings and stops below the root. The node's own children are not considered.
     * When a subtree is added, each child is therefore inserted before the same following row,
     * which keeps parent-then-children order.
     */
    private JTreeModelNode<T> findNextVisibleSibblingTableRow(JTreeModelNode<T> node) {
        JTreeModelNode<T> nextVisibleSibbling = node.getNextVisibleAndNotFilteredOutSibbling();

        while (nextVisibleSibbling != null) {
            JSTreeTableRow<T> row = fullRenderedRows.get(nextVisibleSibbling);

            if (row != null) {
                return nextVisibleSibbling;
            }

            String id = emptyRenderedRowIds.get(nextVisibleSibbling);

            if (id != null) {
                return nextVisibleSibbling;
            }

            nextVisibleSibbling = nextVisibleSibbling.getNextVisibleAndNotFilteredOutSibbling();
        }

        JTreeModelNode<T> parent = node.getParent();
        if (parent != null && model.getRootNode() != parent) {
            return findNextVisibleSibblingTableRow(parent);
        }
        return null;
    }

    /**
     * Reads the column's visible field directly.
     */
    private void changeColumnVisibility(JSTableColumnModel<T> column) {
        if (column.visible) {
            addColumn(column);
        } else {
            removeColumn(column);
        }
    }

    /**
     * Removes the node's full row, unregistering it, or its placeholder. It then detaches the node
     * from its block and drops the block once it is empty, but the last block is always kept so
     * new rows still have a target. Returns whether a DOM element was found.
     */
    private boolean removeRow(JTreeModelNode<T> node) {
        JSTreeTableRow<T> row = fullRenderedRows.remove(node);

        Element rowDom = null;
        if (row != null) {
            rowDom = row.getJDOM();
            unRegisterChild(row);
        } else {
            String id = emptyRenderedRowIds.remove(node);
            if (id != null) {
                rowDom = Document.get().getElementById(id);
            }
        }

        if (rowDom != null) {
            try {
                JSUtil.removeChild(rowDom);
            } catch (JavaScriptException e) {
                // A failed DOM removal is only logged, so the block and map cleanup below still
                // happen.
                Logger.debug(node.getLabel() + " " + e.getMessage());
            }
        }

        for (JSTreeTableRowBlock<T> rowBlock : rowBlocks) {
            if (!rowBlock.isAssociatedNode(node)) {
                continue;
            }

            rowBlock.removeAssociatedNode(node);
            if (rowBlocks.size() > 1 && rowBlock.isEmpty()) {
                rowBlocks.remove(rowBlock);
                rowBlock.remove();
            }
            break;
        }

        if (rowDom != null) {
            return true;
        }

        return false;
    }

    /**
     * Does nothing unless autoresize is on. The stretch candidates are the visible columns without
     * the last one, with columnForAutoresize moved to the end. From the end backwards, each
     * candidate is set to main's width minus the other visible columns minus 60, when that is
     * above 30 and the candidate is not the column passed in. Example: main 800 with A=100, B=200,
     * C=150 sets B to 800-250-60=490.
     */
    protected void updateColumnsWidth(final JSTableColumnModel column) {
        if (!autoresize) {
            return;
        }
        if (getMain() != null) {
            int tableWidth = getMain().getOffsetWidth();
            List visibleColumns = columnsModel.getVisibleColumns();
            int columnsWidth = 0;
            List<JSTableColumnModel> scc = new ArrayList<JSTableColumnModel>();
            scc.addAll(visibleColumns);
            scc.remove(scc.size() - 1);
            if (columnForAutoresize != null) {
                for (JSTableColumnModel element : scc) {
                    if (element.getId().equals(columnForAutoresize.getId())) {
                        scc.remove(element);
                        break;
                    }
                }
                scc.add(columnForAutoresize);
            }
            for (int i = scc.size() - 1; i >= 0; i--) {
                JSTableColumnModel prevLastColumn = scc.get(i);
                JSTableColumnModel element;
                Iterator<JSTableColumnModel> iter = visibleColumns.iterator();
                while (iter.hasNext()) {
                    element = iter.next();
                    if (!element.getId().equals(prevLastColumn.getId())) {
                        columnsWidth += element.getWidth();
                    }
                }
                int nWidth = tableWidth - columnsWidth - 60;
                if ((column == null || !column.getId().equals(prevLastColumn.getId())) && nWidth > 30) {
                    prevLastColumn.setWidth(nWidth);
                }
                columnsWidth = 0;
            }
        } else {
            // Before main exists in the document, the call is retried every 100 ms with the same
            // column.
            JSContext.setJSTimeout(new IJSCallback() {
                public void callBack() {
                    updateColumnsWidth(column);
                }
            }, 100);
        }
    }

    public void setSelectionAllowed(boolean selectionAllowed) {
        this.selectionAllowed = selectionAllowed;
    }

    public void setHighlightAllowed(boolean highlightAllowed) {
        this.enableHighlight = highlightAllowed;
    }

    /**
     * Widens the viewport by 10 px above and below. Example: scrollTop 500 and height 300 give the
     * range 490 to 810. Returns an empty list when main is not in the document.
     */
    private List<JSTreeTableRow<T>> getVisibleRows(List<JSTreeTableRowBlock<T>> visibleBlocks) {
        List<JSTreeTableRow<T>> result = new ArrayList<JSTreeTableRow<T>>();

        DivElement main2 = getMain();
        if (main2 != null) {
            final int scrollTop = main2.getScrollTop() - 10;
            final int scrollBottom = main2.getScrollTop() + main2.getOffsetHeight() + 10;

            for (JSTreeTableRowBlock<T> jsTreeTableRowBlock : visibleBlocks) {
                List<JSTreeTableRow<T>> visibleRows = jsTreeTableRowBlock.getVisibleRows(scrollTop, scrollBottom);
                if (visibleRows != null) {
                    result.addAll(visibleRows);
                }
            }
            return result;
        }
        return result;
    }

    public List<JSTreeTableRow<T>> getVisibleRows() {
        return getVisibleRows(getVisibleBlocks());
    }

    /**
     * Uses main's scroll range with the same 10 px margin and binary-searches rowBlocks by each
     * block container's position. main must already exist, since its scroll values are read
     * directly.
     */
    private List<JSTreeTableRowBlock<T>> getVisibleBlocks() {
        DivElement main2 = getMain();
        final int scrollTop = main2.getScrollTop() - 10;
        final int scrollBottom = main2.getScrollTop() + main2.getOffsetHeight() + 10;

        return new VisibleRowsBinarySearch<JSTreeTableRowBlock<T>>() {

            @Override
            protected Element getDOMObject(JSTreeTableRowBlock<T> row) {
                return row.getContainer();
            }

            @Override
            protected JSTreeTableRowBlock<T> getRow(int index) {
                return rowBlocks.get(index);
            }

            @Override
            protected int getSize() {
                return rowBlocks.size();
            }

            @Override
            protected Element getScrollContainer() {
                return getMain();
            }

        }.search(scrollTop, scrollBottom);
    }

    /**
     * Keeps the base class and appends the custom one. Before render, only the field is stored and
     * render applies it.
     */
    public void setCssClass(String cssClass) {
        this.customContainerClass = cssClass;
        if (getContainer() != null) {
            getContainer().setClassName("JSTreeTable " + customContainerClass.toString());
        }
    }

    public void ensureDebugId(final @NotNull String debugId) {
        this.debugId = debugId;
        if (getContainer() != null) {
            getContainer().setAttribute(ATTRIBUTE_DEBUG_ID, debugId);
        }
    }

    @Override
    public Element getJDOM() {
        return getContainer();
    }

    public JSTableColumnsModel<T> getColumnsModel() {
        return columnsModel;
    }

    /**
     * Does nothing without a data loader or when detached. Rows of the visible blocks are rendered
     * first so that visible rows exist, and only nodes whose data is still null are requested. The
     * callback forwards each loaded JSWorkItem to decorationContext.
     */
    public void dynamiclyLoadData() {
        if (!model.isDataLoaderSet() || !isRegisteredWithParents()) {
            return;
        }

        List<JSTreeTableRowBlock<T>> visibleBlocks = getVisibleBlocks();

        if (visibleBlocks == null) {
            return;
        }

        renderBlankRowsByVisibleBlocks(visibleBlocks);

        final List<JSTreeTableRow<T>> visibleRows = getVisibleRows(visibleBlocks);
        List<JTreeModelNode<T>> list = new ArrayList<JTreeModelNode<T>>();

        for (JSTreeTableRow<T> jsTreeTableRow : visibleRows) {
            JTreeModelNode<T> node = jsTreeTableRow.getModelNode();
            if (node.getData() == null) {
                list.add(node);
            }
        }
        model.loadNodesData(list, new RPCRegisteredCallback<List<T>>() {

            public void callback(List<T> nodesData) {
                if (decorationContext != null && nodesData != null && !nodesData.isEmpty()) {
                    for (T data : nodesData) {
                        if (data instanceof JSWorkItem) {
                            decorationContext.addWorkItem((JSWorkItem) data);
                        }
                    }
                }
            }
        });
    }

    private void renderBlankRowsByVisibleBlocks(List<JSTreeTableRowBlock<T>> visibleBlocks) {
        for (JSTreeTableRowBlock<T> jsTreeTableRowBlock : visibleBlocks) {
            jsTreeTableRowBlock.renderRowsIfNotAllready();
        }
    }

    /**
     * Renders the rows of every block, not only the visible ones.
     */
    public void renderBlankRowsForAllBlocks() {
        renderBlankRowsByVisibleBlocks(rowBlocks);
    }

    public String getTreeImagesUrl() {
        return treeImagesUrl;
    }

    public boolean isTreeMode() {
        return this.treeMode;
    }

    /**
     * Returns at once when the mode is unchanged. When switching on while the tree column is
     * visible, the column is hidden and shown again; switching off changes no column.
     */
    public void setTreeMode(boolean treeMode) {
        if (treeMode && this.treeMode || !treeMode && !this.treeMode) {
            return;
        }
        this.treeMode = treeMode;

        JSTableColumnModel<T> columnForTree = columnsModel.getColumnForTree();
        if (treeMode && columnForTree != null && columnForTree.isVisible()) {
            columnForTree.setVisible(false);
            columnForTree.setVisible(true);
        }

    }

    /**
     * Null before render, or whenever no element with containerId is in the document. A successful
     * lookup is cached until render clears it.
     */
    @SuppressWarnings("PMD.TooCumbersomeGetterCheck")
    protected TableElement getContainer() {
        if (container == null) {
            this.container = (TableElement) Document.get().getElementById(containerId);
        }
        return container;
    }

    @SuppressWarnings("PMD.TooCumbersomeGetterCheck")
    public DivElement getMain() {
        if (main == null) {
            this.main = (DivElement) Document.get().getElementById(mainId);
        }
        return main;
    }

    private int getHeaderHeight() {
        if (headersRow == null) {
            return 0;
        }

        return headersRow.getHeaderHeight();
    }

    public void adjustForVerticalLayout(boolean yes) {
        shouldAdjustForVerticalLayout = yes;
    }

    public void setTableStyle(@Nullable String tableStyle) {
        this.tableStyle = tableStyle;
    }

    /**
     * Writes the container table, the header row when enabled, and one mainCell holding the main
     * div. The main div holds the row blocks, or a progress loader when the root has no children.
     * Both cached elements are cleared so the next lookups find the new DOM.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {
        final String cClass =
                new StringBuilder("JSTreeTable")
                        .append(shouldAdjustForVerticalLayout ? " verticalLayout" : "")
                        .append(customContainerClass != null ? new StringBuilder(" ").append(customContainerClass) : "")
                        .toString();

        this.container = null;

        // visible comes from the widget base. A hidden table is rendered with display:none.
        String containerStyle = (visible ? "" : "display:none;") + (width >= 0 ? "width:" + width + "px;" : "")
            + (tableStyle == null ? "" : tableStyle);

        containerId = builder.appendTable("0", "0", cClass, containerStyle, debugId, true, null);

        if (displayHeader) {
            if (headersRow == null) {
                headersRow = new JSTreeTableHeaderRow(this);
                headersRow.setStaticId(headerStaticId);
                registerChild(headersRow);
            }
            headersRow.render(builder);
        }

        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", "mainCell", null, null);

        this.main = null;

        // With no static id, the builder generates and returns the id. With one, the id attribute
        // is written literally and the generate flag is false.
        if (staticId == null) {
            mainId = builder.appendElementStart("div", "main", (width >= 0 ? "width:" + width + "px;" : "")
                + "height:" + (height - getHeaderHeight()) + "px", null, true, mainHandlerReferences);
        } else {
            mainId = staticId;
            builder.appendElementStart("div", "main", (width >= 0 ? "width:" + width + "px;" : "")
                + "height:" + (height - getHeaderHeight()) + "px", "id=\"" + mainId + "\"", false, mainHandlerReferences);
        }

        if (model.getRootNode().getChildren().size() > 0) {
            builder.appendElementStart("div", null, null, null);

            renderRows(builder, model.getRootNode().getChildren());

            builder.appendElementEnd("div");
        } else {
            renderProgress(builder);
        }

        builder.appendElementEnd("div");

        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");

        builder.appendElementEnd("table");

        // Applies autoresize at once, or keeps retrying every 100 ms until main is in the
        // document.
        updateColumnsWidth(null);

    }

    public void reRenderHeader() {
        if (headersRow != null) {
            headersRow.reRender();
        }
    }

    /**
     * Rebuilds main's content from the root's children. Unlike the root childrenSet reset, it
     * keeps both row maps, so createAndRenderFullRow can reuse existing row objects; the old
     * blocks are dropped without cleanUp.
     */
    public void reRenderRows() {
        if (getMain() != null) {
            if (rowBlocks != null) {
                rowBlocks.clear();
            }
            IHTMLJsBuilder builder = new HTMLBuilder();
            builder.appendElementStart("div", null, null, null);

            renderRows(builder, model.getRootNode().getChildren());

            builder.appendElementEnd("div");

            getMain().setInnerHTML(builder.toString());
        }
    }

    private void renderProgress(IHTMLJsBuilder builder) {
        if (displayProgress) {
            PageProgressLoader.render(builder);
        }
    }

    public void updateContextMenu() {
        if (headersRow != null) {
            headersRow.updateContextMenu();
        }
    }

    /**
     * Replaces main's content with the loader, or with nothing when progress display is off. The
     * row maps and blocks are left as they are.
     */
    public void startProgress() {
        if (getMain() != null) {
            IHTMLJsBuilder builder = new HTMLBuilder();

            renderProgress(builder);
            getMain().setInnerHTML(builder.toString());
        }
    }

    public void stopProgress() {
        getMain().setInnerHTML("");
    }

    /**
     * One iterator is created lazily and returned on every call; it forwards to the selection
     * methods.
     */
    public ITableIterator getTableIterator() {
        if (tableIterator == null) {
            tableIterator = new ITableIterator() {

                public void selectNext() {
                    JSTreeTable.this.selectNextNode();
                }

                public void selectPrevious() {
                    JSTreeTable.this.selectPreviousNode();
                }
            };
        }

        return tableIterator;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        TableElement container = getContainer();
        if (container != null) {
            JSUtil.showTable(container, visible);
        }
    }

    public void setDisplayHeader(boolean displayHeader) {
        this.displayHeader = displayHeader;
    }

    public void setDisableColumnContextMenu(boolean disableColumnContextMenu) {
        this.disableColumnContextMenu = disableColumnContextMenu;
    }

    /**
     * Gives the measured width once rendered, and the configured width before that.
     */
    public int getWidth() {
        if (getContainer() != null) {
            return container.getOffsetWidth();
        } else {
            return width;
        }
    }

    public void showConfigurationManager() {
        if (headersRow != null) {
            headersRow.showConfigurationManager();
        }
    }

    public JTreeModel<T> getModel() {
        return model;
    }

    public void setColumnsTooltips(Map columnTooltips) {
        this.columnTooltips = columnTooltips;
    }

    public String getColumnTooltip(String key) {
        if (columnTooltips == null) {
            return null;
        }
        return (String) columnTooltips.get(key);
    }

    public boolean scrollToFirstSelectedNode() {
        return scrollToFirstSelectedNode2(model.getSelectedNodes(), true);
    }

    private void scrollToNode(JTreeModelNode<T> node) {
        Element jdom = getRowElement(node);
        if (jdom != null) {
            JSUtil.scrollIntoView(getMain(), jdom);
        }
    }

    /**
     * Marks every selected node that has a full row, but scrolls only when exactly one node is
     * selected. If that node has no element yet, its block's rows are rendered and the search runs
     * once more, with firstCall false so it cannot repeat. Returns true only when it scrolled.
     */
    private boolean scrollToFirstSelectedNode2(Set<JTreeModelNode<T>> nodes, boolean firstCall) {
        if (nodes.size() > 0) {
            for (JTreeModelNode<T> node : nodes) {
                JSTreeTableRow<T> row = fullRenderedRows.get(node);
                if (row != null) {
                    row.nodeSelectedChanged(true);
                }
            }

            if (nodes.size() == 1) {
                JTreeModelNode<T> node = nodes.iterator().next();
                Element jdom = getRowElement(node);

                if (jdom != null) {
                    JSUtil.scrollIntoView(getMain(), jdom);
                    return true;
                } else if (firstCall) {
                    for (JSTreeTableRowBlock<T> treeBlock : rowBlocks) {
                        if (treeBlock.isAssociatedNode(node)) {
                            treeBlock.renderRowsIfNotAllready();
                            scrollToFirstSelectedNode2(nodes, false);
                            break;
                        }
                    }
                }
            }
        }
        return false;
    }

    /**
     * Prefers the full row's element and falls back to the placeholder element found by id.
     */
    private Element getRowElement(JTreeModelNode<T> node) {
        JSTreeTableRow<T> treeTableRow = fullRenderedRows.get(node);
        Element jdom = null;

        if (treeTableRow != null) {
            jdom = treeTableRow.getJDOM();
        }

        if (jdom == null) {
            String id = emptyRenderedRowIds.get(node);
            if (id != null) {
                jdom = Document.get().getElementById(id);
            }
        }
        return jdom;
    }

    /**
     * Up and down arrows (key codes 38 and 40) move the selection in every mode. Left and right
     * (37 and 39) collapse or expand the selected node only in tree mode. Each handled key stops
     * propagation.
     */
    protected void handleKeyboardShortcut(Event event) {
        if (event.getKeyCode() == 38) {
            JSUtil.stopEventPropagation(event);
            selectPreviousNode();
        } else if (event.getKeyCode() == 40) {
            JSUtil.stopEventPropagation(event);
            selectNextNode();
        }

        if (isTreeMode()) {
            if (event.getKeyCode() == 37) {
                collapseNode();
                JSUtil.stopEventPropagation(event);
            } else if (event.getKeyCode() == 39) {
                expandNode();
                JSUtil.stopEventPropagation(event);
            }
        }
    }

    @SuppressWarnings("PMD.ForLoopCanBeForeach")
    private void cleanRowBlocks() {
        for (JSTreeTableRowBlock<T> jsTreeTableRowBlock : rowBlocks) {
            jsTreeTableRowBlock.cleanUp();
        }
        rowBlocks.clear();
    }

    /**
     * Forgets all row references and blocks before the base class detaches the widget.
     */
    @Override
    public void unregistered() {
        this.emptyRenderedRowIds.clear();
        this.fullRenderedRows.clear();
        cleanRowBlocks();
        super.unregistered();
    }

    protected boolean hasTableConfigurationManager() {
        return false;
    }

    protected boolean hasWrapText() {
        return false;
    }

    protected boolean hasSavedConfigurations() {
        return false;
    }

    /**
     * Toggles the stored wrap setting, rebuilds the rows so they use it, then scrolls back to the
     * selected node.
     */
    public void switchWrapPresentation() {
        Object wrapStyle = UICustomizationManager.getData("com.cydevia.tracker.tableSettings.wrapStyle");

        if (wrapStyle != null) {
            UICustomizationManager.clearValue("com.cydevia.tracker.tableSettings.wrapStyle");
        } else {
            UICustomizationManager.setData("com.cydevia.tracker.tableSettings.wrapStyle", "wrap");
        }

        reRenderRows();
        scrollToFirstSelectedNode();
    }

    public boolean hasWrapStyle() {
        // True only when the subclass supports wrapping and the wrap setting is stored.
        if (hasWrapText() && UICustomizationManager.getData("com.cydevia.tracker.tableSettings.wrapStyle") != null) {
            return true;
        }

        return false;
    }

    public void setQueryTable(JSUIOQueryTable<T> queryTable) {
        this.queryTable = queryTable;
    }

    public JSUIOQueryTable<T> getQueryTable() {
        return queryTable;
    }

    /**
     * Refuses a second drag while one is active, and first finishes any drag whose stop handler is
     * still pending. The grabbed row's node comes first, followed by the other selected nodes when
     * it is itself selected. When reordering, the list is re-sorted into root order, which drops
     * nodes that are not direct root children.
     */
    public boolean startDrag(JSTreeTableRow<T> row, final boolean withoutChangingTableOrder) {
        if (dragModeEnabled) {
            return false;
        }

        if (stopHandler != null) {
            stopHandler.handleEvent(null, null);
        }

        final List<JTreeModelNode<T>> nodesToMovePreparation = new ArrayList<JTreeModelNode<T>>();

        dragModeEnabled = true;
        dragModeWithoutChangingTableOrder = withoutChangingTableOrder;

        nodesToMovePreparation.add(row.getModelNode());

        if (row.getModelNode().isSelected()) {
            Set<JTreeModelNode<T>> selectedNodes = model.getSelectedNodes();

            for (JTreeModelNode<T> node : selectedNodes) {
                if (node != row.getModelNode()) {
                    nodesToMovePreparation.add(node);
                }
            }
        }

        final List<JTreeModelNode<T>> nodesToMove =
                withoutChangingTableOrder ? nodesToMovePreparation : sortNodesByTableOrder(nodesToMovePreparation);

        createDragClone(nodesToMove);

        if (!withoutChangingTableOrder) {
            initiateScrollChecker();
        }

        // The move handler is registered before the stop handler because the stop handler removes
        // it.
        registerMoveHandler(nodesToMove);

        registerStopHandler(nodesToMove);

        registerEscapeHandler();
        return true;
    }

    /**
     * Up to 10 rows are deep-cloned into the floating element; more than that shows a localized
     * message with the count.
     */
    private void createDragClone(final List<JTreeModelNode<T>> nodesToMove) {
        cloneDragElement = Document.get().createDivElement();
        cloneDragElement.setClassName("JSTreeTableCloneDragRow");

        if (nodesToMove.size() <= 10) {
            for (JTreeModelNode<T> node : nodesToMove) {
                JSTreeTableRow<T> rowToMove = getFullRenderedOrEmptyRow(node);
                cloneDragElement.appendChild(rowToMove.getJDOM().cloneNode(true));
            }
        } else {
            cloneDragElement.setInnerHTML(Localization.getString("prioritization.table.movingItems", nodesToMove.size() + ""));
        }

        Document.get().getBody().appendChild(cloneDragElement);
    }

    /**
     * Escape on key-up ends the drag through stopHandler with a null target, so nodes are moved
     * only when a mouse-up lands inside the table.
     */
    private void registerEscapeHandler() {
        escapeHandler = new IJSEventHandler() {

            public void handleEvent(Event event, Node target) {
                if (KeyCodes.KEY_ESCAPE == event.getKeyCode() && stopHandler != null) {
                    stopHandler.handleEvent(event, null);
                }

            }
        };

        JWindow.getTopLevelWindow().addKeyUpListener(escapeHandler);
    }

    /**
     * The clone follows the pointer with a 5 px offset. When reordering over a top-level row, the
     * upper half of the row marks the previous visible sibling, or the row itself with the up flag
     * when it is first, and the lower half marks the row. Example: a row at y=200 with height 20
     * has its midpoint at 210, so y=205 is the upper half.
     */
    private IJSEventHandler registerMoveHandler(final List<JTreeModelNode<T>> nodesToMove) {
        moveHandler = new IJSEventHandler() {

            public void handleEvent(Event event, Node target) {
                if (CydeviaGWTUtil.isIE8()) {
                    emptySelection(Document.get());
                }

                lastMousePosition = new Point(event.getClientX(), event.getClientY());

                cloneDragElement.getStyle().setTop(lastMousePosition.getY() + 5, Style.Unit.PX);
                cloneDragElement.getStyle().setLeft(lastMousePosition.getX() + 5, Style.Unit.PX);

                if (!dragModeWithoutChangingTableOrder && isTopLevelRowOver()) {
                    if (dragDropTarget != null) {
                        dragDropTarget.removeMarkForDrop();
                    }
                    dragModeEnabled = true;

                    dragDropTarget = rowOver;

                    int rowHeight = rowOver.getJDOM().getOffsetHeight();

                    boolean isUp = lastMousePosition.getY() < (rowOverPosition.y + rowHeight / 2);
                    if (isUp) {
                        JTreeModelNode<T> previousSibbling = rowOver.getModelNode().getPreviousVisibleAndNotFilteredOutSibbling();
                        if (previousSibbling != null) {
                            final JSTreeTableRow<T> previousRow = getFullRenderedOrEmptyRow(previousSibbling);

                            dragDropTarget = previousRow;
                            dragDropTarget.markForDrop(true, false);
                        } else {
                            dragDropTarget.markForDrop(true, true);
                        }
                    } else {
                        dragDropTarget.markForDrop(true, false);
                    }
                }
            }

        };

        JWindow.getTopLevelWindow().addMouseMoveListener(moveHandler);
        return moveHandler;
    }

    /**
     * On mouse-up it removes the move listener and the clone, and reports a sidebar drag-out. When
     * a row is marked and the release is inside the table, the nodes are moved after the marked
     * node, or to the front when it is marked up.
     */
    private void registerStopHandler(final List<JTreeModelNode<T>> nodesToMove) {
        if (stopHandler != null) {
            return;
        }

        stopHandler = new IJSEventHandler() {

            public void handleEvent(Event event, Node target) {
                if (CydeviaGWTUtil.isIE8()) {
                    emptySelection(Document.get());
                }

                JWindow.getTopLevelWindow().removeMouseMoveListener(moveHandler);
                moveHandler = null;

                if (cloneDragElement != null) {
                    cloneDragElement.removeFromParent();
                }
                cloneDragElement = null;

                if (dragModeWithoutChangingTableOrder && sidebarPanel != null) {
                    model.fireNodesDragedOut(new HashSet<JTreeModelNode<T>>(nodesToMove), target);
                }

                if (dragDropTarget != null) {
                    dragDropTarget.removeMarkForDrop();
                }

                if (dragDropTarget != null && isNodePartOfTable(target)) {
                    moveNodes(nodesToMove, dragDropTarget.isMarkedForDropUp() ? null : dragDropTarget.getModelNode());
                }

                // Listener removal and state reset are deferred by 1 ms. Until then
                // dragModeEnabled stays true, so startDrag refuses to start a new drag in the same
                // event.
                JSContext.setJSTimeout(new IJSCallback() {
                    public void callBack() {
                        JWindow.getTopLevelWindow().removeMouseUpListener(stopHandler);
                        stopHandler = null;

                        JWindow.getTopLevelWindow().removeKeyUpListener(escapeHandler);
                        escapeHandler = null;

                        dragDropTarget = null;
                        dragModeEnabled = false;
                    }
                }, 1);
            }

        };

        JWindow.getTopLevelWindow().addMouseUpListener(stopHandler);
    }

    /**
     * Clears the document.selection text selection; it is called only when CydeviaGWTUtil.isIE8 is
     * true.
     */
    private static native void emptySelection(Document document) /*-{
        document.selection.empty();
    }-*/;

    protected boolean isNodePartOfTable(final Node target) {
        return JSUtil.isSomeParentThisNode(getJDOM(), target);
    }

    /**
     * True when the hovered row's node has a parent that itself has no parent, which holds for
     * direct children of a parentless root.
     */
    protected boolean isTopLevelRowOver() {
        if (rowOver == null) {
            return false;
        }

        if (rowOver.getModelNode().getParent().getParent() == null) {
            return true;
        }

        return false;
    }

    /**
     * Every 50 ms during a drag, a pointer above main scrolls up, clamped at 0, and a pointer
     * below it scrolls down. The command reschedules itself only while dragModeEnabled is true.
     * main's position is read when the command is first created.
     */
    private void initiateScrollChecker() {
        final JSUtil.Point tableContainerPosition = JSUtil.getElementPosition(getMain(), false);

        if (scrollCommand == null) {
            scrollCommand = new Scheduler.RepeatingCommand() {

                public boolean execute() {
                    int yPosition = tableContainerPosition.y;
                    if (dragModeEnabled && lastMousePosition != null) {
                        int tableContainerHeight = getMain().getOffsetHeight();

                        if (lastMousePosition.getY() < yPosition) {

                            double difference = yPosition - lastMousePosition.getY();
                            int scrollTop = getMain().getScrollTop() - getScrollIncrement(difference);

                            getMain().setScrollTop(scrollTop < 0 ? 0 : scrollTop);
                        } else if (lastMousePosition.getY() > yPosition + tableContainerHeight) {
                            double difference = lastMousePosition.getY() - yPosition - tableContainerHeight;

                            getMain().setScrollTop(getMain().getScrollTop() + getScrollIncrement(difference));
                        }
                    }
                    return dragModeEnabled;
                }

            };
        }

        Scheduler.get().scheduleFixedPeriod(scrollCommand, 50);
    }

    /**
     * Faster scrolling the farther the pointer is outside main: below 30 px it is 5, below 60 px
     * it is 10, otherwise 15. Example: 45 px gives 10.
     */
    private int getScrollIncrement(double difference) {
        if (difference < 30) {
            return 5;
        } else if (difference < 60) {
            return 10;
        } else {
            return 15;
        }
    }

    @SuppressWarnings("PMD.ForLoopCanBeForeach")
    public List<JTreeModelNode<T>> sortNodesByTableOrder(final List<JTreeModelNode<T>> nodesToSort) {
        final List<JTreeModelNode<T>> result = new ArrayList<JTreeModelNode<T>>();
        List<JTreeModelNode<T>> children = model.getRootNode().getChildren();

        for (JTreeModelNode<T> child : children) {
            if (nodesToSort.contains(child)) {
                result.add(child);
            }
        }
        return result;
    }

    public void moveNodes(List<JTreeModelNode<T>> nodesToMove, JTreeModelNode<T> referenceNode) {
        moveNodes(nodesToMove, referenceNode, true);
    }

    @SuppressWarnings("PMD.ForLoopCanBeForeach")
    public void moveNodes(List<JTreeModelNode<T>> nodesToMove, JTreeModelNode<T> referenceNode, boolean withModelChange) {
        List<JTreeModelNode<T>> allChildren = model.getRootNode().getChildren();
        if (allChildren.size() == nodesToMove.size()) {
            return;
        }

        Collections.reverse(nodesToMove);

        if (checkReferenceNodeInMovedNodes(nodesToMove, referenceNode)) {
            referenceNode = setupReferenceNode(nodesToMove, referenceNode, allChildren);
        }

        for (JTreeModelNode<T> node : nodesToMove) {
            boolean wasSelected = model.getSelectedNodes().remove(node);
            model.getRootNode().removeChild(node);
            if (wasSelected) {
                model.getSelectedNodes().add(node);
            }
            model.getRootNode().addChild(node, referenceNode == null ? 0 : model.getRootNode().getChildren().indexOf(referenceNode) + 1);
        }

        if (withModelChange) {
            model.fireNodesMoved(new HashSet<JTreeModelNode<T>>(nodesToMove), referenceNode);
        }

        // After the reversal, the last element is the first node of the caller's order.
        scrollToNode(nodesToMove.get(nodesToMove.size() - 1));
    }

    private boolean checkReferenceNodeInMovedNodes(List<JTreeModelNode<T>> nodesToMove, JTreeModelNode<T> referenceNode) {
        return nodesToMove.contains(referenceNode);
    }

    /**
     * Replaces a reference node that is itself being moved with the nearest earlier root child
     * that is not moved, or null when there is none. Example: children [X,A,B,C] moving A and B
     * with reference B yields X.
     */
    private JTreeModelNode<T> setupReferenceNode(List<JTreeModelNode<T>> nodesToMove, JTreeModelNode<T> referenceNode,
            List<JTreeModelNode<T>> childrenToModify) {
        JTreeModelNode<T> newReferenceNode;
        int referenceNodeIndex = childrenToModify.indexOf(referenceNode) - 1;

        referenceNode = null;
        while (referenceNodeIndex >= 0) {
            newReferenceNode = childrenToModify.get(referenceNodeIndex);
            if (!nodesToMove.contains(newReferenceNode)) {
                referenceNode = newReferenceNode;
                break;
            }
            referenceNodeIndex--;
        }
        return referenceNode;
    }

    public SidebarPanelBridge getDecorator() {
        return sidebarPanel;
    }

}
