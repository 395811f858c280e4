/*
 * Renders the "Total" column shown to the right of a matrix: a header cell, a splitter, a
 * scrollable list with one cell per top-level row, and a grand-total cell at the bottom. render
 * writes HTML and records the generated element ids. The DOM elements are then found lazily by id
 * and cached, and each render clears those caches. Listeners on the model re-render a single row's
 * cell when a cell changes, and rebuild every row cell when the column set is replaced. Subclasses
 * supply each row's cell content through renderCell.
 */
package com.cydevia.alm.tracker.web.js.internal.timeMatrix;

import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.resources.client.ClientBundle;
import com.google.gwt.resources.client.CssResource;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.js.widgets.JSSplitter;
import com.cydevia.reina.web.js.widgets.matrix.JSMatrix;
import com.cydevia.reina.web.js.widgets.matrix.JSMatrixRowColModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModel;
import com.cydevia.reina.web.js.widgets.tree.JTreeModelNode;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class RightTotalTimeMatrixPanel<R, C> extends HTMLJsContainerWidget {

    /**
     * Supplies the rows and the change events; only the row model's direct root children get a
     * cell.
     */
    private JSMatrixRowColModel<R, C> model;

    /**
     * Either the constructor argument or the TimeMatrix row-header style when that argument is
     * null.
     */
    private String cellCss;

    private String containerId;

    private TableElement container;

    private String headerId;

    private TableCellElement header;

    private JSSplitter horizontalSplitter;

    private String cellsId;

    private DivElement cells;

    private String totalSumId;

    private TableCellElement totalSum;

    /**
     * The defaults hold until setHeight is called; render reads the current values each time.
     */
    private int headerHeight = 20;

    private int bodyHeight = 200;

    /**
     * Width in pixels of the whole column table.
     */
    private int headerWidth = 60;

    /**
     * Maps each row node to the id of its total cell, so a single row can be redrawn without
     * re-rendering the list. renderCells fills it, and updateContent replaces it.
     */
    private Map<JTreeModelNode<R>, String> rowToInputMap;

    public static interface CSS extends CssResource {
        String RightRowHeaders();
    }

    /**
     * Creates the bundle and injects its styles on first use; later calls reuse the same static
     * instance.
     */
    public static final CSS css() {
        if (CSSB == null) {
            CSSB = GWT.create(CssBundle.class);
            CSSB.css().ensureInjected();
        }
        return CSSB.css();
    }

    protected static interface CssBundle extends ClientBundle {
        @Source("RightTotalTimeMatrixPanel.css")
        CSS css();
    }

    private static CssBundle CSSB;

    /**
     * Called during the full render and again for one row on each cell change, so it must write
     * only that row's cell content.
     */
    public abstract void renderCell(IHTMLJsBuilder builder, JTreeModelNode<R> node);

    public RightTotalTimeMatrixPanel(JSMatrixRowColModel<R, C> model, String cellCss, int headerHeight) {
        this.model = model;
        if (cellCss != null) {
            this.cellCss = cellCss;
        } else {
            this.cellCss = TimeMatrix.css().RightRowHeaderStyle();
        }
        this.rowToInputMap = new HashMap<JTreeModelNode<R>, String>();
        this.headerHeight = headerHeight;

        model.addListener(new JSMatrixRowColModel.IListener<R, C>() {

            @Override
            public void cellClicked(JTreeModelNode row, JTreeModelNode col) {
            }

            @Override
            public void cellChanged(JTreeModelNode<R> row, JTreeModelNode<C> col) { // dealing individual cell changes
                if (getJDOM() != null) {
                    IHTMLJsBuilder builder = new HTMLBuilder();
                    renderCell(builder, row);
                    TableCellElement domTd = (TableCellElement) Document.get().getElementById(rowToInputMap.get(row));
                    if (domTd != null) {
                        domTd.setInnerHTML(builder.toString());
                    }
                }
            }

            @Override
            public void headerColClicked(JTreeModelNode node) {
            }

            @Override
            public void headerRowClicked(JTreeModelNode node) {
            }
        });

        horizontalSplitter = new JSSplitter(false, null, null, null);
        registerChild(horizontalSplitter);

        model.getColumnModel().addModelListener(new JTreeModel.DefaultTreeModelListener<C>() {
            // A new column set can change every total, so all row cells are rebuilt.
            @Override
            public void childrenSet(JTreeModelNode<C> node, List<JTreeModelNode<C>> oldChildren) { // dealing new column set
                updateContent();
            }
        });
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // Clearing the cached elements makes the getters look up the elements under the new ids
        // written by this render.
        container = null;
        containerId = builder.appendTable("0",
                                          "0",
                                          JSMatrix.css().Css(),
                                          "width:" + headerWidth + "px;border-left:0px;border-right:0px",
                                          true,
                                          null);

        // first row - header

        builder.appendElementStart("tr", null, null, null);
        header = null;
        headerId = builder.appendElementStart("td",
                                              null,
                                              "height:" + headerHeight
                                                      + "px;vertical-align:middle;text-align:center;font-weight:bold;",
                                              null,
                                              true,
                                              null);
        builder.appendText(Localization.getString("definition.total"));

        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");

        // second row - splitter

        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, null, null);
        horizontalSplitter.render(builder);
        // Passes the header cell's id to the splitter after the splitter is rendered.
        horizontalSplitter.setRootObjectID(headerId);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");

        // third row - items

        builder.appendElementStart("tr", null, null, null);
        builder.appendElementStart("td", null, "vertical-align:top;", null);
        cells = null;
        // This div holds the row cells; setScrollTop and setHeight act on it.
        cellsId = builder.appendElementStart("div", JSMatrix.css().RowHeaders(), "height:" + bodyHeight, null, true, null);
        renderCells(builder);
        builder.appendElementEnd("div");
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");

        builder.appendElementStart("tr", null, null, null);
        totalSum = null;
        // Left empty here; seTotalSumOfTime fills it later.
        totalSumId = builder.appendElementStart("td",
                                                null,
                                                "height:31px;text-align:center;vertical-align:middle;font-weight:bold;",
                                                null,
                                                true,
                                                null);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
    }

    /**
     * These lazy getters return null until render's output is in the document, and callers test
     * for that.
     */
    private TableCellElement getTotalSum() {
        if (totalSum == null) {
            totalSum = (TableCellElement) Document.get().getElementById(totalSumId);
        }
        return totalSum;
    }

    private DivElement getCells() {
        if (cells == null) {
            cells = (DivElement) Document.get().getElementById(cellsId);
        }
        return cells;
    }

    private TableCellElement getHeader() {
        if (header == null) {
            header = (TableCellElement) Document.get().getElementById(headerId);
        }
        return header;
    }

    /**
     * The map is always reset, so cellChanged finds no ids until the cells are rendered again,
     * here or by a later render.
     */
    private void updateContent() { // dealing new data set
        rowToInputMap = new HashMap<JTreeModelNode<R>, String>();
        if (getJDOM() != null) { // not rendered yet, ignore for now, will be processed by render method
            IHTMLJsBuilder builder = new HTMLBuilder();
            renderCells(builder);
            getCells().setInnerHTML(builder.toString());
        }
    }

    private void renderCells(IHTMLJsBuilder builder) {
        List<JTreeModelNode<R>> nodes = model.getRowModel().getRootNode().getChildren();
        // Writes one row of cells per root child, then two filler rows. The second filler has
        // height 100%, stretching the right border to the bottom of the div when there are few
        // rows.
        builder.appendTable("0", "0", JSMatrix.css().HeadersTable(), null, true, null);
        for (JTreeModelNode<R> node : nodes) {
            builder.appendElementStart("tr", null, null, null, false, null);
            String cellId = builder.appendElementStart("td", cellCss.toString(), null, null, true, null);
            // The id is recorded before the cell content is rendered, so every listed row can
            // later be redrawn on its own.
            rowToInputMap.put(node, cellId);
            renderCell(builder, node);
            builder.appendElementEnd("td");
            builder.appendElementEnd("tr");
        }
        // fix borders
        builder.appendElementStart("tr", null, null, null, false, null);
        builder.appendElementStart("td", null, "height:25px;border-right:1px solid #C0DAEA", null, false, null);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");

        builder.appendElementStart("tr", null, null, null, false, null);
        builder.appendElementStart("td", null, "height:100%;border-right:1px solid #C0DAEA", null, false, null);
        builder.appendElementEnd("td");
        builder.appendElementEnd("tr");

        builder.appendElementEnd("table");
    }

    @Override
    public Element getJDOM() {
        if (container == null) {
            container = (TableElement) Document.get().getElementById(containerId);
        }
        return container;
    }

    /**
     * The table height is header plus body plus the splitter size. With the defaults 20 and 200
     * and a 4px splitter, the table is 224px. Before rendering, only the stored values change, and
     * the next render uses them.
     */
    public void setHeight(int bodyHeight, int headerHeight) {
        this.bodyHeight = bodyHeight;
        this.headerHeight = headerHeight;
        if (getHeader() != null && getCells() != null) {
            ((TableElement) getJDOM()).getStyle().setHeight(headerHeight + bodyHeight + horizontalSplitter.getSize(), Style.Unit.PX);
            getHeader().getStyle().setHeight(headerHeight, Style.Unit.PX);
            getCells().getStyle().setHeight(bodyHeight, Style.Unit.PX);
        }
    }

    /**
     * Sets the scroll offset of the row-cell div to the value the caller passes.
     */
    public void setScrollTop(int scrollTop) {
        getCells().setScrollTop(scrollTop);
    }

    /**
     * Writes the string as inner HTML into the bottom cell; does nothing while the panel is not
     * rendered.
     */
    public void seTotalSumOfTime(String durationString) {
        TableCellElement totalSum = getTotalSum();
        if (totalSum != null) {
            totalSum.setInnerHTML(durationString);
        }
    }

}
