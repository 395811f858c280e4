/*
 * Base for selections that hold a range: the range is normalized once at construction and kept
 * unchanged, and a collapsed range counts as a plain cursor.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;

import org.jetbrains.annotations.NotNull;

public abstract class RichTextSelectionBase implements CommonSelectionWithParts {

	protected final HtmlRange range;

	public RichTextSelectionBase(@NotNull HtmlRange range) {
		this.range = range.getNormalized();
	}

	@Override
	public boolean isOnlyCursor() {
		return this.range.isCollapsed();
	}

	@Override
	@NotNull
	public HtmlRange getRange() {
		return this.range;
	}

}
