/*
 * A table column that carries display state (visibility, width, sorting, highlight, alignment) and
 * notifies its owning columns model of changes. Subclasses supply the id and the rendering of
 * header and cells. Equality and hash code depend only on the id.
 */
package com.cydevia.reina.web.js.widgets.treetable;

import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.js.html.IHTMLJsBuilder;
import com.cydevia.reina.web.js.widgets.IHTMLJsContainerWidget;

public abstract class JSTableColumnModel<T> {
    public static final String ALIGN_LEFT = "left";
    public static final String ALIGN_CENTER = "center";
    public static final String ALIGN_RIGHT = "right";

    /**
     * Receives the change events; the setters that notify it need it to be non-null.
     */
    protected JSTableColumnsModel<T> columnsModel;
    protected boolean visible;
    protected boolean ascendingSort;
    protected boolean sortable;
    protected int width;
    protected boolean highLight;
    private String align;

    public JSTableColumnModel(
        JSTableColumnsModel<T> columnsModel,
        boolean visible,
        boolean sortable,
        boolean ascendingSort,
        int defaultWidth,
        boolean highLight,
        String align
    ) {
        this.columnsModel = columnsModel;
        this.visible = visible;
        this.sortable = sortable;
        this.ascendingSort = ascendingSort;
        this.width = defaultWidth;
        this.highLight = highLight;
        this.align = align;
    }

    public abstract String getId();

    public abstract void renderColumnHeader(IHTMLJsBuilder builder);

    public abstract void renderColumnValue(IHTMLJsBuilder builder, T model, IHTMLJsContainerWidget w);

    public JSTableColumnsModel<T> getColumnsModel() {
        return this.columnsModel;
    }

    public boolean isAscendingSort() {
        return this.ascendingSort;
    }

    /**
     * The sort-direction event fires only when this column is one of the columns model's sorting
     * columns; otherwise the new value is just stored.
     */
    public void setAscendingSort(boolean ascendingSort) {
        this.ascendingSort = ascendingSort;
        if (columnsModel.sortingColumns().contains(this)) {
            this.columnsModel.fireColumnSortingDirectionChanged(this);
        }
    }

    public boolean isVisible() {
        return this.visible;
    }

    public String getAlign() {
        return this.align;
    }

    /**
     * An event fires only on an actual change: setting true on a visible column does nothing.
     */
    public void setVisible(boolean visible) {
        if (this.visible != visible) {
            this.visible = visible;
            this.columnsModel.fireColumnVisibilityChanged(this);
        }
    }

    public boolean isSortable() {
        return this.sortable;
    }

    public boolean isHighLight() {
        return this.highLight;
    }

    /**
     * Unlike setVisible, this notifies on every call, even when the width is unchanged.
     */
    public void setWidth(int width) {
        this.width = width;
        columnsModel.fireColumnWidthChanged(this);
    }

    public int getWidth() {
        return this.width;
    }

    /**
     * Sends no notification to the columns model.
     */
    public void setSortable(boolean sortable) {
        this.sortable = sortable;
    }

    @Override
    public int hashCode() {
        // A null id hashes to 0. This agrees with equals, because equal ids give equal hashes.
        String id = getId();
        return id != null ? id.hashCode() : 0;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof JSTableColumnModel) {
            JSTableColumnModel that = (JSTableColumnModel) obj;

            String id = this.getId();
            // A column with a null or empty id equals only itself. Otherwise any column with the
            // same id is equal, even one of a different subclass.
            if (!StringUtils.isEmpty(id)) {
                return ObjectUtils.areEqual(id, that.getId());
            } else {
                return this == that;
            }
        } else {
            return false;
        }
    }

}
