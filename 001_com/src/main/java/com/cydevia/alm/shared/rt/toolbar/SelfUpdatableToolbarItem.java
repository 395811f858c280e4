/*
 * Toolbar item that can also refresh itself without an event context.
 */
package com.cydevia.alm.shared.rt.toolbar;

public interface SelfUpdatableToolbarItem<T> extends RichTextToolbarItem<T> {
	void update();
}
