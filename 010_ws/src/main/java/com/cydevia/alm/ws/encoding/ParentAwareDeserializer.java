/*
 * Axis deserializer that also carries the object accessor and the object of its parent element,
 * set from outside through plain setters; both stay null until set, and nothing in this class
 * reads them.
 */
package com.cydevia.alm.ws.encoding;

import org.apache.axis.encoding.DeserializerImpl;

public class ParentAwareDeserializer extends DeserializerImpl
{
    private IObjectAccessor parentAccessor;
    private Object parentObject;

    public IObjectAccessor getParentAccessor()
    {
        return parentAccessor;
    }

    public void setParentAccessor(IObjectAccessor parentAccessor)
    {
        this.parentAccessor = parentAccessor;
    }

    public Object getParentObject()
    {
        return parentObject;
    }

    public void setParentObject(Object parentObject)
    {
        this.parentObject = parentObject;
    }

}
