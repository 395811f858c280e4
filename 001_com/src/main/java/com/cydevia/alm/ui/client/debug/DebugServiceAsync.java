/*
 * Callback twin of the debug RPC contract: GWT proxies pass each synchronous result, or none for
 * debug, to the AsyncCallback.
 */
package com.cydevia.alm.ui.client.debug;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.ArrayList;

public interface DebugServiceAsync {

    void deObfuscateStackTrace(String mapsRev, String mappingVersion, ArrayList<StackTraceElement> trace,
            AsyncCallback<ArrayList<StackTraceElement>> async);

    void debug(String[] args, AsyncCallback<Void> async);
}
