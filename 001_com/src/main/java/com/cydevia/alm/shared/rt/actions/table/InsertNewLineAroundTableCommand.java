/*
 * Undoable editor command that adds a br element directly before or after a table, as the above
 * flag chooses, and returns a range placed before that br.
 */
package com.cydevia.alm.shared.rt.actions.table;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rte.RteCommand;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class InsertNewLineAroundTableCommand implements RteCommand {
	@NotNull
	private final HtmlElement selectedTable;
	private final boolean above;

	public InsertNewLineAroundTableCommand(@NotNull HtmlElement selectedTable, boolean above) {
		this.selectedTable = selectedTable;
		this.above = above;
		// Checked at construction, so a detached table fails here rather than during execute.
		if (selectedTable.getParent() == null) {
			throw new IllegalStateException("selectedTable.getParent() == null");
		}
	}

	@Override
	@Nullable
	public HtmlRange execute() {
		HtmlElement br = selectedTable.createNewElement().br();
		if (above) {
			selectedTable.getParent().insertChildBefore(br, selectedTable);
			return HtmlRange.createBeforeNode(br);
		}
		selectedTable.getParent().insertChildAfter(br, selectedTable);
		// Both branches return the position before the new br; below the table, that is just after
		// the table.
		return HtmlRange.createBeforeNode(br);
	}

}
