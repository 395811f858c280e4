/*
 * Wraps one shared table row as the JS UI object the tree table stores in its nodes. Only getRowID
 * and getValue forward to the row. Every other overridden method throws
 * UnsupportedOperationException, so the table code that uses these objects can rely only on the
 * row ID and the column values.
 */
package com.cydevia.alm.client.widget.table;

import com.cydevia.alm.shared.widget.table.SharedTableRow;
import com.cydevia.portal.shared.JSUIObject;
import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.html.IHTMLBuilder;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class WrappedJSUIObject extends JSUIObject {
    private static final long serialVersionUID = 1L;
    
    @NotNull
    private SharedTableRow row;

    public WrappedJSUIObject(@NotNull SharedTableRow row) {
        this.row = row;
    }
    
    @NotNull
    public String getRowID() {
        return row.getRowID();
    }

    @SuppressWarnings("boxing")
    @Override
    public Object getValue(String id) {
        // The row renders the column to HTML. A null rendering gives a null value, and any other
        // string is wrapped in a JSText.
        String htmlValue = row.renderColumn(id);
        return htmlValue!=null?new JSText(htmlValue, true, false):null;
    }

    @Override
    public Object cloneForRendering() {
        // This method and all the overrides below throw, so any path that calls them fails at
        // runtime.
        throw new UnsupportedOperationException();
    }

    @SuppressWarnings("rawtypes")
    @Override
    public List getFieldIdsForRendering() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getPrototypeName() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getLabel() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getIconUrl() {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getTooltip() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void render(IHTMLBuilder builder, boolean addLinks, boolean showTooltips) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renderTableStart(IHTMLBuilder builder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void renderTableEnd(IHTMLBuilder builder) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Object myClone() {
        throw new UnsupportedOperationException();
    }
    
}
