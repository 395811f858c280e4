/*
 * Contract for a keyboard shortcut: matching a SharedEvent and giving its display label.
 */
package com.cydevia.alm.shared.rt.events;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;

public interface Shortcut {

	boolean is(@NotNull SharedEvent event);

	String getLabel(UiContext uiContext);
}
