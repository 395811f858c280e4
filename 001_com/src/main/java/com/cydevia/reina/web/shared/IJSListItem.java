package com.cydevia.reina.web.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * List row with edit-state flags (added, removed, adding row) that serialize along with the item
 * for GWT RPC.
 */
public interface IJSListItem extends IJSCloneable, IsSerializable
{
    /**
     * set added - object has been added recently.
     */
    public void setAdded(boolean value);

    public boolean isAdded();

    public void setRemoved(boolean value);

    public boolean isRemoved();

    public void setAddingRow(boolean value);

    public boolean isAddingRow();

    /**
     * determines if values has been updated
     */
    public boolean isModified();
}
