/*
 * Cut processor: after the shared preparation, it deletes the selected content through a command
 * on the model's command stack and then places the cursor at the range that the deletion returns.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.commands.CommonCommand;
import com.cydevia.alm.shared.commands.CommonCommandTransaction;
import com.cydevia.alm.shared.commands.CommonPrepareCommandTransaction;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.parts.impl.CellUtils;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.reina.web.js.util.ClipboardEventType;

import org.jetbrains.annotations.NotNull;

public class CommonCutEventProcessor<C extends CommonEventContextWithParts> extends CommonCutCopyEventProcessor<C> {

	private HtmlRange rangeForCursor;

	public CommonCutEventProcessor(@NotNull SharedRichTextArea area, @NotNull C eventContext) {
		super(area, eventContext);
	}

	@Override
	@NotNull
	public ClipboardEventType getType() {
		return ClipboardEventType.CUT;
	}

	@Override
	public boolean process(@NotNull RichTextClipboardHandlerHelper.Helper helper) {
		CommonSelectionWithParts selection = eventContext.getSelection();
		// Read-only or cursor-only selections are refused. This local selection is read from the
		// context because the field is only set in processBefore.
		if (!selection.isEditable() || selection.isOnlyCursor()) {
			return false;
		}
		if (isChrome()) {
			helper.processWithSetClipboardData();
		} else {
			helper.processWithTimer();
		}
		return true;
	}

	/**
	 * Puts the saved range back on the context, then runs a command. Its prepare step registers
	 * the affected parts with the undo handler, and its execute step deletes the range with
	 * table-aware handling, keeping the returned range for dispose.
	 */
	@Override
	public void processAfter() {
		final HtmlRange range = selection.getRange();
		eventContext.setHtmlRange(range);
		eventContext.getCommonModel().getCommandStack().executeCommand(new CommonCommand() {

			@Override
			public boolean prepare(@NotNull CommonPrepareCommandTransaction transaction) {
				CommonCutPasteUndoHandler undoHandler = new CommonCutPasteUndoHandler(transaction);
				undoHandler.notifyUndoStack(selection);
				return true;
			}

			@Override
			public void execute(@NotNull CommonCommandTransaction transaction) {
				rangeForCursor = CellUtils.deleteWithRespectToTable(range);
			}

		});
	}

	@Override
	public void dispose() {
		eventContext.disposeClipboardContainer();
		eventContext.setScrollState(scrollState);
		// Set only if the command's execute step ran; otherwise the cursor range is left
		// untouched.
		if (rangeForCursor != null) {
			eventContext.setHtmlRange(rangeForCursor);
		}
	}

	@Override
	public boolean execCommand() {
		return area.executeCommand().cut();
	}

}
