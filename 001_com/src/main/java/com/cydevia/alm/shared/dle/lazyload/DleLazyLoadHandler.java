package com.cydevia.alm.shared.dle.lazyload;

import com.cydevia.alm.shared.dle.DleEventContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles content lazy load in DLE.
 */
public interface DleLazyLoadHandler {
    
    /**
     * Sets scroll position explicitly.
     * Lazy load works asynchronously and typically after the position is already restored.
     * So this restore will be postponed using this method until lazy load handler reveals
     * that it is not needed any more.
     * 
     * @param position of work item or otherwise null.
     */
    void requestPosition(@Nullable DleScrollPosition position);

    /**
     * Called when DLE is initialized and then everytime it is scrolled so we can ensure
     * user will not have to wait for work items.
     * 
     * @param context for access to content
     */
    void loadWorkItems(@NotNull DleEventContext context);
}
