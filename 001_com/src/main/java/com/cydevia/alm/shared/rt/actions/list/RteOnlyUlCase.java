/*
 * Handles a selection that holds only unordered lists. The unordered action toggles list marking
 * off, and the ordered action switches the lists to ordered.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.html.selection.HtmlRange;

import org.jetbrains.annotations.NotNull;

class RteOnlyUlCase extends OnlyUlCase implements RteListCase {

	private HtmlRange range;

	public RteOnlyUlCase(@NotNull HtmlRange range) {
		this.range = range;
	}

	@Override
	public void executeOl() {
		// false asks the switcher to convert unordered lists into ordered ones.
		ListTypeSwitcher impl = new ListTypeSwitcher(range, false);
		impl.prepare();
		rangeForSelection = impl.execute();
	}

	@Override
	public void executeUl() {
		// Unmarks the collected lists and selects the range of the last element unmark returns.
		rangeForSelection = ListUnmarker.unmark(range, ListUtils.collectListsForRemove(range)).getLast()
				.getRange();
	}

}
