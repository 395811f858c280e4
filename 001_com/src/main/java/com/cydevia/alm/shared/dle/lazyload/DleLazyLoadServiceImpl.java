/*
 * Turns placeholder elements into a single request to the universal service and wraps the reply
 * for display. loadWorkItems is the common path: the lazy load handler uses it for batches, and
 * loadWorkItem uses it for single elements. loadAndNavigateToWorkItem also shows the result,
 * scrolls to it and asks the handler to hold that position while further batches load. Listeners
 * registered here are called by fireWorkItemsLoaded, which DleLazyWorkItems invokes after showing
 * loaded items.
 */
package com.cydevia.alm.shared.dle.lazyload;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.parts.WorkItemOrHeadingPart;
import com.cydevia.alm.shared.dle.parts.impl.workitem.LazyWorkItems;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemLayouterPlaceholder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.client.rpc.RPCSimpleCallback;

import java.util.LinkedList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

public class DleLazyLoadServiceImpl implements DleLazyLoadService {

    @NotNull
    private final DleModel model;

    @NotNull
    private List<LazyLoadListener> listeners = new LinkedList<>();

    public DleLazyLoadServiceImpl(@NotNull DleModel model) {
        this.model = model;
    }

    @Override
    public void addListener(@NotNull LazyLoadListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(@NotNull LazyLoadListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void fireWorkItemsLoaded(@NotNull LazyWorkItems lazyWorkItems) {
        for (LazyLoadListener listener : listeners) {
            listener.workItemsLoaded(lazyWorkItems);
        }
    }

    @Override
    public void loadWorkItems(@NotNull StrictList<HtmlElement> elements, @NotNull AsyncCallback<DleLazyWorkItems> callback) {
        StrictList<PlaceholderInfo> placeholders = new StrictListImpl<PlaceholderInfo>();
        for (HtmlElement element : elements) {
            PlaceholderInfo placeholder = WorkItemLayouterPlaceholder.getPlaceholderInfo(element);
            // Elements without placeholder info are skipped; the request is still sent even if
            // none remain.
            if (placeholder != null) {
                placeholders.add(placeholder);
            }
        }

        // The request carries the document reference and the revision recorded in the lazy load
        // params, so the content matches the displayed revision.
        LazyWorkItems lazyWorkItems = new LazyWorkItems(
            model.getDocumentReference(),
            model.getLazyLoadParams().getCurrentDocumentRevision(),
            placeholders
        );
        model.getUiContext().service().universalService().initialize(lazyWorkItems, new RPCSimpleCallback<LazyWorkItems>(callback) {

            @Override
            public void handleSuccess(LazyWorkItems workItems) {
                // The raw reply is wrapped together with the model so that the caller can show it.
                callback.onSuccess(new DleLazyWorkItems(model, workItems));
            }
        });
    }

    @Override
    public void loadWorkItem(@NotNull final HtmlElement element, @NotNull AsyncCallback<DleLazyWorkItems> callback) {
        loadWorkItems(new StrictListImpl<HtmlElement>(new HtmlElement[] { element }), callback);
    }

    @Override
    public void loadAndNavigateToWorkItem(@NotNull final HtmlElement element) {
        RPCCallback<DleLazyWorkItems> showWorkItemCallback = new RPCCallback<DleLazyWorkItems>() {
            @Override
            public void callback(DleLazyWorkItems result) {
                result.showInDle();
                // Only the id is passed on. Navigation looks the element up again in a new context
                // after showInDle has replaced the placeholder.
                navigateToWorkItem(element.getId());
            }
        };
        loadWorkItem(element, showWorkItemCallback);
    }

    private void navigateToWorkItem(@NotNull final String elementId) {
        model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                // Nothing happens when the id no longer resolves to an element.
                HtmlElement element = context.getElementById(elementId);
                if (element != null) {
                    context.scrollToElement(element);
                    final UiContext uiContext = context.getUiContext();
                    // On IE and IE11 the second step runs after a 20 timeout in a new focused
                    // context, after the scroll has been issued; other browsers run it right away.
                    if (uiContext.browserType().isIE() || uiContext.browserType().isIE11()) {
                        uiContext.browserProxy().scheduleTimeout(20, new Runnable() {
                            @Override
                            public void run() {
                                model.executeInContext().withFocus(new RunnableInContext<DleEventContext>() {
                                    @Override
                                    public void run(@NotNull DleEventContext context) {
                                        navigateToWorkItemImpl(elementId, context);
                                    }
                                });
                            }
                        });
                    } else {
                        // other browsers navigate immediately
                        navigateToWorkItemImpl(elementId, context);
                    }
                }
            }

            private void navigateToWorkItemImpl(@NotNull String elementId, @NotNull DleEventContext context) {
                // Requesting this position makes the lazy load handler re-apply it after later
                // batches, so content loaded above does not push the item out of view. The cursor
                // is then placed at the item's start.
                context.getModel().getContentModel().getLazyLoadHandler().requestPosition(new DleScrollPosition(context, elementId));

                DlePart part = context.getPartForElementId(elementId);
                if (part instanceof WorkItemOrHeadingPart) {
                    ((WorkItemOrHeadingPart) part).getSelectionHelper().moveCursor(context).toStart();
                }
            }
        });
    }

}
