package com.cydevia.alm.shared.widget;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Interface which is used for elements which may have styles. 
 */

public interface HasStyles {
    
    /**
    * Adds the specified style name to the element or widget.
    * 
    * @param styleName the style name to be added
    * @see SharedWidget#setStylePrimaryName(String)
    * @see #removeStyleName(String)
    */
    public @NotNull Object addStyleName(@NonNls @NotNull String styleName);
    
    /**
    * Removes the specified style name from the element or widget.
    * 
    * @param styleName the style name to be removed
    * @see SharedWidget#setStylePrimaryName(String)
    * @see #addStyleName(String)
    */
    public @NotNull Object removeStyleName(@NonNls @NotNull String styleName);
    
}
