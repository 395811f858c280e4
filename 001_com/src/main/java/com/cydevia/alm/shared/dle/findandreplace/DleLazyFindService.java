package com.cydevia.alm.shared.dle.findandreplace;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * Basis for Lazy Find asynchronous communication with server layer.
 */
public interface DleLazyFindService {
    /**
     * Find text in Work Items of the specified Parts.
     * 
     * @param searchText the text to search for
     * @param matchCase true if the search is case sensitive
     * @param elementIdsToSearch the identifiers of Parts that will be searched
     * @param callback the asynchronous callback after finishing the operation
     */
    void findInWorkItems(@NotNull String searchText, boolean matchCase, @NotNull List<String> elementIdsToSearch,
            @NotNull AsyncCallback<LazyWorkItemsFind> callback);
}
