/*
 * Renders a single-row strip of per-column totals beneath a time matrix: a bold localized total
 * header cell, a vertical splitter, and a div with one cell per top-level column, each drawn by
 * the subclass's renderCell. The DOM ids that the builder returns are stored, and the elements are
 * looked up from the document lazily after rendering. One listener re-renders only a changed
 * column's total cell through columnToInputMap. Another rebuilds all cells when the column tree's
 * children change. setHeaderWidth and setScrollLeft act on the rendered elements, so render output
 * must already be in the document.
 */
package com.cydevia.alm.tracker.web.js.internal.timeMatrix;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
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

public abstract class BottomTotalTimeMatrixPanel<R, C> extends HTMLJsContainerWidget {

    private JSMatrixRowColModel<R, C> model;
    private String cellCss;
    private String containerId;
    private TableElement container;
    private String headerId;
    private TableCellElement header;
    private JSSplitter vertSplitter;
    private String cellsId;

    private DivElement cells;

    /**
     * Pixel height shared by the outer table, the splitter cell and the cells div.
     */
    private int headerHeight = 30;

    private int headerWidth = 100;

    /**
     * Maps each column node to the DOM id of its total cell from the latest render. renderCells
     * fills it and updateContent resets it.
     */
    private Map<JTreeModelNode<C>, String> columnToInputMap;

    public abstract void renderCell(IHTMLJsBuilder builder, JTreeModelNode<C> col);

    public BottomTotalTimeMatrixPanel(JSMatrixRowColModel<R, C> model, String cellCss, int headerWidth) {
        this.model = model;

        // A null cellCss falls back to the time matrix column header style.
        if (cellCss != null) {
            this.cellCss = cellCss;
        } else {
            this.cellCss = TimeMatrix.css().ColHeaderStyle();
        }

        this.columnToInputMap = new HashMap<JTreeModelNode<C>, String>();
        this.headerWidth = headerWidth;

        // listeners
        model.addListener(new JSMatrixRowColModel.IListener<R, C>() {

            @Override
            public void cellChanged(JTreeModelNode<R> row, JTreeModelNode<C> col) {
                // Does nothing until the strip has been rendered. A column that is not in the map
                // gives a null id, and a missing cell is skipped.
                if (getJDOM() != null) {
                    IHTMLJsBuilder builder = new HTMLBuilder();
                    renderCell(builder, col);
                    TableCellElement domTd = (TableCellElement) Document.get().getElementById(columnToInputMap.get(col));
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

            @Override
            public void cellClicked(JTreeModelNode row, JTreeModelNode col) {
            }
        });

        // add the vertical splitter
        vertSplitter = new JSSplitter(true, null, null, null);
        registerChild(vertSplitter);

        model.getColumnModel().addModelListener(new JTreeModel.DefaultTreeModelListener<C>() {
            @Override
            public void childrenSet(JTreeModelNode<C> node, List<JTreeModelNode<C>> oldChildren) {
                updateContent();
            }
        });
    }

    @Override
    public void render(IHTMLJsBuilder builder) {

        // The cached elements are cleared because this render issues new ids. The getters then
        // look up the new elements on next use.
        container = null;
        containerId = builder.appendTable("0", "0", JSMatrix.css().Css(), "height:" + headerHeight + "px", true, null);
        builder.appendElementStart("tr", null, null, null);

        header = null;
        headerId = builder.appendElementStart("td", null, "width:" + headerWidth + "px;text-align:center;vertical-align:middle;" + "font-weight:bold;", null, true, null);
        builder.appendText(Localization.getString("definition.total"));
        builder.appendElementEnd("td");

        // append the vertical separator
        builder.appendElementStart("td", null, "vertical-align:top;" + "height:" + headerHeight + "px;" + "width:" + vertSplitter.getSize() + "px;" + "font-size:0px", null, false, null);
        vertSplitter.render(builder);
        vertSplitter.setRootObjectID(headerId);
        builder.appendElementEnd("td");

        builder.appendElementStart("td", null, "width:100%;" + "vertical-align:middle;", null);

        this.cells = null;
        this.cellsId = builder.appendElementStart("div", JSMatrix.css().ColumnHeaders(), "height:" + headerHeight + "px", null, true, null);
        renderCells(builder);
        builder.appendElementEnd("div");

        builder.appendElementEnd("td");

        builder.appendElementEnd("tr");
        builder.appendElementEnd("table");
    }

    /**
     * Looks up the element by id once and caches it. It stays null until the rendered HTML is in
     * the document.
     */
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

    private void updateContent() {
        // reinit the column to cell id map
        columnToInputMap = new HashMap<JTreeModelNode<C>, String>();
        if (getJDOM() != null) {
            IHTMLJsBuilder builder = new HTMLBuilder();
            renderCells(builder);
            getCells().setInnerHTML(builder.toString());
        }
    }

    private void renderCells(IHTMLJsBuilder builder) {

        // Only the column root's direct children get a total cell, in the model's order.
        List<JTreeModelNode<C>> columns = model.getColumnModel().getRootNode().getChildren();

        builder.appendTable("0", "0", JSMatrix.css().HeadersTable(), null, false, null);
        builder.appendElementStart("tr", null, null, null, false, null);

        // create a total cell for each column
        for (JTreeModelNode<C> node : columns) {

            String cellId = builder.appendElementStart("td", cellCss.toString(), null, null, true, null);
            columnToInputMap.put(node, cellId);
            renderCell(builder, node);
            builder.appendElementEnd("td");
        }

        // Two empty cells pad the row after the totals: a fixed 50px cell and a filler that takes
        // the rest of the width.
        builder.appendElementStart("td", null, "width:50px", null, false, null);
        builder.appendElementEnd("td");
        builder.appendElementStart("td", null, "width:100%", null, false, null);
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

    public void setHeaderWidth(int width) {
        // Stores the width for later renders and also applies it to the live header cell.
        this.headerWidth = width;
        getHeader().getStyle().setWidth(width, Style.Unit.PX);
    }

    public void setScrollLeft(int scrollLeft) {
        // Shifts the totals div horizontally by scrollLeft pixels.
        getCells().setScrollLeft(scrollLeft);
    }
}
