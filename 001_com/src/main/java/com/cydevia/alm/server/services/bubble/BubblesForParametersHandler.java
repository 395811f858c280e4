/*
 * Holds the bubbles built from request parameters in a mutable list that subclasses fill. get
 * returns that live list itself. containsBubbleForSameField reports whether any held bubble is for
 * the same field as the given one.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.Bubble;

import org.jetbrains.annotations.NotNull;

public class BubblesForParametersHandler {
    @NotNull
    protected final StrictListImpl<Bubble> bubbles = new StrictListImpl<Bubble>();
    
    public final boolean containsBubbleForSameField(@NotNull Bubble currentBubble) {
        for (Bubble bubble : bubbles) {
            if (currentBubble.isForSameField(bubble)) {
                return true;
            }
        }
        return false;
    }

    @NotNull
    public StrictListImpl<Bubble> get() {
        return bubbles;
    }

}
