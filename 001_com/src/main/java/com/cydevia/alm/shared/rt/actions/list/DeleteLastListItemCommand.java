/*
 * Removes a list item and puts the caret in the block that replaces it. For a ListPart a new
 * paragraph is inserted and the caret goes to its start; otherwise a new line is inserted after
 * the list and the caret goes before its br. When the item is the list's only child the whole list
 * is removed, and prepare then reserves the part for removal instead of change.
 */
package com.cydevia.alm.shared.rt.actions.list;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.ListPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rt.parts.impl.commands.InsertNewLineCommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.InsertParagraphCommand;
import com.cydevia.alm.shared.rte.RteCommand;

import org.jetbrains.annotations.NotNull;

public class DeleteLastListItemCommand implements CommonCommand {

	@NotNull
	private final EditablePart part;
	private final HtmlElement listItem;
	private final InsertParagraphCommand insertParagraphCommand;

	public DeleteLastListItemCommand(@NotNull EditablePart part, @NotNull HtmlElement listItem) {
		this.part = part;
		this.listItem = listItem;
		this.insertParagraphCommand = new InsertParagraphCommand(part, false);
	}

	@Override
	public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
		// A fresh Simple is built here and in execute, so the delete check reads the tree before
		// anything is changed.
		Simple simple = createImplementation();
		if (simple.isDeleteCase()) {
			transaction.partForRemove(part);
		} else {
			transaction.partForChange(part);
		}
		return true;
	}

	@Override
	public void execute(@NotNull CommonCommandTransaction transaction) {
		CommonEventContextWithParts eventContext = transaction.getEventContext();
		Simple simple = createImplementation();
		HtmlElement targetNode;
		HtmlRange targetRange;
		if (part instanceof ListPart) {
			// The paragraph is inserted first, then the item or whole list removed, so the caret
			// lands in the new paragraph.
			insertParagraphCommand.execute(transaction);
			ParagraphPart paragraphPart = insertParagraphCommand.getNewPart();
			simple.removeListItem();
			targetNode = paragraphPart.getElement();
			targetRange = HtmlRange.startOf(targetNode).collapsed();
		} else {
			targetRange = simple.execute();
			targetNode = simple.getBr();
		}
		eventContext.scrollToElement(targetNode, false);
		eventContext.setHtmlRange(targetRange);
	}

	public Simple createImplementation() {
		return new Simple(listItem);
	}

	public static class Simple implements RteCommand {
		@NotNull
		private final HtmlElement listItem;
		private InsertNewLineCommand.Simple insertNewLineCommand;

		public Simple(@NotNull HtmlElement listItem) {
			this.listItem = listItem;
			// The insertion point just after the list is taken when Simple is built, while
			// listItem still has its parent.
			insertNewLineCommand = new InsertNewLineCommand.Simple(HtmlRange.after(getList()).collapsed());
		}

		private boolean isDeleteCase() {
			// getChildCount counts every child node: a list with 1 child loses the whole list, one
			// with 3 loses only the item.
			if (getList().getChildCount() == 1) { // If list contains only one list item
				return true;
			}
			return false;
		}

		private HtmlElement getList() {
			return listItem.getParent();
		}

		private void removeListItem() {
			// Checked before removal, since getList reads listItem's parent.
			if (isDeleteCase()) { // If list contains only one list item - should be deleted as well
				getList().removeFromParent();
			} else {
				listItem.removeFromParent();
			}
		}

		@Override
		@NotNull
		public HtmlRange execute() {
			insertNewLineCommand.execute();
			removeListItem();
			return HtmlRange.before(getBr()).collapsed();
		}

		private HtmlElement getBr() {
			return insertNewLineCommand.getBr();
		}

	}
}
