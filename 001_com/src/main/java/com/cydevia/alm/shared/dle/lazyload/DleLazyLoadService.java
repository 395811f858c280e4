/*
 * Defines how the editor fetches content for work item placeholders and tells interested parties
 * when loaded items are shown. Callers pass placeholder elements and receive a DleLazyWorkItems
 * through an async callback; listeners are told through fireWorkItemsLoaded.
 */
package com.cydevia.alm.shared.dle.lazyload;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.dle.parts.impl.workitem.LazyWorkItems;
import com.cydevia.alm.shared.html.HtmlElement;

import org.jetbrains.annotations.NotNull;

public interface DleLazyLoadService {

    void addListener(@NotNull LazyLoadListener listener);

    void removeListener(@NotNull LazyLoadListener listener);

    void fireWorkItemsLoaded(@NotNull LazyWorkItems lazyWorkItems);

    void loadWorkItems(@NotNull StrictList<HtmlElement> elements, @NotNull AsyncCallback<DleLazyWorkItems> callback);

    void loadWorkItem(@NotNull HtmlElement element, @NotNull AsyncCallback<DleLazyWorkItems> callback);

    /**
     * Loads one placeholder, shows it and moves the view to it.
     */
    void loadAndNavigateToWorkItem(@NotNull HtmlElement element);

    interface LazyLoadListener {
        void workItemsLoaded(@NotNull LazyWorkItems workItems);
    }
}
