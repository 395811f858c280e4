/*
 * Declares the contract for a multi-line text input: its value, focus, change, click and key-up
 * handlers, and auto-resizing to fit its content. Most methods return the area itself so calls can
 * be chained.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedTextArea extends SharedWidget<SharedTextArea>, CanBeEnabled<SharedTextArea> {
    
    /**
     * Accepts null, while getValue is declared never to return null.
     */
    @NotNull
    SharedTextArea setValue(@Nullable String value);
    
    @NotNull
    String getValue();
    
    @NotNull
    SharedTextArea setFocus(boolean focused);
    
    @NotNull
    SharedTextArea setFocusLater();
    
    @NotNull
    SharedTextArea setChangeHandler(@NotNull SharedEventHandler changeHandler);
    
    @NotNull
    SharedTextArea setClickHandler(@NotNull SharedEventHandler clickHandler);
    
    @NotNull
    SharedTextArea addKeyUpHandler(@NotNull SharedEventHandler keyHandler);
    
    @NotNull
    SharedTextArea setAutoResizeByContent(boolean isResize);
    
    @NotNull
    SharedTextArea setAutoResizeAdjustment(int value);
    
    /**
     * Returns nothing, so it has to end a call chain.
     */
    void selectAll();
}
