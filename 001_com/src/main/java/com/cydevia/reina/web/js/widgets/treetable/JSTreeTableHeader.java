/*
 * Renders one resizable column header of a tree table as a div holding a one-row table: a content
 * cell, an optional sorting-icon cell and a splitter cell. The header is either written into a
 * shared builder by render or built as a detached element by createAndRender. DOM elements are
 * found by the ids the builder returns and are cached in fields. handleEvent sends clicks outside
 * the splitter to sorting, and other events on the splitter cell to the splitter's drag handling.
 * Sorting state lives in the column model, whose first sorting column gets the icon.
 */
package com.cydevia.reina.web.js.widgets.treetable;

import com.google.gwt.dom.client.DivElement;
import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.user.client.Event;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.HTMLJsContainerWidget;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.List;

public class JSTreeTableHeader extends HTMLJsContainerWidget {

    private DivElement cell;

    private String cellId;

    private JSTreeTableHeaderRow headerRow;

    private JSTableColumnModel column;

    private JSTableSplitter tableSplitter;

    private String sortingCellId;

    private TableCellElement sortingCell;
    
    private boolean rendered;
    
    private String toolTip;

    /**
     * Shared by all instances, so createAndRender gives ids ADDED_HEADER0, ADDED_HEADER1 and so
     * on, one per call.
     */
    private static int addCellId = 0;

    public JSTreeTableHeader(final JSTreeTableHeaderRow headerRow, final JSTableColumnModel column) {
        super();
        this.headerRow = headerRow;
        this.column = column;
    }

    /**
     * Looks up the rendered cell element; does not create it if it does not exist.
     */
    private DivElement getCell() {
        // Lookup by id happens only after render has run; createAndRender sets cell itself.
        if (rendered && cell == null) {
            cell = (DivElement) Document.get().getElementById(cellId);
        }

        return cell;
    }

    /**
     * Sorting is not always rendered.
     */
    private TableCellElement getSortingCell() {
        // A non-sortable column has a null sortingCellId, so this stays null and callers skip the
        // icon update.
        if (sortingCell == null && sortingCellId != null) {
            sortingCell = (TableCellElement) Document.get().getElementById(sortingCellId);
        }
        return sortingCell;
    }

    protected void updateSortingIcon() {
        if (getSortingCell() != null) {
            // The class switches between cellSorting and cellSortingHidden, and the icon is
            // written or cleared to match whether this column is the first sort column.
            sortingCell.setClassName(getSortingCellClass());
            if (isFirstSortColumn()) {
                HTMLBuilder builder = new HTMLBuilder();
                renderSortingIcon(builder);
                sortingCell.setInnerHTML(builder.toString());
            } else {
                sortingCell.setInnerHTML("");
            }
        }
    }

    @Override
    public Element getJDOM() {
        return getCell();
    }

    protected String getId() {
        return cellId;
    }

    protected DivElement createAndRender() {
        cell = Document.get().createDivElement();
        // The builder is not used here, so the id comes from the static counter rather than from
        // appendElementStart.
        cellId = new StringBuilder("ADDED_HEADER").append(addCellId).toString();
        cell.setId(cellId);
        addCellId++;
        cell.setClassName("JSTreeTableHeader");
        cell.getStyle().setWidth(getHeaderWidth(), Style.Unit.PX);
        HTMLBuilder builder = new HTMLBuilder();
        renderContent(builder);
        cell.setInnerHTML(builder.toString());
        return cell;
    }

    @Override
    public void render(IHTMLJsBuilder builder) {
        // The cached element is dropped; it is looked up again by id after rendering.
        cell = null;
        // The title and unSelectable attributes are written only when a tooltip is set. The
        // returned id is kept so that getCell can find the div after the HTML is inserted.
        cellId = builder.appendElementStart("div", "JSTreeTableHeader", new StringBuilder("width:")
            .append(getHeaderWidth()).append("px").toString(), (toolTip==null?"":new StringBuilder("title='")
            .append(toolTip).append("' ").append("unSelectable='on'").toString()), true, null);

        renderContent(builder);
        builder.appendHTML("</div>");
        rendered = true;
    }

    private int getHeaderWidth() {
        // One pixel is added to the column width, so a 120px column gives a 121px header.
        return column.getWidth() + 1;
    }

