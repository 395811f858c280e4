/*
 * Builds a LazyWorkItemsFind request from the model's document reference, its current document
 * revision, the work item ids, the search text and the case flag, and sends it to the server
 * through the universal service's initialize call. On success the server-filled object goes
 * straight to the caller's callback. Failures are left to what RPCSimpleCallback does with the
 * callback passed to its constructor.
 */
package com.cydevia.alm.shared.dle.findandreplace;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.ui.client.rpc.RPCSimpleCallback;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DleLazyFindServiceImpl implements DleLazyFindService {

    @NotNull
    private DleModel model;

    public DleLazyFindServiceImpl(@NotNull DleModel model) {
        this.model = model;
    }

    @Override
    public void findInWorkItems(@NotNull String searchText, boolean matchCase, @NotNull List<String> workItemIds,
            @NotNull AsyncCallback<LazyWorkItemsFind> callback) {
        // The revision is read from the lazy load parameters at call time, so the server searches
        // the revision the model currently holds.
        LazyWorkItemsFind finder = new LazyWorkItemsFind(model.getDocumentReference(), model.getLazyLoadParams()
                .getCurrentDocumentRevision(), workItemIds, searchText, matchCase);
        model.getUiContext().service().universalService()
                .initialize(finder, new RPCSimpleCallback<LazyWorkItemsFind>(callback) {
                    @Override
                    protected void handleSuccess(LazyWorkItemsFind result) {
                        callback.onSuccess(result);
                    }
                });
    }

}
