/*
 * Renders and maintains the header row of a tree table widget. It emits HTML for a decoration
 * cell, an optional select-all checkbox and one header per visible column, then keeps the DOM in
 * step with column-model, sorting and tree-model events by inserting, removing or re-rendering
 * headers. Click and mousedown events on the row are sent to the header that contains the target
 * element. A right-click builds a context menu of column toggles and table-configuration entries,
 * which open dialogs or send an RPC request that loads a saved column configuration. DOM elements
 * are looked up lazily by id, and those lookups succeed only after render has run.
 */
package com.cydevia.reina.web.js.widgets.treetable;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.Style;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.config.internal.ContextConfigurationEntry;
import com.cydevia.alm.shared.api.config.internal.VisibleColumn;
import com.cydevia.alm.shared.api.config.internal.VisibleSortedColumn;
import com.cydevia.alm.shared.api.impl.ScopeImpl;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.columns.CustomizeColumnsDialog;
import com.cydevia.alm.shared.tracker.columns.ManageVisibleColumnsConfigurationsDialog;
import com.cydevia.alm.shared.tracker.columns.VisibleColumnItem;
import com.cydevia.alm.shared.tracker.columns.VisibleColumnItemConverter;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.portal.js.UICustomizationManager;
import com.cydevia.portal.js.navigation.NavigationControler;
import com.cydevia.portal.js.viewers.treetable.JSUIOQueryTable;
import com.cydevia.portal.shared.navigation.ExtParameterSorting;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSCallback;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.HTMLRPCAwareContainer;
import com.cydevia.reina.web.js.widgets.JSCheckBox;
import com.cydevia.reina.web.js.widgets.menu.ContextMenu;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuItem;
import com.cydevia.reina.web.js.widgets.menu.ContextMenuSplitter;
import com.cydevia.reina.web.js.widgets.menu.ContextSubMenu;
import com.cydevia.reina.web.js.widgets.menu.IContextMenuItem;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableColumn;
import com.cydevia.reina.web.shared.widgetsdata.treetable.JSTableSortColumn;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class JSTreeTableHeaderRow extends HTMLJsContainerWidget {
    private JSTreeTable table;

    /**
     * Set at the end of render; getHeaders and getHeadersRow do not look up any element by id
     * until this is true.
     */
    private boolean rendered;
    /**
     * Cached container element, resolved lazily from headersId; render clears it so an element
     * from an earlier render is not reused.
     */
    private DivElement headers;
    private String headersId;
    /**
     * Id of the inner row div; renderHeaders assigns a fresh one on every call and clears
     * headersRow so that the next lookup uses the new id.
     */
    private String headersRowId;
    private DivElement headersRow;
    private JSCheckBox multiSelectionCheckbox;
    /**
     * Holds one header object for each visible column that has been rendered or inserted; every
     * path that drops an entry here also unregisters the header.
     */
    private Map<JSTableColumnModel, JSTreeTableHeader> headersMap = new HashMap<JSTableColumnModel, JSTreeTableHeader>();
    private ContextMenu contextMenu;
    private HandlerReference clickReference;
    private HandlerReference mouseDownReference;
    private HandlerReference menuHandler;
    /**
     * When set, render uses this value as the container id instead of a generated one.
     */
    private String staticId;
    private UiContext context = ClientUiContext.getInstance();
    /**
     * Passed to the RPC callback in loadConfigurationHandler.
     */
    HTMLRPCAwareContainer container = new HTMLRPCAwareContainer();
    
    /**
     * Configurations reported by a dialog callback, held until the next saved-configurations
     * submenu consumes them, but only if tableScope matches the current scope.
     */
    private List<ContextConfigurationEntry> configurationsChangeCallbackNames;
    /**
     * Scope captured together with configurationsChangeCallbackNames, taken from the dialog's
     * scope object when its callback runs.
     */
    private IScope tableScope;

    /**
     * Compact UI gives 25; otherwise a table adjusted for vertical layout gives 46 and any other
     * table gives 28.
     */
    int getHeaderHeight() {
        boolean compactMode = "yes".equals(UICustomizationManager.getData("compact_ui")); //$NON-NLS-1$
        if (compactMode) {
            return 25;
        }
        else {
            return table.shouldAdjustForVerticalLayout ? 46 : 28;
        }
    }


    /**
     * The click and mousedown handler references are created here because renderHeaders attaches
     * them to every row div it emits, so they must exist before the first render.
     */
    public JSTreeTableHeaderRow(JSTreeTable table) {
        this.table = table;
        this.clickReference = registerEventHandler("click", new IJSEventHandler() { //$NON-NLS-1$
            public void handleEvent(Event event, Node target) {
                handleEvent2(event, target, true);
            }
        }, false);

        this.mouseDownReference = registerEventHandler("mousedown", new IJSEventHandler() { //$NON-NLS-1$
            public void handleEvent(Event event, Node target) {
                handleEvent2(event, target, false);
            }
        }, false);

        addModelListener();
        addSortingListener();
    }

    public void setStaticId(String staticId) {
        this.staticId = staticId;
    }

    /**
     * Keeps the sorting icons of rendered headers in step with changes to the column model's
     * sorting list.
     */
    private void addSortingListener() {
        table.getColumnsModel().addModelSortingListener(new JSTableColumnsModel.DefaultTableColumnSortingListener() {
            private void updateSortingIcon(JSTableColumnModel column) {
                // Columns without a rendered header have no entry, so the icon update is skipped
                // for them.
                JSTreeTableHeader header = headersMap.get(column);
                if (header != null) {
                    header.updateSortingIcon();
                }
            }

            @Override
            public void columnAdded(JSTableColumnModel column) {
                // Besides the added column, the column that is now second in the sorting list is
                // refreshed too; with a single sorting column only the added one is refreshed.
                updateSortingIcon(column);
                List<JSTableColumnModel> sortingColumns = table.getColumnsModel().sortingColumns();
                if (sortingColumns.size() > 1) {
                    updateSortingIcon(sortingColumns.get(1));
                }
            }

            @Override
            public void columnRemoved(JSTableColumnModel column) {
                // Besides the removed column, whichever column is now first in the sorting list is
                // refreshed as well, if any remain.
                updateSortingIcon(column);
                List<JSTableColumnModel> sortingColumns = table.getColumnsModel().sortingColumns();
                if (sortingColumns.size() > 0) {
                    updateSortingIcon(sortingColumns.get(0));
                }
            }

            @Override
            public void columnSortingDirectionChanged(JSTableColumnModel column) {
                updateSortingIcon(column);
            }
        });
    }

    private void addModelListener() {
        // Turns column-model events into incremental DOM changes: add or remove a single header,
        // resize it, refresh its label, or rebuild the whole row.
        table.getColumnsModel().addModelListener(new JSTableColumnsModel.ITableColumnModelListener() {
            @Override
            public void columnAdded(JSTableColumnModel column) {
                // Hidden columns get no header when added; one is created later if their
                // visibility changes.
                if (column.visible) {
                    JSTreeTableHeaderRow.this.addHeader(column);
                }
            }

            @Override
            public void columnRemoved(JSTableColumnModel column) {
                JSTreeTableHeaderRow.this.removeHeader(column);
            }

            @Override
            public void columnVisibilityChanged(JSTableColumnModel column) {
                if (column.visible) {
                    JSTreeTableHeaderRow.this.addHeader(column);
                }
                else {
                    JSTreeTableHeaderRow.this.removeHeader(column);
                }
            }

            @Override
            public void columnWidthChanged(JSTableColumnModel column) {
                JSTreeTableHeader treeTableHeader = headersMap.get(column);
                if (treeTableHeader != null) {
                    // TODO possible better to set also table, treerow width in one step
                    //paddings between cells
                    treeTableHeader.setWidth(column.getWidth() + 1);
                }
            }

            @Override
            public void allColumnsRemoved() {
                removeAllHeaders();
            }

            @Override
            public void columnHeaderChanged(JSTableColumnModel column) {
                JSTreeTableHeader header = headersMap.get(column);
                if (header != null) {
                    header.columnHeaderChanged();
                }

            }

            @Override
            public void columnsSet() {
                JSTreeTableHeaderRow.this.handleColumnsSet();
            }
        });

        // Header tooltips are recomputed every time the children of a node in the tree model are
        // replaced.
        table.getModel().addModelListener(new JTreeModel.DefaultTreeModelListener() {

            @Override
            public void childrenSet(JTreeModelNode node, List oldChildren) {
                updateHeadersTooltips();
            }

        });
    }

    /**
     * Walks the columns in model order; a null tooltip leaves the header's existing tooltip
     * unchanged.
     */
    protected void updateHeadersTooltips() {
        Iterator<JSTableColumnModel> iter = table.getColumnsModel().columns().iterator();
        while (iter.hasNext()) {
            JSTableColumnModel column = iter.next();
            JSTreeTableHeader header = headersMap.get(column);
            if (header != null) {
                String columnTooltip = table.getColumnTooltip(column.getId());
                if (columnTooltip != null) {
                    header.setTooltip(columnTooltip);
                }
            }
        }
    }

    protected void handleColumnsSet() {
        updateHeaders();
    }

    /**
     * After unregistering every header, the row is rebuilt from the current column model when the
     * container exists, so new header objects are made for any visible columns the model still
     * holds.
     */
    protected void removeAllHeaders() {
        cleanHeaders();
        if (getHeaders() != null) {
            updateHeaders();
        }
        else {
            // in some cases removeAllHeaders() is called before table rendering - don't know why
        }
    }

    /**
     * Each header is unregistered before the map is cleared, so no header object outlives its
     * entry.
     */
    private void cleanHeaders() {
        for (JSTreeTableHeader header : headersMap.values()) {
            header.unregistered();
        }
        headersMap.clear();
    }

    /**
     * renderHeaders runs even when the container is absent, so header objects may be created for
     * visible columns without the HTML being placed anywhere.
     */
    private void updateHeaders() {

        IHTMLJsBuilder builder = new HTMLBuilder();
        renderHeaders(builder);
        if (getHeaders() != null) {
            headers.setInnerHTML(builder.toString());
        }
    }

    /**
     * Emits a table row whose cell holds the container div, with the header row div nested inside
     * it.
     */
    @Override
    public void render(IHTMLJsBuilder builder) {
        builder.appendHTML("<tr>"); //$NON-NLS-1$
        builder.appendElementStart("td", table.isLiteMode ? "headersCellLite" : "headersCell", null, null); //$NON-NLS-1$ //$NON-NLS-2$

        // The context-menu handler is registered only once, on the first render while the menu is
        // enabled, and is reused by later renders.
        if (!table.disableColumnContextMenu && menuHandler == null) {
            menuHandler = registerEventHandler("contextmenu", new IJSEventHandler() { //$NON-NLS-1$
                public void handleEvent(Event event, Node target) {
                    // The flag is checked again at event time because it may change after the
                    // handler was registered.
                    if (table.disableColumnContextMenu) {
                        return;
                    }
                    displayContextMenu(event, target);
                }
            }, false);
        }

        // Cleared so that getHeaders looks the container up by the id assigned below.
        this.headers = null;

        // A negative table width gives no width style; otherwise the container is one pixel
        // narrower, so a width of 500 gives "width:499px;".
        String widthProperty = table.width < 0 ? null : "width:" + (table.width - 1) + "px;"; //$NON-NLS-1$ //$NON-NLS-2$
        if (staticId == null) {
            headersId = builder.appendElementStart("div", "headerContainer", widthProperty, null, true, menuHandler, null, null); //$NON-NLS-1$ //$NON-NLS-2$
        }
        else {
            headersId = staticId;
            builder.appendElementStart("div", "headerContainer", widthProperty, "id=\"" + headersId + "\"", false, menuHandler, null, null); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        renderHeaders(builder);
        builder.appendHTML("</div>"); //$NON-NLS-1$
        builder.appendHTML("</td></tr>"); //$NON-NLS-1$
        this.rendered = true;
    }

    /**
     * Emits the row div with the decoration cell first, then the checkbox cell when multiselection
     * is on, then the visible columns in model order; addHeader relies on this order to compute
     * insertion positions.
     */
    private void renderHeaders(IHTMLJsBuilder builder) {
        this.headersRow = null;
        this.headersRowId = builder.appendElementStart("div", "JSTreeTableHeaderRow", null, null, true, this.clickReference, mouseDownReference, null); //$NON-NLS-1$ //$NON-NLS-2$

        renderDecoration(builder);

        if (table.getModel().isMultiselectable()) {
            renderMultiSelection(builder);
        }

        Iterator<JSTableColumnModel> iter = table.getColumnsModel().columns().iterator();
        while (iter.hasNext()) {
            JSTableColumnModel column = iter.next();
            // Existing header objects are reused across renders; only columns without one get a
            // new header.
            JSTreeTableHeader header = headersMap.get(column);
            if (column.isVisible()) {
                if (header == null) {
                    header = new JSTreeTableHeader(this, column);
                    headersMap.put(column, header);
                }
                header.render(builder);
            }
            else if (header != null) {
                header = headersMap.remove(column);
                if (header != null) {
                    header.unregistered();
                }
            }
        }

        builder.appendHTML("</div>"); //$NON-NLS-1$
    }

    /**
     * Walks up from the target to the row div and records each element passed, so the last
     * recorded element is the direct child of the row. For a click on text inside a header, that
     * child is the header's own div, whose id is matched against each header's id. A target
     * outside the row ends the walk at null, and a target that is the row itself leaves the list
     * empty, so neither case is dispatched.
     */
    protected void handleEvent2(Event event, Node target, boolean click) {
        List<Element> nodes = new ArrayList<Element>();
        Element node = (Element) target;
        while (node != null && !this.headersRowId.equals(node.getId())) {
            nodes.add(node);
            node = (Element) node.getParentNode();
        }
        if (node != null && this.headersRowId.equals(node.getId()) && nodes.size() > 0) {
            String id = nodes.get(nodes.size() - 1).getId();
            if (id == null || id.length() == 0) {
                // only table header actions are supported for now - return 
                return;
            }
            for (JSTreeTableHeader header : headersMap.values()) {
                if (id.equals(header.getId())) {
                    header.handleEvent(event, nodes, click);
                }
            }
        }
    }

    /**
     * The checkbox is created and registered as a child only once, then re-rendered on each call.
     */
    private void renderMultiSelection(IHTMLJsBuilder builder) {
        builder.appendElementStart("div", "JSTreeTableHeader", "vertical-align:middle;width:20px;", null); //$NON-NLS-1$ //$NON-NLS-2$
        builder.appendTable("0", "0", "contentTable", null); //$NON-NLS-1$ //$NON-NLS-2$
        builder.appendHTML("<tr>"); //$NON-NLS-1$
        builder.appendCellStart(null, null, null, null, null, null);

        builder.appendElementStart("div", "headerContent", null, "unSelectable='on'", true, null); //$NON-NLS-1$ //$NON-NLS-2$
        if (multiSelectionCheckbox == null) {
            multiSelectionCheckbox = new JSCheckBox("", false, false); //$NON-NLS-1$
            registerChild(multiSelectionCheckbox);

            multiSelectionCheckbox.setCancelBubble(true);
            multiSelectionCheckbox.setValueChangedCallback(new IJSCallback() {
                public void callBack() {
                    // The callback gathers every node from the flattened tree under the root, in
                    // insertion order, and selects or deselects all of them together according to
                    // the checkbox's new state.
                    Set<JTreeModelNode> nodes = new LinkedHashSet<JTreeModelNode>();
                    nodes.addAll(table.flatenTreeNodes(table.getModel().getRootNode().getChildren()));

                    if (multiSelectionCheckbox.isChecked()) {
                        table.getModel().fireNodesSelected(nodes, false);
                    }
                    else {
                        table.getModel().fireNodesDeselected(nodes);
                    }
                }
            });
        }
        multiSelectionCheckbox.render(builder);

        builder.appendHTML("</div>"); //$NON-NLS-1$
        builder.appendHTML("</td></tr></table></div>"); //$NON-NLS-1$
    }

    /**
     * With decoration, the cell is 20 pixels per action with 6 pixels of left padding, so 3
     * actions give 60px; without decoration it is 0px wide with 3 pixels of padding. The same
     * width string is applied to the outer div, the table, the cell and the content div.
     */
    private void renderDecoration(IHTMLJsBuilder builder) {
        int actionsCount = table.getMaxDecorationActionsCount();
        int paddingPixels = 3;
        int widthPixels = 0;
        if (table.hasDecoration()) {
            widthPixels = (actionsCount > 0) ? 20 * actionsCount : 0;
            paddingPixels = 6;
        }
        String width = "width: " + widthPixels + "px;"; //$NON-NLS-1$ //$NON-NLS-2$
        String padding = "padding-left: " + paddingPixels + "px;"; //$NON-NLS-1$ //$NON-NLS-2$

        builder.appendElementStart("div", "JSTreeTableHeader", padding + "vertical-align:middle;" + width, null); //$NON-NLS-1$ //$NON-NLS-2$
        builder.appendTable("0", "0", "contentTable", width); //$NON-NLS-1$ //$NON-NLS-2$
        builder.appendHTML("<tr>"); //$NON-NLS-1$
        builder.appendCellStart(null, null, null, null, null, width);

        builder.appendElementStart("div", "headerContent", width, "unSelectable='on'", true, null); //$NON-NLS-1$ //$NON-NLS-2$

        builder.appendHTML("&nbsp;"); //$NON-NLS-1$

        builder.appendHTML("</div>"); //$NON-NLS-1$
        builder.appendHTML("</td></tr></table></div>"); //$NON-NLS-1$
    }

    /**
     * Returns null before the first render, or when no element with that id is in the document; a
     * found element is cached until the next render or unregister.
     */
    private DivElement getHeaders() {
        if (rendered && headers == null && headersId != null) {
            this.headers = (DivElement) Document.get().getElementById(headersId);
        }
        return this.headers;
    }

    /**
     * Unlike updateHeaders, wraps the row in an extra div before replacing the container's
     * content; nothing happens when the container is not found.
     */
    public void reRender() {
        DivElement element = getHeaders();
        if (element != null) {
            IHTMLJsBuilder builder = new HTMLBuilder();
            builder.appendElementStart("div", null, null, null); //$NON-NLS-1$
            renderHeaders(builder);
            builder.appendElementEnd("div"); //$NON-NLS-1$
            element.setInnerHTML(builder.toString());
        }
    }

    /**
     * Resolved lazily like getHeaders, using the row id from the most recent renderHeaders call.
     */
    private DivElement getHeadersRow() {
        if (rendered && headersRow == null && headersRowId != null) {
            this.headersRow = (DivElement) Document.get().getElementById(headersRowId);
        }
        return this.headersRow;
    }

    protected JSTreeTable getTable() {
        return this.table;
    }

    /**
     * Inserts one header's DOM into the row without re-rendering the whole row; before the row
     * exists this returns early, and the next full render creates the header instead.
     */
    private void addHeader(JSTableColumnModel column) {
        if (getHeadersRow() == null) {
            return;
        }

        JSTreeTableHeader header = new JSTreeTableHeader(this, column);
        DivElement h = header.createAndRender();
        if (getHeadersRow().getChildNodes().getLength() > 0) {
            // Child 0 is the decoration div, so inserting after child `index` puts the header
            // right after its left neighbour. With multiselection, a column at visible position 2
            // gives index 3; the children are decoration, checkbox, col0 and col1, so item 3 is
            // col1 and the new header lands after it.
            int index = table.getColumnsModel().getVisibleColumns().indexOf(column) + (table.getModel().isMultiselectable() ? 1 : 0);
            if (getHeadersRow().getChildNodes().getLength() > index && index >= 0) {
                getHeadersRow().insertAfter(h, getHeadersRow().getChildNodes().getItem(index));
            }
            else {
                // An index beyond the children, or -1 when the column is missing from the visible
                // list, appends the header at the end.
                getHeadersRow().appendChild(h);
            }
        }
        else {
            getHeadersRow().appendChild(h);
        }
        headersMap.put(column, header);
    }

    /**
     * Detaches the header's element when it has one, ignores any exception thrown by that removal,
     * and always unregisters the header when it was in the map.
     */
    private void removeHeader(JSTableColumnModel column) {
        JSTreeTableHeader header = headersMap.remove(column);
        if (header != null) {
            if (header.getJDOM() != null) {
                try {
                    JSUtil.removeChild(header.getJDOM());
                } catch (Exception e) {
                }
            }
            header.unregistered();
        }
    }

    /**
     * Applies the given horizontal scroll offset to the container; nothing happens before the
     * container exists.
     */
    protected void setScrollLeft(int scroll) {
        if (getHeaders() != null) {
            getHeaders().setScrollLeft(scroll);
        }
    }

    /**
     * Sets the container to the full table width, whereas render writes one pixel less: a width of
     * 500 gives 500px here but 499px there.
     */
    protected void updateWidth() {
        if (getHeaders() != null) {
            getHeaders().getStyle().setWidth(table.width, Style.Unit.PX);
        }

    }

    /**
     * A new menu is built for every right-click; the previous one is unregistered first so that
     * only the current menu remains a child.
     */
    protected void displayContextMenu(Event event, Node target) {
        if (this.contextMenu != null) {
            this.unRegisterChild(this.contextMenu);
        }
        List menuItems = new ArrayList();
        // Column toggle items come first, built with the columns that the open prioritization
        // sidebar disables.
        JSTableColumnsConfig tableColumnsConfig = new JSTableColumnsConfig(this.table, getDisabledColumns());
        menuItems.addAll(tableColumnsConfig.getItems());
        addDefaultItems(menuItems);
        this.contextMenu = new ContextMenu(menuItems);
        this.registerChild(this.contextMenu);
        this.contextMenu.handleOnContextMenuEvent(event, target);
    }

    /**
     * Each block is added only when the table supports it; the saved-configurations submenu is not
     * appended but inserted at the top of the list.
     */
    private void addDefaultItems(List menuItems) {
        if (table.hasTableConfigurationManager()) {
            menuItems.add(new ContextMenuSplitter());
            menuItems.add(new ContextMenuItem(Localization.getString("dialog.tableConfiguration.more"), "", null, //$NON-NLS-1$ //$NON-NLS-2$
                          new IJSEventHandler() {
                              public void handleEvent(Event event, Node target) {
                                  createCustomizeColumnsDialog().show();
                              }
                          }));
        }
        if (table.hasWrapText()) {
            // The icon shows a check mark when wrap style is currently on and a blank image
            // otherwise.
            menuItems.add(new ContextMenuItem(Localization.getString("dialog.tableConfiguration.wrapText"), table.hasWrapStyle() ? "/cydevia/ria/images/columns_checked.gif" : "/cydevia/ria/images/blank.gif", //$NON-NLS-1$ //$NON-NLS-2$  //$NON-NLS-3$
                          Localization.getString("dialog.tableConfiguration.wrapTextTooltip"), new IJSEventHandler() { //$NON-NLS-1$
                              public void handleEvent(Event event, Node target) {
                                  table.switchWrapPresentation();
                              }
                          }));
        }
        if (table.hasSavedConfigurations()) {
            addSaveConfigurationSubMenu(menuItems);
        }
    }
    
    /**
     * Scopes count as equal when JSSharedUtil.areEqual says so, or else when both are non-null and
     * share the same non-null project id; two scopes that differ elsewhere but share a project id
     * return true.
     */
    private boolean areScopesEqual(IScope tableScope, IScope scope) {
        if (!JSSharedUtil.areEqual(tableScope, scope)) {
            if (tableScope == null || scope == null) {
                return false;
            } else if (tableScope.getProjectId() == null || !tableScope.getProjectId().equals(scope.getProjectId())) {
                return false;
            }
        }
        return true;
    }
    
    /**
     * Builds a submenu of the Default entry, the saved configurations and a Manage entry, then
     * places it at index 0 followed by a splitter, ahead of the column toggles.
     */
    private void addSaveConfigurationSubMenu(List menuItems) {
        ContextMenuItem menuItem = new ContextMenuItem(Localization.getString("dialog.tableConfiguration.savedConfigurations"), null, null, null); //$NON-NLS-1$
                
        List<IContextMenuItem> subMenuItems = new ArrayList<IContextMenuItem>();
        
        subMenuItems.add(new ContextMenuItem(Localization.getString("dialog.tableConfiguration.default"),  //$NON-NLS-1$
                         null, null,
                         new IJSEventHandler() {
                             public void handleEvent(Event event, Node target) {
                                 table.getQueryTable().updateTableDataToDefault();
                             }
                         }));

        JSUIOQueryTable queryTable = table.getQueryTable(); // if work with a prototype 
        if (queryTable != null) {
            
            List<ContextConfigurationEntry> savedConfigurationNames;
            
            // Configurations held from a dialog callback are used once when their scope matches
            // the current one: they are pushed into the query table and the held list is cleared.
            // Otherwise the query table's own list is used.
            if (configurationsChangeCallbackNames != null) {
                if (areScopesEqual(this.tableScope, NavigationControler.getInstance().getCurrentContext().getScope())) {
                    savedConfigurationNames = configurationsChangeCallbackNames;
                    queryTable.setSavedCofigurations(savedConfigurationNames);
                    configurationsChangeCallbackNames = null;
                }
                else {
                    savedConfigurationNames = queryTable.getSavedConfigurations();
                }
            } else {
                savedConfigurationNames = queryTable.getSavedConfigurations();
            }

            if (!savedConfigurationNames.isEmpty()) {
                subMenuItems.add(new ContextMenuSplitter());
            }

            // Entries with a location are labelled "name (location)" and counted. The first entry
            // without a location that follows at least one located entry gets a splitter before
            // it, so [A at L, B at L, C, D] shows A (L), B (L), a splitter, C and D. When the list
            // starts with unlocated entries, count is still 0 and no splitter is added.
            int count = 0;
            boolean isProjectConfig = false;
            for (final ContextConfigurationEntry configurationName : savedConfigurationNames) {
                String label = configurationName.getName();
                if (configurationName.getLocation() != null) {
                    label += " (" + configurationName.getLocation() + ")";
                    count ++;
                } else if (!isProjectConfig && count != 0) {
                    subMenuItems.add(new ContextMenuSplitter());
                    isProjectConfig = true;
                }

                ContextMenuItem item = new ContextMenuItem(label, null, null, new IJSEventHandler() {
                    public void handleEvent(Event event, Node target) {
                        loadConfigurationHandler(configurationName);
                    }
                });
                
                // While the variants sidebar is open, every saved-configuration entry is shown
                // disabled.
                if (isSidebarOpen("variants")) { //$NON-NLS-1$
                    item.setDisabled(true);
                }

                subMenuItems.add(item);
            }
        }
        
        subMenuItems.add(new ContextMenuSplitter());
        subMenuItems.add(new ContextMenuItem(Localization.getString("dialog.tableConfiguration.manage"),  //$NON-NLS-1$
                         null, null,
                         new IJSEventHandler() {
                             public void handleEvent(Event event, Node target) {
                                 createManageDialog();
                             }
                         }));

        menuItem.setSubMenu(new ContextSubMenu(subMenuItems));
        
        menuItems.add(0, menuItem);
        menuItems.add(1, new ContextMenuSplitter());
    }

    /**
     * True only when the table has a decorator whose sidebar id equals the given id.
     */
    public boolean isSidebarOpen(@NotNull String sidebarId) {
        if (table.getDecorator() == null) {
            return false;
        }
        if (sidebarId.equals(table.getDecorator().getSidebarId())) {
            return true;
        }
        return false;
    }

    /**
     * Sends the request to the universal service, where initialize fills in the columns for the
     * named configuration; the callback then applies and saves them through
     * updateAndSaveTableData.
     */
    private void loadConfigurationHandler(ContextConfigurationEntry configurationName) {
        final LoadColumnConfigurationRequest request = new LoadColumnConfigurationRequest();
        request.scope = configurationName.getScope();
        request.configurationName = configurationName.getName();

        this.context.service().universalService().initialize(request, new RPCWidgetCallback<LoadColumnConfigurationRequest>(null, container, false) {

            @Override
            public void callback(LoadColumnConfigurationRequest result) {
                updateAndSaveTableData(result.columns, result.sortedColumns);
            }
        });
    }
    
    /**
     * Converts configuration columns and sort entries into table column objects, taking each width
     * and sort direction from the configuration; nothing is applied when the table has no query
     * table.
     */
    private void updateAndSaveTableData(ImmutableStrictList<VisibleColumn> visibleColumns, ImmutableStrictList<VisibleSortedColumn> visibleSortedColumns) {
        ArrayList<JSTableColumn> columns = new ArrayList<JSTableColumn>();
        ArrayList<JSTableSortColumn> sortedColumns = new ArrayList<JSTableSortColumn>();

        for (VisibleColumn column : visibleColumns) {
            columns.add(new JSTableColumn(column.id, null, column.width.intValue(), true, true));
        }
        for (VisibleSortedColumn column : visibleSortedColumns) {
            sortedColumns.add(new JSTableSortColumn(column.id, column.ascending.booleanValue()));
        }
        
        final JSUIOQueryTable queryTable = table.getQueryTable();
        if (queryTable != null) {
            queryTable.updateAndSaveTableData(columns, sortedColumns);
        }
    }

    /**
     * The scope is captured when the dialog opens; the callback stores the changed configurations
     * with that scope's old scope so the next submenu build can pick them up.
     */
    private void createManageDialog() {
        final ScopeImpl currentScope = new ScopeImpl(NavigationControler.getInstance().getCurrentContext().getScope());
        
        CustomizeColumnsDialog.ConfigurationsChangeCallback configurationsChangeCallback = new CustomizeColumnsDialog.ConfigurationsChangeCallback() {
            @Override
            public void run() {
                configurationsChangeCallbackNames = configurations.toArrayList();
                tableScope = currentScope.getOldScope();
            }
        };
        
        new ManageVisibleColumnsConfigurationsDialog(context, currentScope, configurationsChangeCallback).show(null);
    }

    /**
     * Respects the same flag that suppresses the column context menu, so the dialog cannot be
     * opened by this route either.
     */
    protected void showConfigurationManager() {
        if (table.disableColumnContextMenu) {
            return;
        }
        createCustomizeColumnsDialog().show();
    }

    /**
     * Rebuilds the items of an existing menu in place, composed the same way as in
     * displayContextMenu; nothing happens if no menu has been opened yet.
     */
    protected void updateContextMenu() {
        if (this.contextMenu != null) {
            List menuItems = new ArrayList();
            JSTableColumnsConfig tableColumnsConfig = new JSTableColumnsConfig(this.table, getDisabledColumns());
            menuItems.addAll(tableColumnsConfig.getItems());
            addDefaultItems(menuItems);
            this.contextMenu.setItems(menuItems);
        }
    }

    /**
     * The dialog is read-only while the variants sidebar is open. Its configurations-change
     * callback works like the one in createManageDialog, reset restores the query table's default
     * data, and apply saves the columns chosen in the dialog.
     */
    private CustomizeColumnsDialog createCustomizeColumnsDialog() {
        boolean readOnlyConfiguration = table.getDecorator() != null ? "variants".equals(table.getDecorator().getSidebarId()) : false; //$NON-NLS-1$
        StrictListImpl<VisibleColumnItem> convertedItems = VisibleColumnItemConverter.convertFromJSTableColumnsModel(table.getColumnsModel(),
                                                                                                                   table.getQueryTable().getProtoName(),
                                                                                                                   readOnlyConfiguration,
                                                                                                                   getDisabledColumns());

        final ScopeImpl currentScope = new ScopeImpl(NavigationControler.getInstance().getCurrentContext().getScope());
            
        CustomizeColumnsDialog.ConfigurationsChangeCallback configurationsChangeCallback = new CustomizeColumnsDialog.ConfigurationsChangeCallback() {
            @Override
            public void run() {
                configurationsChangeCallbackNames = configurations.toArrayList();
                tableScope = currentScope.getOldScope();
            }
        };
        
        CustomizeColumnsDialog.ResetCallback resetCallback = new CustomizeColumnsDialog.ResetCallback() {
            @Override
            public void run() {
                table.getQueryTable().updateTableDataToDefault();
            }
        };

        CustomizeColumnsDialog.ApplyCallback applyCallback = new CustomizeColumnsDialog.ApplyCallback() {
            @Override
            public void run() {
                updateAndSaveTableData(columns, sortedColumns);
            }
        };

        CustomizeColumnsDialog.ActionCallbacks actionCallbacks = new CustomizeColumnsDialog.ActionCallbacks();
        actionCallbacks.configurationsChangeCallback = configurationsChangeCallback;
        actionCallbacks.applyCallback = applyCallback;
        actionCallbacks.resetCallback = resetCallback;
        
        CustomizeColumnsDialog.Configurations configs = new CustomizeColumnsDialog.Configurations();
        configs.hasSavedConfigurations = table.hasSavedConfigurations();
        configs.supportSaveAsDefault = table.getQueryTable().supportSaveDefault();
        configs.disabledColumns = getDisabledColumns();
        configs.prototypeName = table.getQueryTable().getProtoName();
        configs.readOnlyItems = readOnlyConfiguration;

        return new CustomizeColumnsDialog(this.context, 
                                          currentScope, 
                                          convertedItems,
                                          configs,
                                          actionCallbacks);
    }

    /**
     * Returns the ids of the decorator's forced sorting columns only while the prioritization
     * sidebar is open; otherwise it returns an empty list, never null.
     */
    @NotNull
    private List<String> getDisabledColumns() {
        List<String> result = new ArrayList<String>(); 
        if (isSidebarOpen("prioritization")) { //$NON-NLS-1$
            List<ExtParameterSorting.ColumnInfo> forcedSortingColumns = table.getDecorator().getForcedSortingColumns();
            for (ExtParameterSorting.ColumnInfo columnInfo : forcedSortingColumns) {
                result.add(columnInfo.id);
            }
            return result;
        }
        return result;
    }

    /**
     * Unregisters all headers and drops the cached elements and the checkbox, so a later render
     * looks up new elements and creates a new checkbox.
     */
    @Override
    public void unregistered() {
        cleanHeaders();
        headers = null;
        headersRow = null;
        multiSelectionCheckbox = null;
        super.unregistered();
    }
    
    /**
     * The client sets scope and configurationName; the column lists start empty, so they are
     * non-null before initialize replaces them.
     */
    protected static class LoadColumnConfigurationRequest implements CanBeInitializedOnServer {
        public Scope scope;
        public String configurationName;
        public ImmutableStrictList<VisibleColumn> columns = new ImmutableStrictList<VisibleColumn>(new VisibleColumn[0]);
        public ImmutableStrictList<VisibleSortedColumn> sortedColumns = new ImmutableStrictList<VisibleSortedColumn>(new VisibleSortedColumn[0]);
        
        /**
         * Excluded from client compilation by the GWT annotation, so it runs only on the server;
         * it reads the named table configuration for the scope from the user's configuration.
         */
        @Override
        @GwtIncompatible
        public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
            columns = transaction.getUserConfiguration(null).workitems ().tableConfigurations(scope).getTableConfiguration(configurationName).getColumns();
            sortedColumns = transaction.getUserConfiguration(null).workitems ().tableConfigurations(scope).getTableConfiguration(configurationName).getSortedColumns();
        }
    }
}
