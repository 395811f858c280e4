/*
 * Renders a grid whose rows come from every node of a row tree, in depth-first order, and whose
 * columns come from the top-level children of a column tree, with a column header strip above and
 * a row header column to the left. render writes the whole layout as HTML through the builder and
 * keeps the ids the builder returns; DOM elements are then looked up by those ids on first use and
 * cached. Three splitters resize the header strip and the header column, and scrolling the body
 * moves both header areas with it. In read-only mode hovering highlights a path to the cell;
 * otherwise clicks on body cells go to the model, and header clicks go to the model in both modes.
 * Model events either rewrite one cell or re-render the headers and body.
 */
package com.cydevia.reina.web.js.widgets.matrix;

import com.google.gwt.core.client.GWT;
import com.google.gwt.core.client.JavaScriptException;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Node;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.Style.Unit;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.user.client.Event;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.HandlerReference;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.util.IJSEventHandler;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSSplitter;
import com.cydevia.reina.web.js.widgets.PageProgressLoader;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * @param <R> Row model data
 * @param <C> Column model data
 */
public class JSMatrix<R, C> extends HTMLJsContainerWidget {
    /**
     * Created on the first css() call and shared by every instance; null until then.
     */
    private static CssBundle CSSB;
    /**
     * CSS style interface
     */
    public interface CSS extends CssResource {
        String CellCss();
        String Content();
        String HeadersTable();
        String RowHeaders();
        String ColumnHeaders();
        String RowHeader();
        String ColHeader();
        String Css();
        String matrixHighlighted();
    }

