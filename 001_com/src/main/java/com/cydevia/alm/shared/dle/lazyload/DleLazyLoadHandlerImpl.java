/*
 * Drives lazy loading of work item placeholders in the document editor, one batch at a time. Each
 * scroll event (through the listener registered in the constructor) calls loadWorkItems, and so
 * does each finished batch. It picks placeholders near the viewport, sends up to BATCH_LIMIT of
 * them to the lazy load service and, when the reply arrives, shows them and calls itself again for
 * the next batch. A scroll position is captured, or taken from requestPosition, and re-applied
 * after each batch. When nothing is left to load, the position is dropped after one last delayed
 * re-adjustment is scheduled.
 */
package com.cydevia.alm.shared.dle.lazyload;

import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.events.DleScrollHandler;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.dle.sidebar.DleSidebar;
import com.cydevia.alm.shared.dle.sidebar.attachments.DleAttachmentsSidebar;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.widget.input.RunnableInContext;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.alm.ui.shared.CollectionUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleLazyLoadHandlerImpl implements DleLazyLoadHandler {

    /**
     * Maximum number of placeholders sent in one request; createToLoadBatch cuts the candidate
     * list to this size.
     */
    private static final int BATCH_LIMIT = 10;

    /**
     * Tolerance around the visible part within which placeholders are preloaded, so that scrolling is
     * smooth and does not stop many times when user expect scrolling all the time.
     */
    private static final int PRELOAD_LIMIT = 600;

    @NotNull
    private final DleModel model;

    /**
     * For the scrollPosition last adjustment is cached.
     * It means that restore is not needed if there is nothing to load.
     */
    private DleScrollPosition fixedPosition;

    /**
     * Set by requestPosition and consumed by the next loadWorkItems call, which applies it and
     * turns it into the fixed position.
     */
    @Nullable
    private DleScrollPosition requestedPosition;
    /**
     * The batch currently being fetched. While it is non-null, further loadWorkItems calls and the
     * delayed adjustment do nothing; the RPC callback resets it to null.
     */
    private StrictList<HtmlElement> loadInProgress;
    /**
     * Set when a position is requested or a batch starts, so that the run which finds nothing left
     * to load schedules one final delayed adjustment and then clears the flag.
     */
    private boolean scheduleAdjustPositionNeeded;

    /**
     * Re-checks for placeholders on every scroll of the editor.
     */
    @NotNull
    private DleScrollHandler.ScrollListener scrollListener = new DleScrollHandler.ScrollListener() {
        @Override
        public void onScroll(@NotNull DleEventContext eventContext) {
            loadWorkItems(eventContext);
        }
    };

    public DleLazyLoadHandlerImpl(@NotNull DleModel model, @NotNull DleScrollHandler scrollHandler) {
        this.model = model;
        scrollHandler.addScrollListener(scrollListener);
    }

    @Override
    public void requestPosition(@Nullable DleScrollPosition requestedPosition) {
        this.requestedPosition = requestedPosition;
        scheduleAdjustPositionNeeded = true;
    }

    @Override
    public void loadWorkItems(@NotNull DleEventContext context) {
        // Only one batch is in flight at a time. The callback of the running batch calls this
        // method again when done, so it recomputes what to load from the scroll state at that
        // moment.
        if (loadInProgress != null) {
            return;
        }
        
        // A requested position wins over a cached one: it is applied now and kept as the position
        // to restore after later batches.
        if (requestedPosition != null) {
            requestedPosition.adjustPosition(context);
            fixedPosition = requestedPosition;
            requestedPosition = null;
        }
        // Without a request, the position at the start of a loading run is captured once and
        // reused until nothing is left to load.
        if (fixedPosition == null) {
            fixedPosition = new DleScrollPosition(context);
        }
        
        int scrollTop = context.getScrollState().getScrollTop();
        // The viewport in content coordinates; for example, scrollTop 1000 and client height 800
        // give the range 1000 to 1800.
        int scrollBottom = scrollTop + model.getContentModel().getArea().getClientHeight();
        final StrictList<HtmlElement> toLoad = createToLoadList(context, scrollTop, scrollBottom);
        
        // An empty list ends the run. The cached position is forgotten so that the next scroll
        // captures a fresh one.
        if (toLoad.isEmpty()) {
            if (scheduleAdjustPositionNeeded) {
                scheduleAdjustPosition(fixedPosition, scrollTop);
                scheduleAdjustPositionNeeded = false;
            }
            fixedPosition = null;
            return;
        }
        
        loadInProgress = createToLoadBatch(toLoad);
        scheduleAdjustPositionNeeded = true;
        
        RPCCallback<DleLazyWorkItems> showLoadedWorkItems = new RPCCallback<DleLazyWorkItems>() {
            
            @Override
            public void callback(DleLazyWorkItems loadedWorkItems) {
                // Compares against the scroll top captured before the request. If the user
                // scrolled meanwhile, the items are not shown and the stale position is dropped
                // rather than jumped back to. The placeholders then stay and are requested again
                // by the recursive call.
                boolean result = checkScrollTop(scrollTop);
                if (result) {
                    loadedWorkItems.showInDle();
                }
                model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
                    @Override
                    public void run(@NotNull DleEventContext context) {
                        if (result) {
                            // we do not care if restore will really work as it is initialized and updated each time
                            // and then kept for possible case that page will be scrolled later.
                            // but when later scrolling happens it is not good idea to continue
                            // with adjusting outdated position. so for new position we forget previous one.
                            fixedPosition.adjustPosition(context);
                        } else {
                            fixedPosition = null;
                        }
                        refreshAttachmentSidebar();
                        // Cleared before the recursive call below, otherwise that call would
                        // return at once.
                        loadInProgress = null;
                        // try to load next batch
                        loadWorkItems(context);
                    }
                });
            }
        };
        model.getContentModel().getLazyLoadService().loadWorkItems(loadInProgress, showLoadedWorkItems);
    }

    private void refreshAttachmentSidebar() {
        DleSidebar sidebar = model.getSidebarModel().getShownSidebar();
        if (sidebar instanceof DleAttachmentsSidebar) {
            ((DleAttachmentsSidebar) sidebar).getDelegate().getView().refreshIfShown();
        }
    }

    /**
     * Collects placeholders among the parts within PRELOAD_LIMIT of the viewport: visible ones
     * first in iteration order, then off-screen ones reordered by CollectionUtils.sortFromMiddle.
     * Example: 4 visible and 19 nearby off-screen placeholders give a list of 23, whose first 10
     * become the batch. A part counts as visible when it overlaps the viewport at all, so with a
     * viewport of 1000 to 1800 a part spanning 1750 to 1900 is visible.
     */
    @NotNull
    private static StrictList<HtmlElement> createToLoadList(@NotNull DleEventContext context, int scrollTop, int scrollBottom) {
        StrictList<HtmlElement> toLoad = new StrictListImpl<HtmlElement>();
        
        // we are using unsorted list for invisible placeholders
        // so we can use CollectionUtils.sortFromMiddle()
        StrictList<HtmlElement> toLoadInvisibleUnsorted = new StrictListImpl<HtmlElement>();
        for (DlePart part : context.getVisiblePartsWithTolerance(DleLazyLoadHandlerImpl.PRELOAD_LIMIT)) {
            if (!part.isPlaceholder()) {
                continue;
            }
            HtmlElement element = part.getElement();
            
            int partTop = DleScrollPosition.getAbsoluteTopForPart(part);
            int partBottom = DleScrollPosition.getAbsoluteBottomForPart(part);
            boolean isVisible = partTop <= scrollBottom && partBottom >= scrollTop;

            if (isVisible) {
                toLoad.add(element);
                // With more than BATCH_LIMIT visible placeholders the off-screen ones cannot fit
                // into the batch, so the list is returned at its eleventh entry and the batch
                // takes the first ten.
                if (toLoad.size() > BATCH_LIMIT) {
                    return toLoad;
                }
            } else {
                toLoadInvisibleUnsorted.add(element);
            }
        }
        toLoad.addAll(CollectionUtils.sortFromMiddle(toLoadInvisibleUnsorted));

        return toLoad;
    }

    /**
     * Copies the first BATCH_LIMIT elements, or all of them if there are fewer.
     */
    private static @NotNull StrictList<HtmlElement> createToLoadBatch(@NotNull StrictList<HtmlElement> toLoad) {
        StrictList<HtmlElement> toLoadBatch = new StrictListImpl<HtmlElement>();
        for (HtmlElement element : toLoad) {
            toLoadBatch.add(element);
            if (toLoadBatch.size() >= BATCH_LIMIT) {
                break;
            }
        }
        return toLoadBatch;
    }

    /**
     * Reads the current scroll top inside an editor context; the one-element array lets the
     * anonymous runnable hand the value back. If run has not set the value by the time the call
     * returns, Boolean.TRUE.equals yields false, which is treated like a scroll change.
     */
    private boolean checkScrollTop(final int scrollTop) {
        final Boolean[] result = new Boolean[1];
        model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
            @Override
            public void run(@NotNull DleEventContext context) {
                result[0] = context.getScrollState().getScrollTop() == scrollTop;
            }
        });
        return Boolean.TRUE.equals(result[0]);
    }

    /**
     * After a 300 timeout, re-applies the position only if no new batch has started and the scroll
     * top still equals the one seen when loading ended. A manual scroll in between is therefore
     * left alone.
     */
    private void scheduleAdjustPosition(@NotNull final DleScrollPosition scrollPosition, final int scrollTop) {
        model.getUiContext().browserProxy().scheduleTimeout(300, new Runnable() {
            @Override
            public void run() {
                if (loadInProgress != null) {
                    // load started
                    return;
                }
                model.executeInContext().forEventWithoutSelection(new RunnableInContext<DleEventContext>() {
                    @Override
                    public void run(@NotNull DleEventContext context) {
                        // when load did not start also user did not scroll manually
                        // so we can securely adjust position again
                        if (context.getScrollState().getScrollTop() == scrollTop) {
                            scrollPosition.adjustPosition(context);
                        }
                    }
                });
            }
        });
    }
}
