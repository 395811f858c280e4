/*
 * One callback for widget events. The event argument may be null.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.Nullable;

public interface SharedEventHandler
{
    void handle(@Nullable final SharedEvent event);
}
