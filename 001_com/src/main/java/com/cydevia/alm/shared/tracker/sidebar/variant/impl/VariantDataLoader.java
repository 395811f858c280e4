/*
 * Loads variant link data so that at most one server request is in flight at a time. Public load
 * calls queue a VariantLoadRequest, and loadNext drains the queue either at once when idle or from
 * the RPC callback of the previous request. A request whose URIs are all already known to
 * VariantDetails is answered at once without a server trip. Server results are merged into
 * VariantDetails, its read-only flag is updated, and the caller receives the keys of the returned
 * data.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantDataLoader {
    @NotNull
    private VariantDetails details;
    @NotNull
    private UiContext context;
    @Nullable
    private VariantLoadRequest currentRequest;
    @NotNull
    private List<VariantLoadRequest> requests= new LinkedList<>();
    @NotNull
    private SidebarPanelContext panelContext;
    
    public VariantDataLoader(@NotNull VariantDetails details, @NotNull UiContext context, @NotNull SidebarPanelContext panelContext) {
        this.details= details;
        this.context= context;
        this.panelContext= panelContext;
    }
    
    public void load(@NotNull WorkItemReference variant, @NotNull String uri, boolean full, boolean includeAllVisible, @NotNull ICallback<Set<String>> callback) {
        Set<String> uris= new HashSet<>();
        uris.add(uri);
        load(variant, uris, full, includeAllVisible, callback);
    }

    public void load(@NotNull WorkItemReference variant, @NotNull Set<String> uris, boolean full, boolean includeAllVisible, @NotNull ICallback<Set<String>> callback) {
        // The current project id travels with the request as the project in which the server
        // resolves the requested URIs.
        requests.add(new VariantLoadRequest(variant, uris, full, includeAllVisible, context.currentProjectId(), callback));
        if (currentRequest == null) {
            loadNext();
        }
    }
    
    private void load(@NotNull VariantLoadRequest request) {
        Set<String> urisToLoad= new HashSet<>();
        
        addNotLoadedUris(request.getUris(), urisToLoad);

        // urisToLoad only decides whether a server trip is needed; the request itself is sent with
        // its own URI set.
        if (!urisToLoad.isEmpty()) {
            if (request.getIncludeAllVisible()) {
                addNotLoadedUris(panelContext.getVisibleUris(), urisToLoad);
            }
            // Marked busy before the call, so load calls arriving meanwhile only queue.
            currentRequest= request;
            context.service().universalService().initialize(request, new RPCCallback<VariantLoadRequest>() {
                @Override
                public void callback(VariantLoadRequest result) {
                    details.addData(result.getData(), result.getFull());
                    details.setReadOnly(result.isReadOnly());
                    // The caller's callback is taken from the client-side request, because the
                    // callback field is transient and absent on the returned copy.
                    request.getCallback().callback(result.getData().keySet());
                    // Cleared only after the caller has been answered, then the next queued
                    // request starts.
                    currentRequest= null;
                    loadNext();
                }

            });
        } else {
            // Everything requested is already loaded, so the caller gets its own URIs back
            // synchronously and the queue continues in the same call stack.
            request.getCallback().callback(request.getUris());
            loadNext();
        }
    }
    
    private void addNotLoadedUris(@NotNull Set<String> source, @NotNull Set<String> target) {
        for (String uri: source) {
            if (!details.isLoaded(uri)) {
                target.add(uri);
            }
        }
    }
    
    private void loadNext() {
        if (!requests.isEmpty()) {
            // Requests are served in the order they were queued.
            VariantLoadRequest request= requests.remove(0);
            load(request);
        }
    }
}
