/*
 * A list state chosen for a selection: whether the ol and ul toggles apply, and the range to
 * select afterwards.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.html.selection.HtmlRange;

import org.jetbrains.annotations.NotNull;

public abstract class ListCase {
	protected HtmlRange rangeForSelection;

	abstract boolean isOlToggled();

	abstract boolean isUlToggled();

	@NotNull
	public HtmlRange getRangeForSelection() {
		return rangeForSelection;
	}
}
