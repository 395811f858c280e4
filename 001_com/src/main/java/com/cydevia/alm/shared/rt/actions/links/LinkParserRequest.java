/*
 * Carries a URL and an optional project id to the server, where initialize parses the URL with a
 * LinkParser inside a read-only transaction and stores the result in hyperlink. LinkDialog and
 * LinkPopup read that field from the returned object in their callbacks.
 */
package com.cydevia.alm.shared.rt.actions.links;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.rt.actions.links.parser.LinkParser;
import com.cydevia.alm.shared.rt.actions.links.parser.SmartHyperlink;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LinkParserRequest implements CanBeInitializedOnServer {
    private String url;
    @Nullable
    private String currentProjectId;
    SmartHyperlink hyperlink;
    
    /**
     * Used by RPC deserialization; it leaves every field null.
     */
    @SuppressWarnings("unused")
    private LinkParserRequest() {
        //rpc
    }

    public LinkParserRequest(@NotNull String url, @Nullable String currentProjectId) {
        this.url = url;
        this.currentProjectId = currentProjectId;
    }
    
    /**
     * Marked GwtIncompatible, so it is left out of the GWT client build and runs on the server
     * only.
     */
    @Override
    @GwtIncompatible
    public void initialize(@NotNull InternalReadOnlyTransaction trans) {
        this.hyperlink = new LinkParser(trans, this.currentProjectId).parse(this.url);
    }


}
