/*
 * Describes one selectable entry of a bubble selector: a labelled item that carries its bubble, a
 * has-value flag and optional clipboard text.
 */
package com.cydevia.alm.shared.tracker.query.impl;

import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.widget.item.SharedItem;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BubbleSelectorElement extends SharedItem {
    
    @NotNull
    Bubble getBubble();
    
    boolean hasValue();
    
    @Nullable
    String getClipboardValue();
    
}
