/*
 * Display decoration for a linked object: a color plus an ordered list of actions, each with
 * display text, state flags and click and mouse-down handlers.
 */
package com.cydevia.alm.shared.tracker.decorators;

import com.cydevia.alm.shared.SharedEventHandler;

import java.util.List;

public interface Decoration {

    String getColor();

    List<Action> getActions();
    
    /**
     * Implemented by BaseAction, whose chainable setters fill these values.
     */
    public static interface Action {
        
        String getId();

        String getIcon();

        String getLabel();
        
        String getTooltip();
        
        String getClassName();

        boolean isDisabled();
        
        boolean isAutoselect();
        
        SharedEventHandler getClickHandler();
        
        SharedEventHandler getMouseDownHandler();

    }

}
