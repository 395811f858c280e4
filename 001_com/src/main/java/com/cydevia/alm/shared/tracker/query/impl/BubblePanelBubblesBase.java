/*
 * Holds the bubbles of a query, builds the query text from them, and decides whether an added
 * bubble is new, replaces one for the same field or is left out. Subclasses supply how a bubble is
 * placed or swapped in, and may change which bubbles the query is built from.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.api.utils.collections.CollectionUtils;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.Bubble;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BubblePanelBubblesBase {
	@NotNull
    protected final StrictList<Bubble> bubbles = new StrictListImpl<Bubble>();

    @NotNull
    protected Iterable<Bubble> getCurrentBubbles() {
        return bubbles;
    }

    @NotNull
    private StrictList<String> getQueryParts() {
        StrictListImpl<String> result = new StrictListImpl<String>();

        Iterable<Bubble> currentBubbles = getCurrentBubbles();

        for (Bubble bubble : currentBubbles) {
            String queryPart = bubble.getQueryPart();
            // Bubbles with a null or empty part add nothing, so they leave no extra " AND ".
            if (queryPart != null && !queryPart.isEmpty()) {
                result.add(queryPart);
            }
        }
        return result;
    }

    @NotNull
    public String getQueryForBubbles() {
        // Example: parts "a" and "b" join to "a AND b".
        return CollectionUtils.join(getQueryParts(), " AND ");
    }

    @NotNull
    public Bubble add(@NotNull Bubble bubble, boolean replaceExisting) {
        // At most one bubble per field is kept; the first match in list order decides.
        Bubble currentBubble = findBubbleForSameField(bubble);
        if (null != currentBubble) {
            if (replaceExisting) {
                // The argument itself is never stored; a clone goes into the list, and that clone
                // is what is returned.
                Bubble clone = bubble.myClone();
                replaceExisting(currentBubble, clone);
                return clone;
            }

            // Without replaceExisting the existing bubble is returned unchanged and the argument
            // is ignored.
            return currentBubble;
        }
        Bubble clone = bubble.myClone();
        addNewBubble(clone);
        return clone;
    }

    @Nullable
    public Bubble findBubbleForSameField(@NotNull Bubble bubble) {

        for (int i = 0; i < bubbles.size(); ++i) {
            Bubble currentBubble = bubbles.get(i);
            if (currentBubble.isForSameField(bubble)) {
                return currentBubble;
            }
        }

        return null;
    }

    protected abstract void replaceExisting(@NotNull Bubble oldBubble, @NotNull Bubble newBubble);

    protected abstract void addNewBubble(@NotNull Bubble bubble);

    /**
     * Replaces the old bubble with the new one at the same position and returns that position, or -1 if not found.
     */
    protected final int replaceElement(
            @NotNull StrictList<Bubble> collection,
            @NotNull Bubble oldBubble,
            @NotNull Bubble newBubble) {
        // Example: in [a, b, c], replacing b with x removes b and inserts x at 1, giving [a, x, c]
        // and returning 1.
        int position = collection.indexOf(oldBubble);
        if (position > -1) {
            collection.remove(oldBubble);
            collection.add(position, newBubble);
        }

        return position;
    }
}
