/*
 * Abstracts one event delivered to shared widgets. It covers control of propagation and the
 * default action, modifier state, and key and button codes with analyzer helpers. It also offers a
 * widget containment test, an optional mutation view and an EventCustomInfo that handlers use to
 * record what they already handled.
 */
package com.cydevia.alm.shared.widget;

import com.cydevia.alm.shared.widget.shortcuts.MetaKeys;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Event delivered to shared widgets. 
 */

public interface SharedEvent {
    
    void stopPropagation();
    
    void preventDefault();
    
    /**
     * Lets a later handler see whether an earlier one has already called preventDefault on this
     * event.
     */
    boolean preventDefaultCalled();
    
    @NotNull
    public MetaKeys metaKeys();

    @NotNull
    public KeyEventAnalyzer isKey();

    public int getKeyCode();
    
    public boolean isKeyDownEvent();

    public boolean isKeyUpEvent();

    @NotNull
    public MouseEventAnalyzer isButton();
    
    public int getButton();

    <T extends SharedWidget<T>> boolean isInsideWidget(@NotNull T widget);
        
    @Nullable
    SharedMutationEvent transformToMutationEvent();

    @NotNull
    EventCustomInfo getCustomInfo();
    
    @NotNull
    String getType();
}
