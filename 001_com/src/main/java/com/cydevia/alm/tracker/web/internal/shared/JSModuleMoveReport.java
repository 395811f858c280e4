package com.cydevia.alm.tracker.web.internal.shared;

import com.google.gwt.user.client.rpc.IsSerializable;

/**
 * Outcome of moving work items into a document: how many were moved, moved in addition (e.g.
 * children), or skipped, each with a URL listing them.
 */
public class JSModuleMoveReport implements IsSerializable {

    public String movedUrl;
    public String allMovedTableUrl;
    public int additionalCount;
    public String additionalUrl;
    public int skippedCount;
    public String skippedUrl;
    public int skippedChildCount;
    public String skippedChildUrl;

    /**
     * GWT RPC needs the no-argument constructor; counts start at 0 and URLs at null.
     */
    public JSModuleMoveReport() {
    }
}
