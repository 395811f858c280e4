package com.cydevia.reina.web.shared;

/**
 * Copying contract used by list items; myClone returns Object, so callers must cast.
 */
public interface IJSCloneable
{

    /**
     * Creates a copy of this object.
     *
     * @return clone of this object
     */
    public Object myClone();
}
