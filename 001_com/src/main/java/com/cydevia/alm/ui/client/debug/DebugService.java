/*
 * Declares a GWT RPC contract at the relative path DebugService. One call sends a stack trace list
 * with two revision strings and gets a list back; the other sends string arguments.
 */
package com.cydevia.alm.ui.client.debug;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

import java.util.ArrayList;

@RemoteServiceRelativePath("DebugService")
public interface DebugService extends RemoteService {

    @SuppressWarnings("squid:S1319")
    ArrayList<StackTraceElement> deObfuscateStackTrace(String mapsRev, String mappingVersion, ArrayList<StackTraceElement> trace);

    void debug(String[] args);
}
