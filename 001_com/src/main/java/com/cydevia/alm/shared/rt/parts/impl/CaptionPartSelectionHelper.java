/*
 * Decides whether a selection covers a caption's entire content, with stricter rules than a normal
 * part.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.SimplePart;
import com.cydevia.alm.shared.widget.input.HtmlEvent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CaptionPartSelectionHelper extends NormalPartSelectionHelper {

	public CaptionPartSelectionHelper(@NotNull SimplePart part) {
		super(part);
	}

	@Override
	public boolean isWholeContentInside(@NotNull HtmlRange selection, @Nullable HtmlEvent event) {
		// A caret or a single character selected on a key event never counts as covering the whole
		// caption.
		if (selection.isCollapsed()) {
			return false;
		}
		if (isSingleCharacterOnKeyEvent(selection, event)) {
			return false;
		}
		// The content range is shrunk to its content boundaries before the containment test.
		return selection.analyze().containsRange(getContentRange().shrinkBoundariesToContent(false, false));
	}

}
