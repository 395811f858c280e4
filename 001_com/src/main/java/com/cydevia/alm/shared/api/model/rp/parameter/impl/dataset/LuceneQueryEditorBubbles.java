/*
 * Keeps a one-column grid of bubble widgets in step with the inherited bubbles list, one row per
 * bubble at the same index. New bubbles append a row, a replacement swaps the widget in the old
 * bubble's row, and removal deletes both row and list entry before asking the bubble panel to fire
 * a search. Each bubble placed here is bound to the shared bubble panel and sized to fill its
 * cell.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubblePanelBase;
import com.cydevia.alm.shared.tracker.query.impl.BubblePanelBubblesBase;
import com.cydevia.alm.shared.widget.composite.SharedGrid;

import org.jetbrains.annotations.NotNull;

public class LuceneQueryEditorBubbles extends BubblePanelBubblesBase {

    public static final String gridDebugId = "cydevia-LuceneQueryEditorBubbles-gridDebugId";

    @NotNull
    private final UiContext context;

    @NotNull
    private final BubblePanelBase bubblePanel;

    @NotNull
    final SharedGrid grid;

    public LuceneQueryEditorBubbles(@NotNull UiContext context, @NotNull BubblePanelBase bubblePanel) {
        this.context = context;
        this.bubblePanel = bubblePanel;
        grid = context.create().composite().grid().ensureDebugId(gridDebugId);
    }

    /**
     * The bubble returned by add is the one kept in the list. When replaceExisting is false it
     * opens for editing at once; when it is true and the selector marked it recent, the panel
     * remembers it.
     */
    public void addFromSelector(@NotNull Bubble bubble, boolean replaceExisting, boolean isRecent) {
        Bubble newBubble = add(bubble, replaceExisting);
        if (!replaceExisting) {
            newBubble.edit();
        } else if (isRecent) {
            bubblePanel.rememberBubble(newBubble);
        }
    }

    @Override
    protected void replaceExisting(@NotNull Bubble oldBubble, @NotNull Bubble newBubble) {
        newBubble.setBubblePanel(bubblePanel);
        // The row to overwrite is the old bubble's list index, which only works while list
        // positions and grid rows stay aligned.
        int index = bubbles.indexOfInstance(oldBubble, -1);
        bubbles.set(index, newBubble);
        grid.getCell(index, 0).setWidget(newBubble.getUiProxy(context));
        newBubble.setSizeInPct(100);
    }

    @Override
    protected void addNewBubble(@NotNull Bubble bubble) {
        bubble.setBubblePanel(bubblePanel);
        bubbles.add(bubble);
        // The grid grows to one row per bubble before the new last row is filled, e.g. a third
        // bubble resizes to 3 by 1 and goes into row 2.
        grid.resize(bubbles.size(), 1);
        grid.getCell(bubbles.size() - 1, 0).setWidget(bubble.getUiProxy(context));
        bubble.setSizeInPct(100);
    }

    public void removeAllBubbles() {
        bubbles.clear();
        // Unlike remove, clearing everything does not fire a search trigger.
        grid.resize(0, 0);
    }

    public void remove(@NotNull Bubble bubble) {
        int index = bubbles.indexOfInstance(bubble, -1);
        // The index is read before the list removal, since afterwards the bubble can no longer be
        // found.
        grid.removeRow(index);
        bubbles.remove(bubble);
        bubblePanel.fireSearchTrigger();
    }

}
