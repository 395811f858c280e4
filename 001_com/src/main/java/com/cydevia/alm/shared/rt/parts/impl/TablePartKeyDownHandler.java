/*
 * Adapts the generic part key handling to tables: Backspace at the table start merges it into a
 * preceding editable work item part, delete and backspace act on the whole table content range,
 * and Backspace on a first list item runs the list backspace command while Delete leaves it alone.
 * The changes made here are executed through the command stack passed in by TablePart.
 */
package com.cydevia.alm.shared.rt.parts.impl;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictList;
import com.cydevia.alm.shared.commands.CommandStackFacade;
import com.cydevia.alm.shared.dle.parts.impl.workitem.WorkItemPart;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.list.BackspaceInList;
import com.cydevia.alm.shared.rt.parts.CommonRichTextPart;
import com.cydevia.alm.shared.rt.parts.impl.commands.MergeEditableAndSimplePartCommand;
import com.cydevia.alm.shared.widget.SharedEvent;

import org.jetbrains.annotations.NotNull;

public class TablePartKeyDownHandler extends PartKeyDownHandlerBase {

	@NotNull
	private final TablePart part;

	public TablePartKeyDownHandler(@NotNull SharedEvent event, @NotNull HtmlRange selectedRange, @NotNull TablePart part, @NotNull CommandStackFacade commandStack) {
		super(event, selectedRange, part, commandStack);

		this.part = part;
	}

	@Override
	protected void handleBackspaceAtStart() {
		// Nothing happens when there is no previous part, or it is read-only or not a work item
		// part.
		CommonRichTextPart previousPart = this.part.getPreviousPart();
		if (previousPart instanceof WorkItemPart && previousPart.isEditable()) {
			// Merge this part into the preceding editable work item part
			this.commandStack.executeCommand(new MergeEditableAndSimplePartCommand((WorkItemPart) previousPart, this.part));
		}
	}

	@Override
	@NotNull
	public ReadOnlyStrictList<HtmlRange> getRangesForDeleteOrBackspace() {
		// The range is the whole table content, independent of the current selection.
		return new ImmutableStrictList<HtmlRange>(new HtmlRange[] { this.part.getContentRange() });
	}

	@Override
	protected boolean mergeOrRemoveFirstListItem(@NotNull HtmlElement listItem, boolean previous) {
		if (!previous) {
			// Nothing for DELETE
			return false;
		}
		// Backspace runs the list backspace command for this part and item and always reports the
		// key as handled.
		this.commandStack.executeCommand(BackspaceInList.getDleCommand(this.part, listItem));
		return true;
	}

}
