/*
 * Value holder for a selector element. The label is passed to SharedItemImpl, and the bubble,
 * has-value flag and clipboard text are stored as given at construction and returned unchanged by
 * the getters.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.widget.item.SharedItemImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BubbleSelectorElementImpl extends SharedItemImpl<BubbleSelectorElementImpl> implements BubbleSelectorElement {

    private Bubble bubble;
    private boolean hasValue;
    /**
     * May be null. BubbleSelectorElements copies this text to the clipboard on a ctrl-click.
     */
    @Nullable
    private String clipboardValue;
    
    /**
     * Leaves every field unset; only the public constructor fills them.
     */
    private BubbleSelectorElementImpl() {
    }
    
    public BubbleSelectorElementImpl(@NotNull final String selectorLabel, @NotNull final Bubble bubble, boolean hasValue, @Nullable final String clipboardValue) {
        super(selectorLabel);
        this.bubble = bubble;
        this.hasValue = hasValue;
        this.clipboardValue = clipboardValue;
    }

    @Override
    @NotNull
    public Bubble getBubble() {
        return bubble;
    }
    
    @Override
    public boolean hasValue() {
        return hasValue;
    }
    
    @Override
    @Nullable
    public String getClipboardValue() {
        return clipboardValue;
    }

}
