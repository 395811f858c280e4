/*
 * Contract for a toolbar entry: it supplies a widget, refreshes itself from an event context, and
 * may claim a keyboard shortcut.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;

public interface RichTextToolbarItem<T> extends HasUiProxy {
	void update(@NotNull final T eventContext);
	boolean handleShortcut(@NotNull final SharedEvent event);
}
