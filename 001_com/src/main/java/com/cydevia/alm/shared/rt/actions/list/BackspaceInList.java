/*
 * Builds the command run on backspace at a list item: it reserves the part for change, then
 * outdents the item through ListOutdentAction with a collapsed range at the item's start.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.parts.EditablePart;

import org.jetbrains.annotations.NotNull;

public class BackspaceInList {

	public static CommonCommand getDleCommand(@NotNull final EditablePart part, @NotNull final HtmlElement listItem) {
		return new CommonCommand() {

			@Override
			public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
				transaction.partForChange(part);
				return true;
			}

			@Override
			public void execute(@NotNull CommonCommandTransaction transaction) {
				// A new action is built on each run, so its case is taken from the tree at execute
				// time; the selection moves only when the action returns a range.
				ListOutdentAction impl = new ListOutdentAction(null, HtmlRangePoint.createAtStart(listItem).toRange());
				impl.execute(true);
				HtmlRange rangeForSelection = impl.getRangeForSelection();
				if (rangeForSelection != null) {
					transaction.getEventContext().setHtmlRange(rangeForSelection);
				}
			}
		};
	}

}
