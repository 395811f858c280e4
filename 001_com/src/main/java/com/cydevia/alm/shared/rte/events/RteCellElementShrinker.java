/*
 * Carries out, inside the rich text editor, the deletions that the shared cell shrinking logic
 * decides on. The base class chooses what to delete. Each of the three overrides turns one kind of
 * deletion into an editor command and runs it on the editor's undo stack, so every deletion it
 * performs can be undone as one step.
 */
package com.cydevia.alm.shared.rte.events;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.list.DeleteSubtreeCommand;
import com.cydevia.alm.shared.rt.actions.list.ListUtils;
import com.cydevia.alm.shared.rt.events.CellElementShrinker;
import com.cydevia.alm.shared.rt.parts.impl.commands.DeleteNodeCommand;
import com.cydevia.alm.shared.rt.parts.impl.commands.TableSafetyDeleteCommand;
import com.cydevia.alm.shared.rte.RichTextEditor;
import com.cydevia.alm.shared.rte.RteCommand;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class RteCellElementShrinker extends CellElementShrinker {

    @NotNull
    private final RichTextEditor editor;
	@NotNull
	private final RteEventContext context;
	
	public RteCellElementShrinker(
			@NotNull final HtmlRange selectedRange,
			@NotNull final RichTextEditor editor,
			@NotNull final RteEventContext context) {
		super(selectedRange);
		this.editor = editor;
		this.context = context;
	}
	/**
	 * Every deletion goes through the undo stack rather than changing the DOM directly, so undo
	 * and redo see each step.
	 */
	private void execute(@NotNull RteCommand command) {
		editor.getUndoStack().execute(command);
	}

    @Override
    protected void deletePartOfList(@NotNull final HtmlElement startListItem, @NotNull final HtmlElement endListItem) {
    	// The start item is expected to sit inside a list element, which notNull asserts before
    	// the command is built; the range passed is the selection the base class was created with.
    	HtmlElement parentList = ObjectUtils.notNull(ListUtils.findParentListElement(startListItem));
    	execute(new DeleteSubtreeCommand.Simple(parentList, selectedRange, startListItem, endListItem));
    }

	@Override
	protected void deleteListNode(@NotNull final HtmlNode nodeForDelete) {
		execute(new DeleteNodeCommand.Simple(nodeForDelete));
		
	}

	@Override
	protected void deleteRange(@NotNull HtmlRange rangeForDelete) {
		execute(new TableSafetyDeleteCommand.Simple(rangeForDelete));
		
		
	}

}
