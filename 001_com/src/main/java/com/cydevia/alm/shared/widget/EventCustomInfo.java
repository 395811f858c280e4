package com.cydevia.alm.shared.widget;

import org.jetbrains.annotations.NotNull;

/**
 * Per-event state shared by the elements an event passes through, so a parent can tell a key was
 * already handled by a child.
 */
public class EventCustomInfo {

    @NotNull
    private SharedEvent event;
    
    /**
     * Starts false for every new event; nothing resets it once set except another call.
     */
    private boolean backspaceOrDeletedHandled = false;
    
    public EventCustomInfo(@NotNull SharedEvent event) {
        this.event = event;
    }
    
    // once keyboard event is handled by some element on which it arrived, it should be marked as handled
    // so next time if the parent still receiving same event, it should recognize it.
    /**
     * Returns true if a backspace or delete key of the event was already handled.
     * @return <code>true</code> if the backspace or delete was handled, otherwise <code>false</code>
     */
    public boolean wasBackspaceOrDeleteHandled() {
        return backspaceOrDeletedHandled;
    }

    /**
     * Marks whether a backspace or delete key of the event was handled.
     * @param backspaceOrDeletedHandled <code>true</code> if handled
     */
    public void setBackspaceOrDeleteHandled(boolean backspaceOrDeletedHandled) {
        this.backspaceOrDeletedHandled = backspaceOrDeletedHandled;
    }
    
}
