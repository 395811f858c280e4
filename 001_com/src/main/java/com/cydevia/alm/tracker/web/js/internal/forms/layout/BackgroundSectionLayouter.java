/*
 * Builds a two-column form section: one HTML table inside a div with a background style, and a row
 * holding a label cell and a content cell for each field that has a widget. render(section,
 * builder, client) collects the widgets and caches HTML fragments, then render(builder) writes
 * them. After that, the table is found in the page by the id captured in initialize, and
 * requiredChanged, visibilityChanged, alignTo and the lookups work on that live table. render
 * writes one row per widget in list order, and every lookup by field id relies on that.
 */
package com.cydevia.alm.tracker.web.js.internal.forms.layout;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.Element;
import com.google.gwt.dom.client.Style;
import com.google.gwt.dom.client.TableCellElement;
import com.google.gwt.dom.client.TableElement;
import com.google.gwt.dom.client.TableRowElement;
import com.cydevia.alm.portal.web.shared.layouts.sections.BackgroundSection;
import com.cydevia.portal.js.viewers.forms.AbstractForm;
import com.cydevia.portal.js.viewers.forms.AbstractFormLayouter;
import com.cydevia.portal.js.viewers.forms.PreviewBox;
import com.cydevia.reina.web.js.css.CssFonts;
import com.cydevia.reina.web.js.html.HTMLBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsWidget;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;
import com.cydevia.reina.web.shared.util.Logger;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BackgroundSectionLayouter extends PreviewBox implements IJSLayouter<BackgroundSection> {
// ------------------------------ FIELDS ------------------------------
    private AbstractForm form;
    /**
     * Prepended to a label when the field is required, at render time and whenever a callback
     * rebuilds the label.
     */
    public static final String REQUIRED_ASTERISK = "<span style=\"color:red\">*</span>";

    private static final String DEFAULT_BACKGROUND_STYLE = "background:url('/cydevia/ria/images/backgrounds/preview_table_node.png') no-repeat;" +
            "padding-top:2px;padding-left:2px;padding-right:15px;margin-top:3px;"; 
    /**
     * Opening div and table, kept per instance because it embeds this section's width and table
     * id; it is built only once, so the width from the first render sticks.
     */
    public String html0;
    /**
     * Shared by all instances and holding no per-section data: html1 opens a row and its name
     * cell, html2 closes the name cell, html3 closes the content cell and the row, and html4
     * closes the table and the div.
     */
    public static String html1;
    public static String html2;
    public static String html3;
    public static String html4;
    public String id;
    /**
     * Cached live table element; each render sets it back to null, so the next lookup finds the
     * newly written markup rather than a replaced element.
     */
    private TableElement table;
    @NotNull
    private final String backgroundStyle;

// --------------------------- CONSTRUCTORS ---------------------------
    public BackgroundSectionLayouter() {
        this(DEFAULT_BACKGROUND_STYLE);
    }

    /**
     * The style is never null after this, but a non-empty custom style should end in a semicolon,
     * since initialize joins it to min-width without a separator.
     */
    public BackgroundSectionLayouter(@Nullable String backgroundStyle) {
        this.backgroundStyle = backgroundStyle != null ? backgroundStyle : ""; 
    }

// -------------------------- OTHER METHODS --------------------------

    @Override
    public void render(BackgroundSection section, IHTMLBuilder builder, ILayoutClient client) {
        this.form = client.getForm();
        initialize(section.getWidthInPx());
        
        for (String fieldId : section.getFields()) {
            if (client.hasWidgetForField(fieldId)) {
                IHTMLJsWidget widget = client.getWidgetForField(fieldId);
                addWidget(widget);
            }
        }

        // Having no widgets is expected only for an empty section; otherwise the assertion logs
        // the section. Either way, render(builder) below writes nothing.
        if (widgets.size() == 0) {
            Logger.assertLog(section.isEmpty(),  "non empty section has no fields" + section.toString());
        }

        render(builder);
    }
    
    @Override
    public void render(IHTMLBuilder builder) {
        if (widgets.isEmpty()) {
            return;
        }
        this.table = null;
        builder.appendHTML(html0);
        for (int i = 0; i < widgets.size(); i++) {
            AbstractFormLayouter.FieldWidget widget = (AbstractFormLayouter.FieldWidget) widgets.get(i);
            builder.appendHTML(html1);
            // The tooltip is escaped because it sits inside a double-quoted attribute; this span
            // is the name cell's last child, which getFieldNameContainer returns.
            builder.appendElementStart("span", null, null, "title=\"" + builder.escapeForAttribute(widget.fieldTooltip) + "\"");
            builder.appendHTML(form.isFieldRequired(widget.fieldId) ? REQUIRED_ASTERISK : "");
            builder.appendHTML(widget.fieldLabel2);
            builder.appendElementEnd("span");
            builder.appendHTML(html2);

            // A non-null message turns the content cell into a nested table with a warning icon
            // before the widget. The FIELD_ id always ends up on the cell that directly holds the
            // widget, either this one or the inner one.
            String message = form.getFieldMessage(widget.fieldId);
            builder.appendElementStart(
                    "td", "cydevia-SectionLayouterContentCell",
                    null,
                    message == null ? "id=\"FIELD_" + widget.fieldId + "\"" : null);

            if (message != null) {
                builder.appendTable("0", "0", null, "width:100%");
                builder.appendElementStart("tr", null, null, null);
                builder.appendElementStart("td", CssFonts.css().basic(), "width:10px;", null);
                builder.appendImage("/cydevia/ria/images/warning.gif", null, "vertical-align:middle;", message);
                builder.appendElementEnd("td");
                builder.appendElementStart("td", null, "width:95%;padding-left:5px", "id=\"FIELD_" + widget.fieldId + "\"");
                widget.render(builder);
                builder.appendElementEnd("td");
                builder.appendElementEnd("tr");
                builder.appendElementEnd("table");
            } else {
                widget.render(builder);
            }
            builder.appendHTML(html3);
        }
        builder.appendHTML(html4);
    }

    /**
     * Sets every row's name cell to the given pixel width and fixes the table layout so the
     * columns keep it; for example, 120 gives each label cell width:120px. Does nothing before the
     * table is in the page.
     */
    public void alignTo(int width) {
        getTable();
        if (table != null && table.getRows() != null) {
            // align left column to some set (so all left column widths are equal)
            for (int i = 0; i < table.getRows().getLength(); i++) {
                TableRowElement tr = table.getRows().getItem(i);
                TableCellElement nameCell = tr.<TableCellElement>getCells().getItem(0);
                if (nameCell != null) {
                    nameCell.getStyle().setWidth(width, Style.Unit.PX);
                }
            }
            setTableLayout(table.getStyle(), "fixed");
        }
    }

    private native void setTableLayout(Style style, String fixed) /*-{
        style.tableLayout = fixed;
    }-*/;

    /**
     * Returns the rendered pixel width of the first row's name cell, which stands for the whole
     * label column since cells in one column share a width; 0 when the table is not in the page or
     * has no rows.
     */
    public int getMaxFieldWidth() {
        getTable();
        if (table != null && table.getRows() != null && table.getRows().getLength() > 0) {
            TableCellElement td = table.getRows().getItem(0).getCells().getItem(0);
            int currentWidth = td.getOffsetWidth();
            return currentWidth;
        }
        return 0;
    }

    /**
     * Updates the required asterisk in the field's label.
     */
    @Override
    public void requiredChanged(BackgroundSection section, String fieldId) {
        // Acts only when the field belongs to this section and both its label span and widget are
        // found; the span's content is rebuilt from the stored label, not edited in place.
        if (section.getFields().contains(fieldId)) {
            Element container = getFieldNameContainer(fieldId);
            if (container != null) {
                AbstractFormLayouter.FieldWidget widget = getWidgetByFieldId(fieldId);
                if (widget != null) {
                    if (form.isFieldRequired(fieldId)) {
                        container.setInnerHTML(REQUIRED_ASTERISK + widget.fieldLabel2);
                    } else {
                        container.setInnerHTML(widget.fieldLabel2);
                    }
                }
            }
        }
    }

    /**
     * Hiding sets the row's style to display:none. Showing removes the style attribute again and
     * rebuilds the label, so the asterisk matches the current required state.
     */
    @Override
    public void visibilityChanged(BackgroundSection section, String fieldId) {
        if (section.getFields().contains(fieldId)) {
            Element container = getFieldNameContainer(fieldId);
            Element fieldRow = getFieldRow(fieldId);

            if (container != null && fieldRow != null) {
                AbstractFormLayouter.FieldWidget widget = getWidgetByFieldId(fieldId);
                boolean visible = form.isFieldVisible(fieldId);
                widget.setVisible(visible);
                if (visible) {
                    if (form.isFieldRequired(fieldId)) {
                        container.setInnerHTML(REQUIRED_ASTERISK + widget.fieldLabel2);
                    } else {
                        container.setInnerHTML(widget.fieldLabel2);
                    }

                    fieldRow.removeAttribute("style");
                } else {
                    fieldRow.setAttribute("style", "display:none;");
                }
            }
        }
    }

    /**
     * Builds the fragments only on the first call for this instance. A width of 0 or less falls
     * back to 329px; for example, 250 gives the table width:250px; the div always keeps
     * min-width:329px.
     */
    private void initialize(int widthInPx) {
        if (html0 == null) {
            HTMLBuilder builder = new HTMLBuilder();
            String widthPx = widthInPx > 0 ? String.valueOf(widthInPx) + "px" : "329px";
            builder.appendElementStart("div", null, backgroundStyle + "min-width:329px;", null);
            id = builder.appendTable("0", "0", null, "width:" + widthPx + ";", true, null);
            html0 = builder.toString();
            // The shared row fragments are built once by whichever instance initializes first.
            if (html1 == null) {
                builder.clear();
                builder.appendElementStart("tr", null, null, null);
                builder.appendElementStart("td", "cydevia-NameCell", null, null);
                html1 = builder.toString();
                builder.clear();
                builder.appendElementEnd("td");
                html2 = builder.toString();
                builder.clear();
                builder.appendElementEnd("td");
                builder.appendElementEnd("tr");
                html3 = builder.toString();
                builder.clear();
                builder.appendElementEnd("table");
                builder.appendElementEnd("div");
                html4 = builder.toString();
            }
        }
    }

    /**
     * Label span of the field's row, that is, the last child of its first cell, or null when the
     * field or the table is not found.
     */
    public Element getFieldNameContainer(String fieldId) {
        Element container = getContainerByPosition(fieldId, 0);
        return container != null ? (Element) container.getLastChild() : null;
    }

    /**
     * Row index equals widget index because render writes exactly one row per widget, in list
     * order.
     */
    public Element getFieldRow(String fieldId) {
        if (getTable() == null) {
            return null;
        }
        for (int i = 0; i < widgets.size(); i++) {
            AbstractFormLayouter.FieldWidget widget = (AbstractFormLayouter.FieldWidget) widgets.get(i);
            if (widget.fieldId.equals(fieldId)) {
                return (Element) getTable().getRows().getItem(i);
            }
        }
        return null;
    }

    /**
     * Last child node of the field's content cell: the widget's last rendered node, or the nested
     * warning table when a message was shown.
     */
    public Element getFieldContainer(String fieldId) {
        Element container = getContainerByPosition(fieldId, 1);
        return container != null ? (Element) container.getLastChild() : null;
    }

    private AbstractFormLayouter.FieldWidget getWidgetByFieldId(String fieldId) {
        for (int i = 0; i < widgets.size(); i++) {
            AbstractFormLayouter.FieldWidget widget = (AbstractFormLayouter.FieldWidget) widgets.get(i);
            if (widget.fieldId.equals(fieldId)) {
                return widget;
            }
        }
        return null;
    }

    /**
     * Position 0 is the name cell and position 1 the content cell of the row at the field's widget
     * index.
     */
    private Element getContainerByPosition(String fieldId, int position) {
        if (getTable() == null) {
            return null;
        }
        for (int i = 0; i < widgets.size(); i++) {
            AbstractFormLayouter.FieldWidget widget = (AbstractFormLayouter.FieldWidget) widgets.get(i);
            if (widget.fieldId.equals(fieldId)) {
                return (Element) getTable().getRows().getItem(i).<TableCellElement>getCells().getItem(position);
            }
        }
        return null;
    }

    /**
     * Caches the element only once it is found; while the markup is not in the document it returns
     * null and tries again on the next call.
     */
    private TableElement getTable() {
        if (table == null) {
            table = (TableElement) Document.get().getElementById(id);
        }
        return table;
    }

    /**
     * True once the rendered table can be found in the document, regardless of CSS visibility.
     */
    public boolean isVisible() {
        if (getTable() != null) {
            return true;
        }
        return false;
    }
}
