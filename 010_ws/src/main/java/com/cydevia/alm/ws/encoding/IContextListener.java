/*
 * Callback through which an IContextId is reported to a listener.
 */
package com.cydevia.alm.ws.encoding;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface IContextListener
{
    public void reportContext(IContextId context);
}
