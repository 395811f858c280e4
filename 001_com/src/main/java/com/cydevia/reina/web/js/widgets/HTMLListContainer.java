/*
 * Lays child widgets out vertically as single-cell rows of an HTML table and keeps that table in
 * step as widgets are added or removed. render writes the whole table through the builder and
 * records its id. Later add and remove calls update the widgets list and, if the table is found in
 * the document, insert or delete the row at the same index, so row n holds widget n. Rows added
 * after render are rendered on their own into an HTML string from the client UI context's builder.
 */
package com.cydevia.reina.web.js.widgets;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.NodeList;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.google.gwt.dom.client.TableSectionElement;
import com.cydevia.alm.client.ClientUiContext;
import com.cydevia.alm.shared.api.utils.html.impl.HtmlBuilder;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;

import java.util.ArrayList;
import java.util.List;

public class HTMLListContainer extends HTMLJsContainerWidget {
    
    /**
     * Written verbatim as the table's cellSpacing attribute value.
     */
    private String spacing;
    private String className;
    private String style;
    
    /**
     * Order here matches the table's row order.
     */
    private List<IHTMLJsWidget> widgets = new ArrayList<IHTMLJsWidget>();
    private String tableId;
    /**
     * Cached table element, cleared at each render.
     */
    private TableElement table;
    
    
    /*  ---------------------------------------------------
     *   Constructor
     * ------------------------------------------------------
     */


    public HTMLListContainer(String spacing, String className, String style) {
        this.spacing = spacing;
        this.className = className;
        this.style = style;
    }
    
    /*  ---------------------------------------------------
     *  Setup
     * ------------------------------------------------------
     */
        
    public void addWidget(IHTMLJsWidget widget) {
        addWidgetAtIndex(widget, widgets.size());
    }
    
    /**
     * A null reference inserts at the front; a reference not in the list gives index -1 + 1 = 0,
     * so it also goes to the front.
     */
    public void addWidgetAfterWidget(IHTMLJsWidget newWidget, IHTMLJsWidget referenceWidget) {
        int newWidgetIndex = 0;
        if (referenceWidget != null){
            newWidgetIndex = getWidgetIndex(referenceWidget) + 1;
        }
        addWidgetAtIndex(newWidget, newWidgetIndex);
        
    }

    private void addWidgetAtIndex(IHTMLJsWidget newWidget, int newWidgetIndex) {
        registerChild(newWidget);
        // List and table use the same index so rows stay aligned with widgets.
        widgets.add(newWidgetIndex, newWidget);
        addRowToTable(newWidget, newWidgetIndex);
    }
    
    /**
     * Widgets not in the list are ignored.
     */
    public void removeWidget(IHTMLJsWidget widget) {
        int index = getWidgetIndex(widget);
        if (index >= 0) {
            widgets.remove(index);
            removeFromTable(index);
        }
    }

    private void removeFromTable(int index) {
        if (getTable() != null) {
            getTable().deleteRow(index);
        }
    }

    private void addRowToTable(IHTMLJsWidget newWidget, int newWidgetIndex) {
        // Before render, or while the table is not in the document, only the list changes and the
        // next render writes the row.
        if (getTable() == null) {
            return;
        }
        // e.g. inserting at index 2 into three rows makes the new widget the third row.
        TableRowElement row = getTable().insertRow(newWidgetIndex);
        TableCellElement cell = row.insertCell(0);
        cell.setInnerHTML(renderWidget(newWidget));
    }

    private String renderWidget(IHTMLJsWidget widget) {
        // The builder is cast to IHTMLJsBuilder, so what gwt() returns must implement that
        // interface.
        HtmlBuilder builder = ClientUiContext.getInstance().createHtmlBuilderFor().gwt();
        widget.render((IHTMLJsBuilder) builder);
        return builder.toString();
    }

    
    /*  ---------------------------------------------------
     *  Getters
     * ------------------------------------------------------
     */
    
    private int getWidgetIndex(IHTMLJsWidget widget) {
        // Matches by reference rather than equals, so the first occurrence of that exact instance
        // is found; null or absent widgets give -1.
        if (widget == null) {
            return -1;
        }
        for (int i = 0; i < widgets.size(); i++) {
            if (widget == widgets.get(i)) {
                return i;
            }
        }
        return -1;
    }
    
    
    /*  ---------------------------------------------------
     *  Logic
     * ------------------------------------------------------
     */
    
    public void render(IHTMLJsBuilder builder) {
        table = null;
        // Padding is fixed at 0; the returned id lets getTable find this table later.
        tableId = builder.appendElementStart("table", className, style, "cellPadding=\"0\" cellSpacing=\""+spacing+"\"", true, null);
        for (IHTMLJsWidget widget : widgets) {
            builder.appendHTML("<tr><td>");
            widget.render(builder);
            builder.appendHTML("</td></tr>");
        }
        builder.appendHTML("</table>");
    }
    
    /**
     * Finds the table by the id from the last render; a missing element is not cached, so the
     * lookup repeats until the table is in the document.
     */
    private TableElement getTable() {
        if (table == null) {
            Element elementById = Document.get().getElementById(tableId);
            if (elementById != null) {
                table = TableElement.as(elementById);
            }
        }
        return table;
    }
    
    public void removeAllWidgets() {
        // Removing every tbody drops all rows at once instead of deleting them one by one.
        if (!widgets.isEmpty() && getTable() != null) {
            NodeList<TableSectionElement> bodies = getTable().getTBodies();
            for(int i=0;i<bodies.getLength();i++){
                bodies.getItem(i).removeFromParent();
            }
        }
        // Children are unregistered and the list cleared even when the table is not in the
        // document.
        unRegisterChildren(widgets);
        widgets.clear();
    }
    
}
