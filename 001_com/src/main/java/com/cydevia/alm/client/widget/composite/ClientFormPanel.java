/*
 * Builds a two-column form on a GWT Grid, one row per entry, with the label in column 0 and the
 * field widget in column 1. add appends a row and returns its index. replace and setRequired later
 * use that index to find the same row, so callers must keep it. Rows and cells are styled with
 * fixed class names under the cydevia-FormPanel prefix.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.gwt.dom.client.Document;
import com.google.gwt.dom.client.SpanElement;
import com.google.gwt.user.client.Element;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedFormPanel;

import org.jetbrains.annotations.NotNull;

public class ClientFormPanel extends AbstractClientWidget<SharedFormPanel>  implements SharedFormPanel, ClientWidget<SharedFormPanel> {
    /**
     * Added to both cells of a row, so styles can mark the label and the widget together.
     */
    private static final String CLASS_NAME_REQUIRED = "cydevia-FormPanel-required";
    private final Grid grid = new Grid();

    public ClientFormPanel() {
        this.grid.setCellPadding(0);
        this.grid.setCellSpacing(0);
        // Starts with zero rows and two columns; rows are created only by add.
        this.grid.resize(0, 2);
        this.grid.setStylePrimaryName("cydevia-FormPanel");
    }
    
    @Override
    @NotNull
    public Widget getGwtWidget() {
        return this.grid;
    }

    @Override
    public int add(@NotNull String label, @NotNull SharedWidget<?> widget) {
        // The new row goes after the existing ones, so the first add returns 0 and the third
        // returns 2.
        int index = this.grid.getRowCount();
        this.grid.insertRow(index);
        this.grid.getCellFormatter().setStylePrimaryName(index, 0, "cydevia-FormPanel-label");
        this.grid.getCellFormatter().setStylePrimaryName(index, 1, "cydevia-FormPanel-widget");
        this.setupLabel(index, label);
        this.grid.setWidget(index, 1, this.getGwtWidget(widget));
        return index;
    }

    @Override
    @NotNull
    public SharedFormPanel replace(int index, @NotNull String label, @NotNull SharedWidget<?> widget) {
        this.setupLabel(index, label);
        this.grid.setWidget(index, 1, this.getGwtWidget(widget));
        return this;
    }

    private void setupLabel(int index, @NotNull String label) {
        Element labelElement = this.grid.getCellFormatter().getElement(index, 0);
        labelElement.removeAllChildren();
        // A blank or whitespace-only label leaves an empty text node. Otherwise the cell gets a
        // span holding an asterisk, followed by the text with a colon, so "Name" renders as
        // *Name:.
        if (StringUtils.isEmptyTrimmed(label)) {
            labelElement.appendChild(Document.get().createTextNode(""));
        } else {
            SpanElement span = Document.get().createSpanElement();
            span.setClassName("cydevia-FormPanel-labelRequiredIndicator");
            span.setInnerText("*");
            labelElement.appendChild(span);
            labelElement.appendChild(Document.get().createTextNode(label + ":"));
        }
    }

    @Override
    @NotNull
    public SharedFormPanel setRequired(int index, boolean required) {
        if (required) {
            this.grid.getCellFormatter().addStyleName(index, 0, CLASS_NAME_REQUIRED);
            this.grid.getCellFormatter().addStyleName(index, 1, CLASS_NAME_REQUIRED);
        } else {
            this.grid.getCellFormatter().removeStyleName(index, 0, CLASS_NAME_REQUIRED);
            this.grid.getCellFormatter().removeStyleName(index, 1, CLASS_NAME_REQUIRED);
        }
        return this;
    }

}