    protected void renderContent(IHTMLJsBuilder builder) {

        builder.appendTable("0", "0", "contentTable", null);
        builder.appendHTML("<tr>");
        builder.appendElementStart("td", null, null, null);

        // headerContent div

        String cellContentId = builder.appendElementStart("div", "headerContent", "text-overflow: ellipsis;",
            "unSelectable='on'", true, null);
        column.renderColumnHeader(builder);
        builder.appendHTML("</div>");

        // headerContent div

        builder.appendHTML("</td>");

        // sorting cell

        sortingCell = null;
        if (column.sortable) {
            sortingCellId = builder.appendElementStart("td", getSortingCellClass().toString(), null, null, true, null);
            renderSortingIcon(builder);
            builder.appendHTML("</td>");
        } else {
            sortingCellId = null;
        }

        // columnSplitter

        builder.appendElementStart("td", "cellSplitter", null, null);

        // The splitter is created once and reused across re-renders. Only its target box id is
        // refreshed, so that it resizes the new headerContent div.
        if (tableSplitter == null) {
            tableSplitter = new JSTableSplitter(this, null, column, headerRow.getTable());
        }
        tableSplitter.setPrevPartBoxId(cellContentId);
        tableSplitter.render(builder);

        builder.appendHTML("</td></tr></table>");
    }

    private String getSortingCellClass() {
        return isFirstSortColumn() ? "cellSorting" : "cellSortingHidden";
    }

    private void renderSortingIcon(IHTMLJsBuilder builder) {
        if (isFirstSortColumn()) {
            String src = column.ascendingSort ? "/cydevia/ria/images/treetable/ascending.gif"
                    : "/cydevia/ria/images/treetable/descending.gif";
            String title = column.ascendingSort ? Localization.getString("field.sort.ascending") : Localization
                .getString("field.sort.descending");
            builder.appendImage(src, "sortingIcon", null, title);
        }
    }

    private boolean isFirstSortColumn() {
        List<JSTableColumnModel> sortingColumns = column.getColumnsModel().sortingColumns();
        // The check compares identity with the head of the sorting list. An empty list means no
        // column shows the icon.
        if (sortingColumns.size() > 0 && sortingColumns.get(0) == column) {
            return true;
        }
        return false;
    }

    protected void handleEvent(Event event, List<Element> nodes, boolean click) {
        TableCellElement target;
        // The fifth-from-last node is taken as the clicked table cell. The splitter cell has index
        // 2 when a sorting cell exists and index 1 otherwise, so a click on any other cell sorts.
        if (click && nodes.size() > 4) {
            if (headerRow.isSidebarOpen("variants") || headerRow.isSidebarOpen("prioritization")) {
                return;
            }
            target = (TableCellElement) nodes.get(nodes.size() - 5);
            int index = target.getCellIndex();
            if (sortingCellId == null && index != 1 || sortingCellId != null && index != 2) {
                handleClick();
                return;
            }
        }
        // Events that are not clicks start a splitter drag only when they land on the splitter
        // cell.
        if (nodes.size() > 4 && !click) {
            target = (TableCellElement) nodes.get(nodes.size() - 5);
            int index = target.getCellIndex();
            if (sortingCellId == null && index == 1 || sortingCellId != null && index == 2) {
                tableSplitter.handleMouseDown(event);
            }
        }
    }

    protected void setWidth(int width) {
        if (getCell() != null) {
            getCell().getStyle().setWidth(width, Style.Unit.PX);
        }
    }

    private void handleClick() {
        if (column.sortable) {
            JSTableColumnsModel columnsModel = headerRow.getTable().getColumnsModel();
            List<JSTableColumnModel> sortingColumns = columnsModel.sortingColumns();
            // Clicking the primary sort column flips its direction. Any other sortable column is
            // set to descending and inserted at the front of the list, which makes it the primary
            // key before listeners are notified.
            if (isFirstSortColumn()) {
                column.setAscendingSort(!column.isAscendingSort());
            } else {
                column.setAscendingSort(false);
                sortingColumns.add(0, column);
            }
            columnsModel.fireSortingChanged();
        }
    }

    public void columnHeaderChanged() {
        // The inner content is rebuilt, which also assigns a new sortingCellId and a new splitter
        // target id.
        if (getCell() != null) {
            HTMLBuilder builder = new HTMLBuilder();
            renderContent(builder);
            getCell().setInnerHTML(builder.toString());
        }
    }

	public void setTooltip(String toolTip) {
		this.toolTip=toolTip;
		if(getCell() != null) {
		    // A null tooltip is written as an empty title, which removes the hover text from the
		    // live element.
		    cell.setTitle(toolTip==null?"":toolTip);
		}
	}
    
	@Override
	public void unregistered() {
	    // The cached elements are dropped, but rendered stays true, so a later getCell looks the
	    // div up again by cellId.
	    cell = null;
	    sortingCell = null;
	    super.unregistered();
	}
    
    
}