    /**
     * @return matrix css
     */
    public static final CSS css() {
        // The bundle is created and its style sheet injected only on the first call; later calls
        // return the same CssResource.
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    /**
     * Receivers of the row header resize, height and scroll events, notified in the order they
     * were added.
     */
    private List<IListener> listeners = new ArrayList<>();
    private JSMatrixRowColModel<R, C> model;
    /**
     * Each element field below is paired with the id the builder returned for it. Its getter looks
     * the id up in the document on first use and caches the result, and rendering nulls the cached
     * element so that the next lookup finds the newly written one.
     */
    private String containerId;
    private TableElement container;
    private String tableId;
    private TableElement table;

    /**
     * Passed to the builder with the body table, so these fire for events inside the grid body;
     * headerHandlers are passed with both header tables.
     */
    private List<HandlerReference> handlers = new ArrayList<>();
    private List<HandlerReference> headerHandlers = new ArrayList<>();

    /**
     * Class names written into body cells and header cells; the setters only take effect at the
     * next render.
     */
    private String cellCss;
    private String columnHeaderCss;
    private String rowHeaderCss;

    private String columnHeadersId;
    private DivElement columnHeaders;
    private DivElement rowHeaders;
    private String rowHeadersId;
    private DivElement content;
    private String contentId;

    /**
     * Pixel sizes that feed the inline styles written by render: total height, height of the
     * column header strip and width of the row header column.
     */
    private int height = 200;
    private int columnHeadersHeight = 100;
    private int rowHeadersWidth = 100;

    private String cornerId;
    private TableCellElement corner;
    private String vertSplitterId;
    private TableCellElement vertSplitterCell;

    /**
     * Set when the horizontal splitter moves; while it is set, updateMatrixHeight may cap the
     * header height, and that cap clears it.
     */
    private boolean changeByMe;

    /**
     * verticalSplitter sits between row headers and body, verticalSplitter2 between the corner and
     * the column headers; both change the row header width, while horizontalSplitter changes the
     * header strip height.
     */
    private JSSplitter verticalSplitter;
    private JSSplitter horizontalSplitter;
    private JSSplitter verticalSplitter2;
    private String colHeadersTableId;
    private String rowHeadersTableId;

    private final boolean isReadOnly;

    /**
     * Body row and cell index of the highlighted cell, -1 when nothing is highlighted; only
     * changed by the read-only hover handlers.
     */
    private int previousRow = -1;
    private int previousColumn = -1;

    /**
     * A null cellCss selects the bundle's default cell class. The event handlers are registered
     * here, before any render, because their lists are handed to the builder when the tables are
     * written.
     */
    public JSMatrix(final JSMatrixRowColModel<R, C> model, String cellCss, boolean isReadOnly) {
        this.model = model;
        this.isReadOnly = isReadOnly;

        if (cellCss != null) {
            this.cellCss = cellCss;
        } else {
            this.cellCss = css().CellCss();
        }

        columnHeaderCss = css().ColHeader();
        rowHeaderCss = css().RowHeader();

        // Read-only matrices get hover highlighting instead of click handling; the two branches
        // are exclusive.
        if (isReadOnly) {
            handlers.add(registerEventHandler("mouseover", new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, @Nullable Node target) {
                    highlightCells(target);
                }
            }, false));
            handlers.add(registerEventHandler("mouseout", new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, @Nullable Node target) {
                    // Leaving any element clears the whole highlight; a mouseover on the next cell
                    // then sets it again.
                    if (previousRow != -1 || previousColumn != -1) {
                        markRows(table.getRows(), previousRow, previousColumn, false);
                        previousRow = -1;
                        previousColumn = -1;
                    }
                }
            }, false));
        }

        if (!isReadOnly) {
            handlers.add(registerEventHandler("click", new IJSEventHandler() {
                @Override
                public void handleEvent(Event event, @Nullable Node target) {
                    // The click target is resolved to its row and column nodes, and the model is
                    // told only when both are found.
                    handleCellAction(target, new CellAction<R, C>() {
                        @Override
                        public void handleAction(@NotNull JTreeModelNode<R> rowNode, @NotNull JTreeModelNode<C> colNode) {
                            JSMatrix.this.model.fireCellClicked(rowNode, colNode);
                        }
                    });
                }
            }, false));
        }

        // Header clicks are handled in both modes.
        headerHandlers.add(registerEventHandler("click", new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, @Nullable Node target) {
                handleHeaderClick(target);
            }
        }, false));

        // Only cell changes are acted on here; clicks are fired by this class itself and need no
        // reaction.
        model.addListener(new JSMatrixRowColModel.IListener<R, C>() {
            @Override
            public void cellClicked(@NotNull JTreeModelNode<R> row, @NotNull JTreeModelNode<C> col) {
            }

            @Override
            public void cellChanged(@NotNull JTreeModelNode<R> row, @NotNull JTreeModelNode<C> col) {
                cellChanged2(row, col);
            }

            @Override
            public void headerRowClicked(@NotNull JTreeModelNode<R> node) {
            }

            @Override
            public void headerColClicked(@NotNull JTreeModelNode<C> node) {
            }
        });

        // Replacing the children of a column node re-renders headers and body, since the top-level
        // columns decide the header cells and every body cell.
        model.getColumnModel().addModelListener(new JTreeModel.DefaultTreeModelListener<C>() {
            @Override
            public void childrenSet(@NotNull JTreeModelNode<C> node, @NotNull List<JTreeModelNode<C>> oldChildren) {
                updateContent();
            }
        });

        // The width reported to listeners is read after setRowHeadersWidth and updateMatrixWidth
        // have clamped it, so it can differ from the splitter position.
        verticalSplitter2 = new JSSplitter(true, null, null, null);
        registerChild(verticalSplitter2);
        verticalSplitter2.addListener(new JSSplitter.Listener() {
            @Override
            public void positionChanged(int position) {
                setRowHeadersWidth(position);
                updateMatrixWidth(position);
                fireRowHeaderResized(getRowHeadersWidth());
            }
        });

        horizontalSplitter = new JSSplitter(false, null, null, null);
        registerChild(horizontalSplitter);
        horizontalSplitter.addListener(new JSSplitter.Listener() {
            @Override
            public void positionChanged(int position) {
                // The header height is set first, with its minimum of 30, and the flag lets
                // updateMatrixHeight cap it; the total height stays unchanged.
                setColHeadersHeight(position);
                changeByMe = true;
                updateMatrixHeight(height);
                fireHeightResized();
            }
        });

        verticalSplitter = new JSSplitter(true, null, null, null);
        registerChild(verticalSplitter);
        verticalSplitter.addListener(new JSSplitter.Listener() {
            @Override
            public void positionChanged(int position) {
                setRowHeadersWidth(position);
                updateMatrixWidth(position);
                fireRowHeaderResized(getRowHeadersWidth());
            }
        });
    }

    /**
     * Applies a total height to the layout. The values are always stored, but styles are written
     * only once the body and row header elements exist.
     */
    private void updateMatrixHeight(int height) {
        // The cap uses this.height, the height stored before the assignment below. Example: stored
        // height 200, splitter dragged to 180 gives a header height of 180, and 180 > 150 caps it
        // to 150.
        if (columnHeadersHeight > height - 50 && changeByMe) {
            columnHeadersHeight = this.height - 50;
            changeByMe = false;
        }
        this.height = height;
        if (getContent() == null || getRowHeaders() == null) {
            return;
        }
        ((DivElement) getJDOM()).getStyle().setHeight(height, Unit.PX);
        getColumnHeaders().getStyle().setHeight(columnHeadersHeight, Unit.PX);
        getVertSplitterCell().getStyle().setHeight(columnHeadersHeight, Unit.PX);
        // Example: height 200, header height 100, splitter size 5 gives 95, and body height 94. If
        // the headers take all the space, the body sizes and bodyHeight keep their old values.
        int vHeight = height - columnHeadersHeight - horizontalSplitter.getSize();
        if (vHeight - 1 < 0) {
            return;
        }
        // This is the value fireHeightResized reports.
        bodyHeight = vHeight - 1;
        getContent().getStyle().setHeight(vHeight - 1, Unit.PX);
        getRowHeaders().getStyle().setHeight(vHeight - 1, Unit.PX);
    }

    /**
     * Rebuilds row headers, column headers and body with fresh builders and replaces the inner
     * HTML of the existing divs, leaving the outer layout and the splitters in place. The render
     * methods assign new ids to the inner tables, so header and cell hit testing follow the new
     * tables.
     */
    private void updateContent() {
        if (getJDOM() == null) {
            return;
        }
        IHTMLJsBuilder rowHeadersBuilder = HTMLBuilder.createInstance(null, ClientUiContext.getInstance());
        renderRowHeaders(rowHeadersBuilder);
        getRowHeaders().setInnerHTML(rowHeadersBuilder.toString());

        IHTMLJsBuilder columnHeadersBuilder = HTMLBuilder.createInstance(null, ClientUiContext.getInstance());
        renderColumnHeaders(columnHeadersBuilder);
        getColumnHeaders().setInnerHTML(columnHeadersBuilder.toString());

        IHTMLJsBuilder contentBuilder = HTMLBuilder.createInstance(null, ClientUiContext.getInstance());
        renderContent(contentBuilder);
        getContent().setInnerHTML(contentBuilder.toString());
    }

    /**
     * Walks from the clicked node up through its ancestors, collecting each one until an ancestor
     * carries the id of one of the two header tables; the collected list therefore ends with the
     * nodes just inside that table.
     */
    protected void handleHeaderClick(@Nullable Node target) {
        List<Node> domObjects = new ArrayList<>();
        for (;target != null; target = target.getParentNode()) {
            String targetId = ((Element) target).getId();
            if (this.colHeadersTableId.equals(targetId)) {
                // Inside the column header table the chain ends tbody, tr, td, so the cell sits
                // third from the end and at least three entries are needed before it can be read.
                // The cell index picks the column node because the header row holds one cell per
                // top-level column; the trailing filler cells have no column.
                if (domObjects.size() >= 3) {
                    List<JTreeModelNode<C>> nodes = model.getColumnModel().getRootNode().getChildren();
                    TableCellElement td = (TableCellElement) domObjects.get(domObjects.size() - 3);
                    if (td.getCellIndex() < nodes.size()) {
                        model.fireColHeaderClicked(nodes.get(td.getCellIndex()));
                    }
                }
                return;
            }
            // Inside the row header table the chain ends tr, tbody, so the row is second from the
            // end. Its index is taken as an index into flattenNodes, the same depth-first order in
            // which the header rows are written.
            if (this.rowHeadersTableId.equals(targetId)) {
                if (domObjects.size() > 2) {
                    List<JTreeModelNode<R>> nodes = flattenNodes();
                    TableRowElement tr = (TableRowElement) domObjects.get(domObjects.size() - 2);
                    if (tr.getRowIndex() < nodes.size()) {
                        model.fireRowHeaderClicked(nodes.get(tr.getRowIndex()));
                    }
                }
                return;
            }
            domObjects.add(target);
        }
    }

    /**
     * @return list of all nodes for all levels
     */
    @NotNull
    private List<JTreeModelNode<R>> flattenNodes() {
        // Builds a pre-order list by inserting each node's children right after it. Example: roots
        // [A, B], A has [A1, A2], A1 has [x]: [A, B] becomes [A, A1, A2, B], then [A, A1, x, A2,
        // B].
        List<JTreeModelNode<R>> nodes = new ArrayList<>(model.getRowModel().getRootNode().getChildren());
        // The size is read again on each pass, so inserted children are visited and expanded in
        // turn.
        for (int i = 0; i < nodes.size(); i++) {
            JTreeModelNode<R> node = nodes.get(i);
            if (!node.getChildren().isEmpty()) {
                nodes.addAll(i + 1, node.getChildren());
            }
        }
        return nodes;
    }

    /**
     * Finds the hovered body cell and moves the highlight to it, remembering its position for the
     * next hover and for mouseout.
     */
    private void highlightCells(@Nullable Node target) {
        if (getTable() == null) {
            return;
        }
        List<Node> domObjects = new ArrayList<>();
        // The collected list ends td, tr, tbody, the chain just below the body table; the row sits
        // second and the cell third from the end.
        for (;target != null; target = target.getParentNode()) {
            if (target == table) {
                break;
            }
            domObjects.add(target);
        }
        // If the walk never met the table, target is null here, so events outside the body table
        // do nothing.
        if (target == table && domObjects.size() >= 2) {
            TableRowElement tr = (TableRowElement) domObjects.get(domObjects.size() - 2);
            List<JTreeModelNode<R>> rowNodes = flattenNodes();
            JTreeModelNode<R> rowNode = rowNodes.get(tr.getRowIndex());
            if (rowNode != null) {
                TableCellElement td = (TableCellElement) domObjects.get(domObjects.size() - 3);
                td.focus();
                int columnIndex = td.getCellIndex();
                // Staying within the same cell changes nothing.
                boolean wasChanged = previousRow != tr.getRowIndex() || previousColumn != columnIndex;
                if (!wasChanged) {
                    return;
                }
                // The last cell of every row is the full-width filler written by renderRow;
                // hovering it keeps the current highlight.
                if (columnIndex == tr.getCells().getLength() - 1) {
                    return;
                }
                NodeList<TableRowElement> rows = table.getRows();
                // The old highlight is removed before the new one is drawn, since both may share
                // cells.
                if (previousRow >= 0 && previousColumn >= 0) {
                    markRows(rows, previousRow, previousColumn, false);
                }
                markRows(rows, tr.getRowIndex(), columnIndex, true);
                previousRow = tr.getRowIndex();
                previousColumn = columnIndex;
            }
        }
    }

    /**
     * Highlights the column above the cell and the row to its left, including the cell. Example:
     * row 2, cell 1 marks cell 1 in rows 0 and 1, then cells 0 and 1 in row 2; rows below are
     * untouched because the loop returns there.
     */
    private void markRows(NodeList<TableRowElement> rows, int rowIndex, int cellIndex, boolean highlight) {
        for (int i = 0; i < rows.getLength(); i++) {
            TableRowElement row = rows.getItem(i);
            if (i == rowIndex) {
                NodeList<TableCellElement> cells = row.getCells();
                for (int j = 0; j <= cellIndex; j++) {
                    highlightCell(cells.getItem(j), highlight);
                }
                return;
            }
            highlightCell(row.getCells().getItem(cellIndex), highlight);
        }
    }

    private void highlightCell(@NotNull TableCellElement cell, boolean highlight) {
        if (highlight) {
            cell.addClassName(css().matrixHighlighted());
        } else {
            cell.removeClassName(css().matrixHighlighted());
        }
    }

    /**
     * Resolves a DOM node inside the body table to its row and column nodes and passes them to the
     * action. Nothing happens if the table is not in the document or the cell lies beyond the
     * top-level columns.
     */
    public void handleCellAction(@Nullable Node target, @NotNull CellAction<R, C> action) {
        if (getTable() == null) {
            return;
        }
        List<Node> domObjects = new ArrayList<>();
        for (;target != null; target = target.getParentNode()) {
            if (target == table) {
                break;
            }
            domObjects.add(target);
        }
        if (target == table && domObjects.size() >= 2) {
            TableRowElement tr = (TableRowElement) domObjects.get(domObjects.size() - 2);
            List<JTreeModelNode<R>> rowNodes = flattenNodes();
            // The row index maps into the flattened nodes because renderRow writes rows in the
            // same depth-first order.
            JTreeModelNode<R> rowNode = rowNodes.get(tr.getRowIndex());
            if (rowNode != null) {
                TableCellElement td = (TableCellElement) domObjects.get(domObjects.size() - 3);
                List<JTreeModelNode<C>> colNodes = model.getColumnModel().getRootNode().getChildren();
                int cellIndex = td.getCellIndex();
                // Filler cells have indexes past the column list and are excluded here.
                if (cellIndex < colNodes.size()) {
                    JTreeModelNode<C> colNode = colNodes.get(cellIndex);
                    if (colNode != null) {
                        action.handleAction(rowNode, colNode);
                    }
                }
            }
        }
    }

    /**
     * Rewrites only the one affected cell in place of a full re-render. The row is looked up among
     * the flattened row nodes, which follow the same order as the rendered table rows.
     */
    private void cellChanged2(@NotNull JTreeModelNode<R> row, @NotNull JTreeModelNode<C>col) {
        if (getTable() == null) {
            return;
        }
        List<JTreeModelNode<R>> rowNodes = flattenNodes();
        // The row is found by its position in the flattened tree and the cell by the column's
        // position among the top-level columns.
        int rowIndex = rowNodes.indexOf(row);
        TableRowElement tr = table.getRows().getItem(rowIndex);
        if (tr != null) {
            List<JTreeModelNode<C>> colNodes = model.getColumnModel().getRootNode().getChildren();
            int colIndex = colNodes.indexOf(col);
            TableCellElement cell = tr.getCells().getItem(colIndex);
            if (cell != null) {
                IHTMLJsBuilder builder = HTMLBuilder.createInstance(null, ClientUiContext.getInstance());
                model.renderCellContent(builder, row, col);
                // A JavaScriptException while setting the cell HTML is caught and ignored, so the
                // method returns normally.
                try {
                    cell.setInnerHTML(builder.toString());
                } catch (JavaScriptException err) {
                }
            }
        }
    }

    /**
     * Writes the layout as one outer table of three rows: corner, splitter and column headers; a
     * full-width row holding the horizontal splitter; then row headers, the second vertical
     * splitter and the scrollable body. Cached elements are nulled first so the lazy getters find
     * the new ones.
     */
    @Override
    public void render(@NotNull IHTMLJsBuilder builder) {
        container = null;
        containerId = builder.appendTable("0", "0", css().Css(), "height:" + height + "px", true, null);
        builder.appendHTML("<tr>");

        cornerId = builder.appendElementStart("td", null, "width:" + rowHeadersWidth + "px;font-size:0px", null, true,
                null);
        // A dot in a zero font size gives the corner cell content while showing no visible text.
        builder.appendText(".");
        builder.appendHTML("</td>");

        // This cell's height follows the header strip; updateMatrixHeight sets it again on resize.
        vertSplitterId = builder.appendElementStart("td", null, "vertical-align:top;height:" + columnHeadersHeight
                + "px;width:" + verticalSplitter2.getSize() + "px;font-size:0px", null, true, null);
        verticalSplitter2.render(builder);
        builder.appendHTML("</td>");

        builder.appendElementStart("td", null, "width:100%;vertical-align:top;", null);
        columnHeaders = null;
        columnHeadersId = builder.appendElementStart("div", css().ColumnHeaders(), "height:" + columnHeadersHeight
                + "px", null, true, null);
        renderColumnHeaders(builder);
        builder.appendHTML("</div>");
        builder.appendHTML("</td>");

        builder.appendHTML("</tr>");

        builder.appendHTML("<tr>");
        // Spans all three columns so the horizontal splitter runs under both the corner and the
        // column headers.
        builder.appendCellStart("3", null, null, null, null, null);
        horizontalSplitter.render(builder);
        builder.appendHTML("</td></tr>");

        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, "vertical-align:top;", null);

        rowHeaders = null;
        // Starts at height minus header height; updateMatrixHeight later also subtracts the
        // splitter size.
        rowHeadersId = builder.appendElementStart("div", css().RowHeaders(), "height:"
                + (height - columnHeadersHeight) + "px", null, true, null);
        renderRowHeaders(builder);

        builder.appendElementEnd("div");
        builder.appendHTML("</td>");

        builder.appendElementStart("td", null, "vertical-align:top;height:100%;width:" + verticalSplitter2.getSize()
                + "px;font-size:0px", null);
        // Set here because the row header id was only assigned just above.
        verticalSplitter2.setRootObjectID(rowHeadersId);
        verticalSplitter.render(builder);
        builder.appendHTML("</td>");

        builder.appendElementStart("td", null, "width:100%;vertical-align:top", null);

        content = null;
        // Copies the body's scroll offsets to the row header and column header divs so they stay
        // lined up with the cells, then tells listeners.
        IJSEventHandler scroll = new IJSEventHandler() {
            @Override
            public void handleEvent(Event event, @Nullable Node target) {
                getRowHeaders().setScrollTop(getContent().getScrollTop());
                getColumnHeaders().setScrollLeft(getContent().getScrollLeft());
                fireScroll(getContent().getScrollTop(), getContent().getScrollLeft());
            }
        };

        // Registered on each render and attached to the body div only.
        List<HandlerReference> hs = new ArrayList<>();
        hs.add(registerEventHandler("scroll", scroll, false));

        contentId = builder.appendElementStart("div", css().Content(), "height:" + (height - columnHeadersHeight)
                + "px", null, true, hs);
        renderContent(builder);
        builder.appendHTML("</div>");
        builder.appendHTML("</td>");

        builder.appendHTML("</tr>");

        builder.appendHTML("</table>");

        // Assigned at the end, once both ids are known.
        horizontalSplitter.setRootObjectID(columnHeadersId);
        verticalSplitter.setRootObjectID(rowHeadersId);
    }

    /**
     * Writes the row header table with the header click handlers; rows follow the tree depth-first
     * through renderRowHeader.
     */
    private void renderRowHeaders(@NotNull IHTMLJsBuilder builder) {
        List<JTreeModelNode<R>> nodes = model.getRowModel().getRootNode().getChildren();
        rowHeadersTableId = builder.appendTable("0", "0", css().HeadersTable(), null, true, headerHandlers);
        for (JTreeModelNode<R> next : nodes) {
            renderRowHeader(builder, next, 0);
        }
        //tail record for empty spaces
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", null, "height:1000px;", null);
        builder.appendHTML("</td></tr>");
        builder.appendElementEnd("table");
    }

    /**
     * A node without data writes no row, but its children are still written one level deeper; the
     * level is passed to the model's header renderer.
     */
    private void renderRowHeader(@NotNull IHTMLJsBuilder builder, @NotNull JTreeModelNode<R> next, int level) {
        if (next.getData() != null) {
            builder.appendHTML("<tr>");
            builder.appendElementStart("td", rowHeaderCss.toString(), null, null);
            model.renderRowHeader(builder, next, level);
            builder.appendHTML("</td></tr>");
        }
        if (next.hasChildren()) {
            for (JTreeModelNode<R> n : next.getChildren()) {
                renderRowHeader(builder, n, level + 1);
            }
        } else {
            return;
        }
    }

    /**
     * Writes one header cell per top-level column, then a 50 px and a full-width filler cell;
     * handleHeaderClick maps cell indexes onto the same column list.
     */
    private void renderColumnHeaders(@NotNull IHTMLJsBuilder builder) {
        List<JTreeModelNode<C>> nodes = model.getColumnModel().getRootNode().getChildren();
        colHeadersTableId = builder.appendTable("0", "0", css().HeadersTable(), null, true, headerHandlers);
        builder.appendHTML("<tr>");
        for (JTreeModelNode<C> jTreeModelNode : nodes) {
            builder.appendElementStart("td", columnHeaderCss.toString(), null, null);
            model.renderColumnHeader(builder, jTreeModelNode);
            builder.appendHTML("</td>");
        }
        builder.appendElementStart("td", null, "width:50px", null);
        builder.appendHTML("</td>");
        builder.appendElementStart("td", null, "width:100%", null);
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
        builder.appendHTML("</table>");
    }

    /**
     * Writes the body table, or a placeholder when either tree has no top-level nodes.
     */
    private void renderContent(@NotNull IHTMLJsBuilder builder) {
        List<JTreeModelNode<R>> rowNodes = model.getRowModel().getRootNode().getChildren();
        List<JTreeModelNode<C>> colNodes = model.getColumnModel().getRootNode().getChildren();
        // With no table written, tableId and the cached table keep their previous values.
        if (rowNodes.size() <= 0 || colNodes.size() <= 0) {
            // While the model is not flagged empty a progress loader is shown; when flagged, the
            // no-items text is shown once and the flag is cleared, so a later render without rows
            // shows the loader again.
            if (!model.isEmpty()) {
                PageProgressLoader.render(builder);
            } else {
                builder.appendText(Localization.getString("form.timesheet.noItems"));
                model.setEmpty(false);
            }
            return;
        }
        table = null;
        // Fixed layout keeps column widths set by the cells; the body click and hover handlers are
        // attached to this table.
        tableId = builder.appendTable("0", "0", null, "tableLayout:fixed", true, handlers);
        for (JTreeModelNode<R> rowNode : rowNodes) {
            renderRow(builder, colNodes, rowNode);
        }
        builder.appendHTML("</table>");
    }

    /**
     * Writes one cell per column with data, then a full-width filler cell, then the node's
     * children depth-first, giving the same row order as flattenNodes.
     */
    private void renderRow(@NotNull IHTMLJsBuilder builder, @NotNull List<JTreeModelNode<C>> colNodes, @NotNull JTreeModelNode<R> rowNode) {
        builder.appendHTML("<tr>");
        for (JTreeModelNode<C> next : colNodes) {
            if (next.getData() == null) {
                continue;
            }
            builder.appendElementStart("td", cellCss.toString(), isReadOnly ? null : "cursor:pointer", null);
            model.renderCellContent(builder, rowNode, next);
            builder.appendHTML("</td>");
        }
        builder.appendElementStart("td", null, "width:100%", null);
        builder.appendHTML("</td>");
        builder.appendHTML("</tr>");
        if (!rowNode.getChildren().isEmpty()) {
            for (JTreeModelNode<R> child : rowNode.getChildren()) {
                renderRow(builder, colNodes, child);
            }
        } else {
            return;
        }
    }

    /**
     * Returns the outer layout table, or null while render output is not yet in the document.
     */
    @Nullable
    @Override
    public Element getJDOM() {
        if (null == container) {
            container = (TableElement) Document.get().getElementById(containerId);
        }
        return container;
    }

    @Nullable
    private TableElement getTable() {
        if (null == table) {
            table = (TableElement) Document.get().getElementById(tableId);
        }
        return table;
    }

    private DivElement getColumnHeaders() {
        if (null == columnHeaders) {
            columnHeaders = (DivElement) Document.get().getElementById(columnHeadersId);
        }
        return columnHeaders;
    }

    private DivElement getRowHeaders() {
        if (null == rowHeaders) {
            rowHeaders = (DivElement) Document.get().getElementById(rowHeadersId);
        }
        return rowHeaders;
    }

    private TableCellElement getCorner() {
        if (null == corner) {
            corner = (TableCellElement) Document.get().getElementById(cornerId);
        }
        return corner;
    }

    private TableCellElement getVertSplitterCell() {
        if (null == vertSplitterCell) {
            vertSplitterCell = (TableCellElement) Document.get().getElementById(vertSplitterId);
        }
        return vertSplitterCell;
    }

    private DivElement getContent() {
        if (null == content) {
            content = (DivElement) Document.get().getElementById(contentId);
        }
        return content;
    }

    /**
     * Heights below 30 are raised to 30; the layout changes only through updateMatrixHeight.
     */
    public void setColHeadersHeight(int height) {
        if (height < 30) {
            columnHeadersHeight = 30;
        } else {
            columnHeadersHeight = height;
        }
    }

    /**
     * Widths below 50 are raised to 50.
     */
    public void setRowHeadersWidth(int width) {
        if (width < 50) {
            rowHeadersWidth = 50;
        } else {
            rowHeadersWidth = width;
        }
    }

    /**
     * Caps the width at the container's width minus 50, comparing the requested width rather than
     * the stored one, and applies it to the corner and row header div. Example: container 800 and
     * width 900 gives 750.
     */
    private void updateMatrixWidth(int width) {
        if (width > ((DivElement) getJDOM()).getOffsetWidth() - 50) {
            rowHeadersWidth = ((DivElement) getJDOM()).getOffsetWidth() - 50;
        }
        getCorner().getStyle().setWidth(rowHeadersWidth, Unit.PX);
        getRowHeaders().getStyle().setWidth(rowHeadersWidth, Unit.PX);
    }

    /**
     * Takes the parent element's height as the new total height and then tells listeners; does
     * nothing before render output is in the document.
     */
    @Override
    public void sizeChanged() {
        if (getJDOM() != null) {
            Element parentNode = (Element) getJDOM().getParentNode();
            if (parentNode != null) {
                int h = parentNode.getOffsetHeight();
                updateMatrixHeight(h);
                fireHeightResized();
            }
        }

    }

    public int getRowHeadersWidth() {
        return rowHeadersWidth;
    }

    public int getColHeadersHeight() {
        return columnHeadersHeight; }

    public void setColumnHeaderCss(String columnHeaderCss) {
        this.columnHeaderCss = columnHeaderCss;
    }

    public void setRowHeaderCss(String rowHeaderCss) {
        this.rowHeaderCss = rowHeaderCss;
    }

    public void addListener(IListener listener) {
        listeners.add(listener);
    }

    public void removeListener(IListener listener) {
        listeners.remove(listener);
    }

    private void fireRowHeaderResized(int size) {
        for (IListener iListener : listeners) {
            iListener.rowHeaderResized(size);
        }
    }

    /**
     * Binds the CSS interface to JSMatrix.css next to this class.
     */
    protected interface CssBundle extends ClientBundle {
        @Source("JSMatrix.css")
        CSS css();
    }

    /**
     * Body height last computed by updateMatrixHeight; 0 until a layout has been applied.
     */
    private int bodyHeight;

    /**
     * Nothing is sent before the body and row header elements exist.
     */
    private void fireHeightResized() {
        if (getContent() == null || getRowHeaders() == null) {
            return;
        }
        for (IListener iListener : listeners) {
            iListener.heightChanged(bodyHeight, columnHeadersHeight);
        }
    }

    private void fireScroll(int scrollTop, int scrollLeft) {
        for (IListener iListener : listeners) {
            iListener.scroll(scrollTop, scrollLeft);
        }
    }

    /**
     * Told of row header width changes, body and header heights, and body scroll offsets.
     */
    public interface IListener {
        void rowHeaderResized(int size);

        void heightChanged(int bodyHeight, int headersHeight);

        void scroll(int scrollTop, int scrollLeft);
    }

    /**
     * Receives the row and column nodes of a cell found by handleCellAction.
     */
    public interface CellAction<R, C> {
        void handleAction(@NotNull JTreeModelNode<R> rowNode, @NotNull JTreeModelNode<C> colNode);
    }
}
