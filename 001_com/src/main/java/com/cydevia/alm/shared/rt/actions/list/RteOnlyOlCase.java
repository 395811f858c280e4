/*
 * Handles a selection that holds only ordered lists. The ordered action toggles list marking off,
 * and the unordered action switches the lists to unordered.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.html.selection.HtmlRange;

import org.jetbrains.annotations.NotNull;

class RteOnlyOlCase extends OnlyOlCase implements RteListCase {

	private HtmlRange range;

	public RteOnlyOlCase(@NotNull HtmlRange range) {
		this.range = range;
	}

	@Override
	public void executeOl() {
		// Unmarks the lists collected for removal; the range of the last element unmark returns
		// becomes the selection.
		rangeForSelection = ListUnmarker.unmark(range, ListUtils.collectListsForRemove(range)).getLast()
				.getRange();
	}

	@Override
	public void executeUl() {
		// true asks the switcher to convert ordered lists into unordered ones.
		ListTypeSwitcher impl = new ListTypeSwitcher(range, true);
		impl.prepare();
		rangeForSelection = impl.execute();
	}

}
