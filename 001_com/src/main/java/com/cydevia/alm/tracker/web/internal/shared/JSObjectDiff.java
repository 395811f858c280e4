/*
 * Holds the result of comparing one object: added, changed and removed flags, the object itself
 * and a raw list of differences. Plain accessors set and read all of this state. The flags are
 * independent fields, so nothing here stops more than one from being set at once.
 */
package com.cydevia.alm.tracker.web.internal.shared;

import java.util.List;

public class JSObjectDiff
{
    protected boolean added;
    protected boolean changed;
    protected boolean removed;

    protected Object object;

    /**
     * Raw list; this class does not fix its element type.
     */
    protected List diff;

    public List getDiff()
    {
        return diff;
    }

    public Object getObject()
    {
        return object;
    }

    public void setObject(Object object)
    {
        this.object = object;
    }

    public boolean isAdded()
    {
        return added;
    }

    public boolean isChanged()
    {
        return changed;
    }

    public boolean isRemoved()
    {
        return removed;
    }

    public void setAdded(boolean added)
    {
        this.added = added;
    }

    public void setDiff(List diff)
    {
        this.diff = diff;
    }

    public void setChanged(boolean changed)
    {
        this.changed = changed;
    }

    public void setRemoved(boolean removed)
    {
        this.removed = removed;
    }
}
