/*
 * Handles a selection whose lists are of mixed types by switching them all to the requested type.
 * The switcher is prepared, then executed, and the range it returns becomes the new selection.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.html.selection.HtmlRange;

import org.jetbrains.annotations.NotNull;

class RteMixedXlCase extends MixedXlCase implements RteListCase {

	private HtmlRange range;

	public RteMixedXlCase(@NotNull HtmlRange range) {
		this.range = range;
	}

	@Override
	public void executeOl() {
		execute(false);
	}

	@Override
	public void executeUl() {
		execute(true);
	}

	/**
	 * ol2ul is false for the ordered action and true for the unordered one; a new switcher is
	 * built on every call.
	 */
	private void execute(boolean ol2ul) {
		ListTypeSwitcher impl = new ListTypeSwitcher(range, ol2ul);
		impl.prepare();
		rangeForSelection = impl.execute();
	}

}
