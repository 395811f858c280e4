/*
 * Contract for a single-line text widget that can be enabled and holds a String value; each setter
 * returns the widget itself so calls can be chained. Focus can be set at once or later, with the
 * text selected or the cursor at a given position. Key, focus and blur handlers are added, while
 * the change handler is set.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.CanBeEnabled;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.shortcuts.SharedShortcutBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Single line input
 */
public interface SharedInput
	extends SharedWidget<SharedInput>, CanBeEnabled<SharedInput>, WidgetWithValue<String, SharedInput> {

	/**
	 * Narrows the inherited getter so it never returns null, although setValue accepts null.
	 */
	@Override
	@NotNull
	public String getValue();

	@NotNull
	public SharedInput setValue(@Nullable String text);

	@NotNull
	public SharedInput setPlaceholder(@Nullable String textToShowWhenEmpty);

	@NotNull
	public SharedInput setChangeHandler(@NotNull SharedEventHandler changeHandler);

	@NotNull
	public SharedShortcutBuilder createShortcut();

	@NotNull
	public SharedInput setFocus(boolean focused);

	@NotNull
	public SharedInput setFocusLater();

	@NotNull
	public SharedInput setFocusLaterAndSelectText();

	@NotNull
	public SharedInput setFocusLaterAtPosition(@Nullable Integer cursorPosition);

	@NotNull
	public SharedInput addKeyDownHandler(@NotNull SharedEventHandler handler);

	@NotNull
	public SharedInput addKeyUpHandler(@NotNull SharedEventHandler handler);

	@NotNull
	public SharedInput addFocusHandler(@NotNull SharedEventHandler handler);

	@NotNull
	public SharedInput addBlurHandler(@NotNull SharedEventHandler handler);

	@NotNull
	public SharedInput setSelectionRange(int pos, int length);

	@NotNull
	public SharedInput setAutocompleteOff();

}
