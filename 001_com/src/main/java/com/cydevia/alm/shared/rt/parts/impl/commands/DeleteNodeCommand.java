/*
 * Removes one node from an editable part and puts the cursor where the node was. prepare marks the
 * whole part for removal when the node is the part's own element, and for change otherwise. For a
 * list part, execute first adds a paragraph after the part through the held
 * InsertParagraphCommand, then detaches the node and puts the cursor at the start of that
 * paragraph. For any other part, Simple inserts a line break right after the node, detaches the
 * node and puts the cursor before the break.
 */
package com.cydevia.alm.shared.rt.parts.impl.commands;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.EditablePart;
import com.cydevia.alm.shared.rt.parts.impl.ListPart;
import com.cydevia.alm.shared.rt.parts.impl.ParagraphPart;
import com.cydevia.alm.shared.rte.RteCommand;

import org.jetbrains.annotations.NotNull;

public class DeleteNodeCommand implements CommonCommand {

	@NotNull
	private final EditablePart part;
	/**
	 * Created with above set to false, so the paragraph it inserts goes after the part. This class
	 * calls only its execute, never its prepare.
	 */
	private final InsertParagraphCommand insertParagraphCommand;
	private final HtmlNode nodeForDelete;


	public DeleteNodeCommand(@NotNull final EditablePart part, @NotNull final HtmlNode nodeForDelete) {
		this.part = part;
		this.nodeForDelete = nodeForDelete;
		this.insertParagraphCommand = new InsertParagraphCommand(part, false);
	}

	@Override
	public boolean prepare(@NotNull final CommonPrepareCommandTransaction transaction) {
		if (part.getElement() == nodeForDelete) {
			transaction.partForRemove(part);
		} else {
			transaction.partForChange(part);
		}
		return true;
	}

	@Override
	public void execute(@NotNull final CommonCommandTransaction transaction) {
		final CommonEventContextWithParts eventContext = transaction.getEventContext();

		// Simple is built at execute time, so its constructor computes the point after the node
		// while the node is still in the tree.
		final Simple simple = createImplementation();

        final HtmlElement targetNode;
        final HtmlRange targetRange;
        if (part instanceof ListPart) {
            insertParagraphCommand.execute(transaction);
            final ParagraphPart paragraphPart = insertParagraphCommand.getNewPart();
            simple.removeListItem();
            targetNode = paragraphPart.getElement();
            targetRange = HtmlRange.startOf(targetNode).collapsed();
        } else {
            targetRange = simple.execute();
            targetNode = simple.getBr();
        }
		// The target is scrolled into view first, then the cursor is placed at the computed range.
		eventContext.scrollToElement(targetNode, false);
		eventContext.setHtmlRange(targetRange);
	}

	public Simple createImplementation() {
		return new Simple(nodeForDelete);
	}

	public static class Simple implements RteCommand {
		@NotNull
		private HtmlNode nodeForDelete;
        @NotNull
		private InsertNewLineCommand.Simple insertNewLineCommand;

		public Simple(@NotNull final HtmlNode nodeForDelete) {
			this.nodeForDelete = nodeForDelete;
			// The insertion point is taken right after the node, so Simple must be created while
			// the node is still attached.
			this.insertNewLineCommand = new InsertNewLineCommand.Simple(HtmlRange.after(nodeForDelete).collapsed());
		}

		private void removeListItem() {
			nodeForDelete.removeFromParent();
		}

		@Override
		@NotNull
		public HtmlRange execute() {
            // The break is inserted before the node is removed. getBr returns null until this call
            // has run.
            insertNewLineCommand.execute();
			removeListItem();
            return HtmlRange.before(getBr()).collapsed();
        }

        private HtmlElement getBr() {
            return insertNewLineCommand.getBr();
        }

    }
}
