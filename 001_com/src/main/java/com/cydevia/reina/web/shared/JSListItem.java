/*
 * Base for list rows that carry three state flags (added, removed and adding row) plus an optional
 * debug id. Subclasses supply myClone and can call copyValuesTo to carry the flags into the copy;
 * equality looks only at those flags.
 */
package com.cydevia.reina.web.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class JSListItem implements IJSTestable, IJSListItem, IsSerializable
{
    private boolean added;
    private boolean removed;
    private boolean addingRow;

    @Nullable
    protected String debugId;

    public JSListItem() {
    }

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
    public boolean equals(Object o)
    {
        try
        {
            // A non-IJSListItem argument throws ClassCastException and a null one fails on the
            // first getter; both land in the catch and return false.
            IJSListItem item = (IJSListItem) o;
            // Only the three flags are compared, so items with different subclass data but equal
            // flags count as equal.
            if (isAdded() != item.isAdded() || isRemoved() != item.isRemoved() || isAddingRow() != item.isAddingRow())
                return false;
            return true;
        }
        catch (Exception ex)
        {
            return false;
        }
    }
    
    @Override
    public abstract Object myClone();

    /**
     * Copies only the flags through the target's setters; debugId is not copied.
     */
    protected void copyValuesTo(IJSListItem item)
    {
        item.setAdded(isAdded());
        item.setRemoved(isRemoved());
        item.setAddingRow(isAddingRow());
    }
 
	@Override
    public boolean isAddingRow()
	{
		return addingRow;
	}

    @Override
    public void setAddingRow(boolean value)
    {
        this.addingRow = value;
    }
    
    public static String getDataTableRowStyle()
    {
    	return "cydevia-TableDataRow";
    }

    public static String getDataTableHeaderStyle()
    {
        return "cydevia-TableDataHeader";
    }

	@Override
    public void ensureTableDebugId( @NotNull final String debugId )
    {
        this.debugId = debugId;
    }
}
