/*
 * Holds a list of selector elements and renders them as a one-column grid, one row per element in
 * list order. createWidget must run before filter, because filter reads the grid it builds. A
 * click with only the platform ctrl key copies the element's clipboard text and runs the optional
 * animation callback. A plain click hands the element's bubble to the selector callback, with
 * hasValue as replaceExisting and this list's recent flag. The element list and recent flag are
 * serialized through GWT; the grid and callback are transient and exist only where the widget is
 * built.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleSelector;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedGrid;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEvent;
import com.cydevia.alm.shared.widget.composite.SharedGridCellEventHandler;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BubbleSelectorElements implements IsSerializable {

    private ImmutableStrictList<BubbleSelectorElement> elements;
    /**
     * Passed unchanged to every addBubble call made by the click handler.
     */
    private boolean isRecent;

    /**
     * Excluded from serialization. When it is null, a ctrl-click copies the text without running
     * any animation.
     */
    private transient Runnable copyAnimationCallback;
    private transient SharedGrid grid;

    public BubbleSelectorElements(@NotNull final ImmutableStrictList<BubbleSelectorElement> elements) {
        this.elements = elements;
    }

    @SuppressWarnings("unused")
    private BubbleSelectorElements() {
        //for serialization
    }

    @NotNull
    public BubbleSelectorElements setIsRecent(final boolean isRecent) {
        this.isRecent = isRecent;
        return this;
    }

    @NotNull
    public BubbleSelectorElements setCopyAnimationCallback(@NotNull final Runnable copyAnimationCallback) {
        this.copyAnimationCallback = copyAnimationCallback;
        return this;
    }

    @NotNull
    public SharedWidget<?> createWidget(@NotNull final UiContext context, @NotNull final BubbleSelector.Callback callback) {
        // Each call builds a new grid and overwrites the field, so filter acts only on the most
        // recently built grid.
        grid = context
                .create()
                    .composite()
                        .grid()
                            .resize(elements.size(), 1)
                            .setStylePrimaryName("cydevia-BubblePanel-BubbleSelector-Elements");
        createHandler(context, callback);
        for(int i = 0; i < elements.size(); i++) {
            final BubbleSelectorElement element = elements.get(i);
            grid
                    .getCell(i, 0)
                        .setStylePrimaryName("cydevia-BubblePanel-BubbleSelector-Element")
                        .setWidget(
                            context
                            .create()
                                .simple()
                                    .labelInline(element.getLabel())
                            .setTitle(element.getLabel()));
        }
        return grid;
    }

    private void createHandler(@NotNull final UiContext context, @NotNull final BubbleSelector.Callback callback) {
        grid.addCellClickHandler(new SharedGridCellEventHandler() {

            @Override
            public void handle(@NotNull final SharedGridCellEvent event) {
                // The row index equals the list index because the rows were filled in list order.
                final BubbleSelectorElement element = elements.get(event.getCell().getRowIndex());
                if(event.metaKeys().isPlatformCtrlOnly()) {
                    event.preventDefault();
                    context.browserProxy().copyPlainTextToClipboard(element.getClipboardValue());
                    if(copyAnimationCallback != null) {
                        copyAnimationCallback.run();
                    }
                } else {
                    // hasValue becomes the replaceExisting argument: an element with a value
                    // replaces an existing bubble instead of adding beside it.
                    callback.addBubble(element.getBubble(), element.hasValue(), isRecent);
                }
            }
        });
    }

    /**
     * Compares filterValue against the lowercased label, so the caller must pass lowercase text. A
     * null or empty value shows every row. Example: the label "Status" stays visible for "stat"
     * and is hidden for "Stat".
     */
    public void filter(@Nullable final String filterValue) {
        for(int i = 0; i < elements.size(); i++) {
            final BubbleSelectorElement element = elements.get(i);
            grid
                    .getCell(i, 0)
                    .setVisible(filterValue == null || element.getLabel().toLowerCase().contains(filterValue));
        }
    }

    /**
     * Returns the first element's bubble, in list order, that is for the same field as the given
     * bubble, or null when none matches.
     */
    @Nullable
    public Bubble findBubbleForSameField(@NotNull final Bubble bubble) {
        for(BubbleSelectorElement element : elements) {
            final Bubble currentBubble = element.getBubble();
            if(currentBubble.isForSameField(bubble)) {
                return currentBubble;
            }
        }
        return null;
    }

}
