/*
 * On each scroll, notifies scroll-sensitive helpers (preview event, type icon handler, context
 * actions, table resizer, registered scroll listeners) and then compares the visible parts with
 * those seen on the previous pass. Parts are matched by element id, and only newly visible ones
 * are reported to visibility listeners. The remembered ids are replaced on every pass, so a part
 * that scrolls out and back in is reported again. update forgets the remembered ids first, so
 * every currently visible part counts as new.
 */
package com.cydevia.alm.shared.dle.events;

import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.parts.DlePart;
import com.cydevia.alm.shared.rpe.events.RichPageEventHandler;
import com.cydevia.alm.shared.rt.actions.TypeIconContextHandler;
import com.cydevia.alm.shared.rt.contextactions.TableResizer;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.events.parts.CommonPartEventHandler;

import org.jetbrains.annotations.NotNull;

public class DleScrollHandler extends CommonPartEventHandler<DleEventContext> {

    @NotNull
    private final TypeIconContextHandler typeIconHandler;

    @NotNull
    private final TableResizer dleTableResizer;

    /**
     * Not final because handleVisibilityChange replaces it with the ids seen on each pass.
     */
    @NotNull
    private StrictList<String> shownElementIds = new StrictListImpl<>();

    @NotNull
    private final StrictList<VisibilityListener> visibilityListeners = new StrictListImpl<>();

    @NotNull
    private final StrictList<ScrollListener> scrollListeners = new StrictListImpl<>();

    public DleScrollHandler(@NotNull final DleModel model, @NotNull final TypeIconContextHandler typeIconHandler, @NotNull final TableResizer dleTableResizer) {
        super(model, false);
        this.typeIconHandler = typeIconHandler;
        this.dleTableResizer = dleTableResizer;
    }

    @NotNull
    @Override
    protected DleModel getModel() {
        return (DleModel) super.getModel();
    }

    /**
     * Scroll listeners are notified before visibility listeners.
     */
    protected void handleInternal(@NotNull final DleEventContext eventContext) {
        fireOnScroll(eventContext);

        handleVisibilityChange(eventContext);
    }

    private void fireOnScroll(@NotNull final DleEventContext eventContext) {
        RichPageEventHandler.firePreviewEvent();

        typeIconHandler.onScroll();
        getModel().getContextActionsManager().handleScroll();

        dleTableResizer.handleScroll();

        for (final ScrollListener scrollListener : scrollListeners) {
            scrollListener.onScroll(eventContext);
        }
    }

    /**
     * Example: previous ids {a, b}, now visible a and c, so toShow is [c] and the remembered ids
     * become {a, c}; if b becomes visible later it is reported again.
     */
    private void handleVisibilityChange(@NotNull final DleEventContext eventContext) {
        final StrictList<DlePart> toShow = new StrictListImpl<>();
        final StrictList<DlePart> visibleParts = eventContext.getVisibleParts();

        final StrictList<String> visibleElementIds = new StrictListImpl<>();
        for (final DlePart visiblePart : visibleParts) {
            final String visibleElementId = visiblePart.getElement().getId();
            if (!shownElementIds.contains(visibleElementId)) {
                toShow.add(visiblePart);
            }
            visibleElementIds.add(visibleElementId);
        }
        // Visibility listeners are not called when no part is new.
        if (!toShow.isEmpty()) {
            fireOnVisibilityChange(toShow);
        }
        shownElementIds = visibleElementIds;
    }

    private void fireOnVisibilityChange(@NotNull final StrictList<DlePart> toShow) {
        for (final VisibilityListener listener : visibilityListeners) {
            listener.visibilityChanged(toShow);
        }
    }

    public void addVisibilityListener(@NotNull final VisibilityListener listener) {
        visibilityListeners.add(listener);
    }

    public void addScrollListener(@NotNull final ScrollListener scrollListener) {
        scrollListeners.add(scrollListener);
    }

    /**
     * Clearing the remembered ids means every part currently visible is passed to the visibility
     * listeners.
     */
    public void update(@NotNull final DleEventContext context) {
        shownElementIds.clear();
        handleInternal(context);
    }

    @Override
    protected void handle(@NotNull final AbstractEvent<DleEventContext> event) {
        final DleEventContext eventContext = event.getEventContext();

        handleInternal(eventContext);

        // Scroll handling never propagates a changed selection.
        eventContext.doNotPropagateChangedSelection();
    }

    /**
     * Receives only the parts that became visible since the previous pass, never an empty
     * collection.
     */
    public interface VisibilityListener {

        void visibilityChanged(@NotNull final IterableWithSize<DlePart> parts);
    }

    public interface ScrollListener {

        void onScroll(@NotNull final DleEventContext context);
    }

}
