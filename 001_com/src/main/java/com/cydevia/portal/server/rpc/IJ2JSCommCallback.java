/*
 * Extends the RPC callback contract with access to a Jetspeed portal RequestContext.
 */
package com.cydevia.portal.server.rpc;

import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;

import org.apache.jetspeed.request.RequestContext;

public interface IJ2JSCommCallback extends IJSRPCCallback {
    public RequestContext getRequestContext();
}
