/*
 * Loads ApprovalsData for item URIs from the approvals service, one request at a time, and stores
 * the results in ApprovalsDetails. Each load call queues a request and starts it only when no
 * service call is pending, and currentRequest is set while such a call is in flight. Every
 * finished request pulls the next one from the queue, whether it was answered, failed or needed no
 * call. As a result, callbacks run in the order the requests were queued.
 */
package com.cydevia.alm.shared.tracker.sidebar.approvals.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.sidebar.SidebarPanelContext;
import com.cydevia.alm.ui.client.rpc.IRPCAwareWidget;
import com.cydevia.alm.ui.client.rpc.RPCWidgetCallback;
import com.cydevia.alm.ui.shared.ICallback;

import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ApprovalsDataLoader {

    /**
     * One queued load: the URIs asked for, whether full data is needed, whether the currently
     * visible URIs should join the same call, and the callback to notify.
     */
    private static class LoadRequest {

        private Set<String> uris = new HashSet<String>();
        private boolean full;
        private boolean includeAllVisible;
        private ICallback<Set<String>> callback;

        public LoadRequest(final Set<String> uris, final boolean full, final boolean includeAllVisible,
                           final ICallback<Set<String>> callback) {
            this.uris = uris;
            this.full = full;
            this.includeAllVisible = includeAllVisible;
            this.callback = callback;
        }
    }

    private ApprovalsDetails details;
    private UiContext context;
    private IRPCAwareWidget progressWidget;
    private String userId;
    /**
     * Non-null while a service call for this request is pending; load(Set) checks it to decide
     * whether to start the queue.
     */
    private LoadRequest currentRequest;

    private List<LoadRequest> requests = new LinkedList<LoadRequest>();
    private SidebarPanelContext panelContext;

    public ApprovalsDataLoader(final ApprovalsDetails details, final String userId,
                               final IRPCAwareWidget progressWidget, final UiContext context,
                               final SidebarPanelContext panelContext) {
        this.details = details;
        this.userId = userId;
        this.progressWidget = progressWidget;
        this.context = context;
        this.panelContext = panelContext;
    }

    public void load(final String uri, final boolean full, final boolean includeAllVisible,
                     final ICallback<Set<String>> callback) {
        load(Collections.singleton(uri), full, includeAllVisible, callback);
    }

    public void load(final Set<String> uris, final boolean full, final boolean includeAllVisible,
                     final ICallback<Set<String>> callback) {
        requests.add(new LoadRequest(uris, full, includeAllVisible, callback));
        if (currentRequest == null) {
            loadNext();
        }
    }

    private void load(final LoadRequest request) {
        final Set<String> urisToLoad = new HashSet<String>();

        // Only URIs with no data at the requested level are fetched. For example, a request for
        // {a, b} with includeAllVisible, where a is loaded and the visible URIs are {b, c, d} with
        // d loaded, sends one call for {b, c}.
        addNotLoadedUris(request.uris, request.full, urisToLoad);
        if (!urisToLoad.isEmpty()) {
            // Visible URIs are added only when at least one requested URI is missing, so a request
            // that is fully cached never triggers a call.
            if (request.includeAllVisible) {
                addNotLoadedUris(panelContext.getVisibleUris(), request.full, urisToLoad);
            }

            currentRequest = request;
            context.service().approvals().getApprovalsData(urisToLoad, userId, request.full, context.currentUiRole(),
                                                           new RPCWidgetCallback<Map<String, ApprovalsData>>(null, progressWidget, false) {
                        @Override
                        public void callback(final Map<String, ApprovalsData> result) {
                            details.addData(result, request.full);
                            // The callback gets the keys the service returned, which can include
                            // visible URIs that were not asked for.
                            request.callback.callback(result.keySet());

                            currentRequest = null;
                            loadNext();
                        }

                        @Override
                        public boolean handleError(final Throwable caught) {
                            // A failed call still frees the loader and moves on, so one error does
                            // not stall later requests.
                            currentRequest = null;
                            loadNext();

                            return super.handleError(caught);
                        }
                    });
        } else {
            // Nothing is missing: the callback runs at once with the requested URIs, and the queue
            // continues synchronously.
            request.callback.callback(request.uris);
            loadNext();
        }
    }

    private void addNotLoadedUris(final Set<String> source, final boolean full, final Set<String> target) {
        for (final String uri : source) {
            if (details.getData(uri, full) == null) {
                target.add(uri);
            }
        }
    }

    private void loadNext() {
        if (!requests.isEmpty()) {
            final LoadRequest request = requests.remove(0);
            load(request);
        }
    }

}
