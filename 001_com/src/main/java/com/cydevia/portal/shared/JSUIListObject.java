/*
 * Adds the added, removed and adding-row flags to the key/value object inherited from JSUIObject.
 * equals requires the parent's equality plus the same three flags. copyValuesTo copies the flags
 * after the parent's values, so subclass myClone implementations can build a full copy by calling
 * it. The static methods give the CSS class names used by table rendering.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSListItem;

import java.util.Map;

public abstract class JSUIListObject extends JSUIObject implements IJSListItem {

    protected boolean added;
    protected boolean removed;
    protected boolean addingRow;

    public JSUIListObject() {
    }

    public JSUIListObject(String uri, Map map) {
        super(uri, map);
    }

    @Override
    public abstract Object myClone();

    @Override
    public void setAdded(boolean value) {
        added = value;
    }

    @Override
    public boolean isAdded() {
        return added;
    }

    @Override
    public void setRemoved(boolean value) {
        removed = value;
    }

    @Override
    public boolean isRemoved() {
        return removed;
    }

    @Override
    public boolean equals(Object object) {
        // Compares against any IJSListItem, not only this class. A null or non-list-item argument
        // ends up false, either through the short-circuit on superResult or through the caught
        // exception.
        boolean superResult = super.equals(object);
        try {
            IJSListItem o = (IJSListItem) object;

            if (superResult && isAdded() == o.isAdded() && isRemoved() == o.isRemoved() && isAddingRow() == o.isAddingRow()) {
                return true;
            }
        } catch (Exception e) {
        }
        return false;
    }

    /**
     * Copies the parent's state first, then the three flags through their setters.
     */
    protected void copyValuesTo(JSUIListObject jsListItem) {
        super.copyValuesTo(jsListItem);
        jsListItem.setAdded(this.isAdded());
        jsListItem.setRemoved(this.isRemoved());
        jsListItem.setAddingRow(this.isAddingRow());
    }

    @Override
    public boolean isAddingRow() {
        return addingRow;
    }

    @Override
    public void setAddingRow(boolean value) {
        addingRow = value;
    }
    
    public static String getDataTableRowStyle() {
        return "cydevia-TableDataRow";
    }

    public static String getDataTableHeaderStyle() {
        return "cydevia-TableDataHeader";
    }    
}
