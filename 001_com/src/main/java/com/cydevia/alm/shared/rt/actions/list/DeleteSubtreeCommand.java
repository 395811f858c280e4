/*
 * Deletes a selection spanning list items, then joins the start and end items through
 * MergeListItemsCommand.Simple and sets the selection to the range the merge returns. The outer
 * command reserves the part for change in prepare; Simple does the tree work and needs no
 * transaction.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rte.RteCommand;

import org.jetbrains.annotations.NotNull;

public class DeleteSubtreeCommand implements CommonCommand {
	@NotNull
	private final HtmlRange selectedRange;
	@NotNull
	private final EditablePart part;
	@NotNull
	private HtmlElement startListItem;
	@NotNull
	private HtmlElement endListItem;
	@NotNull
	private HtmlElement parentListElement;

	public DeleteSubtreeCommand(@NotNull HtmlElement parentListElement, @NotNull HtmlRange selectedRange, @NotNull HtmlElement startListItem, @NotNull HtmlElement endListItem,
			@NotNull EditablePart part) {
		this.parentListElement = parentListElement;
		this.selectedRange = selectedRange;
		this.startListItem = startListItem;
		this.endListItem = endListItem;
		this.part = part;
	}

	@Override
	public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
		transaction.partForChange(part);

		return true;
	}

	@Override
	public void execute(@NotNull CommonCommandTransaction transaction) {
		// The tree is changed first, then the part is reset, and only then is the new selection
		// applied.
		HtmlRange newRange = executeImpl();
		part.reset();
		transaction.getEventContext().setHtmlRange(newRange);
	}

	@NotNull
	private HtmlRange executeImpl() {
		return new Simple(parentListElement, selectedRange, startListItem, endListItem).execute();
	}

	/**
	 * Takes the list, the range and both boundary items as given; nothing here checks that the
	 * items belong to parentListElement.
	 */
	public static class Simple implements RteCommand {
		@NotNull
		protected final HtmlRange selectedRange;
		@NotNull
		private final HtmlElement startListItem;
		@NotNull
		private final HtmlElement endListItem;
		@NotNull
		private final HtmlElement parentListElement;

		public Simple(@NotNull HtmlElement parentListElement, @NotNull HtmlRange selectedRange, @NotNull HtmlElement startListItem, @NotNull HtmlElement endListItem) {
			this.parentListElement = parentListElement;
			this.selectedRange = selectedRange;
			this.startListItem = startListItem;
			this.endListItem = endListItem;
		}

		@Override
		@NotNull
		public HtmlRange execute() {
			// Contents go before the merge, so the merge works on what is left of startListItem
			// and endListItem.
			selectedRange.execute().deleteContents();

			return new MergeListItemsCommand.Simple(parentListElement, startListItem, endListItem).execute();
		}

	}
}
