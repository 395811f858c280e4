/*
 * Applies list formatting to a selection that contains content outside lists. The work is done by
 * an Impl built once from the selection and formatting ranges.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.html.selection.HtmlRange;

import org.jetbrains.annotations.NotNull;

class RteNotOnlyXlCase extends NotOnlyXlCase implements RteListCase {

	private Impl impl;

	public RteNotOnlyXlCase(@NotNull HtmlRange selectionRange, @NotNull HtmlRange formattingRange) {
		impl = new Impl(null, selectionRange, formattingRange);
	}

	@Override
	public void executeOl() {
		// convertToList gets true for ordered and false for unordered, the opposite of the ol2ul
		// flag used by the switcher cases.
		rangeForSelection = impl.convertToList(true);
	}

	@Override
	public void executeUl() {
		rangeForSelection = impl.convertToList(false);
	}

}
