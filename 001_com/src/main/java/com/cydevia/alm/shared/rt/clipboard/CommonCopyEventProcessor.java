/*
 * Copy processor built on the shared cut/copy preparation. It declines empty or cursor-only
 * selections, and on disposal it puts back the scroll position and document range, since copying
 * leaves the document content unchanged.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.selection.impl.EmptySelection;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;
import com.cydevia.reina.web.js.util.ClipboardEventType;

import org.jetbrains.annotations.NotNull;

public class CommonCopyEventProcessor<C extends CommonEventContextWithParts> extends CommonCutCopyEventProcessor<C> {

	public CommonCopyEventProcessor(@NotNull SharedRichTextArea area, @NotNull C eventContext) {
		super(area, eventContext);
	}

	@Override
	@NotNull
	public ClipboardEventType getType() {
		return ClipboardEventType.COPY;
	}

	@Override
	public boolean process(@NotNull RichTextClipboardHandlerHelper.Helper helper) {
		// With nothing selected there is nothing to copy, so false reports the event as not
		// processed.
		if (eventContext.getSelection() instanceof EmptySelection
				|| eventContext.getSelection().isOnlyCursor()) {
			return false;
		}
		if (isChrome()) {
			helper.processWithSetClipboardData();
		} else {
			helper.processWithTimer();
		}
		return true;
	}

	@Override
	public void processAfter() {
		// do nothing
	}

	@Override
	public void dispose() {
		eventContext.disposeClipboardContainer();
		// Restores the scroll state and range saved in processBefore, which had moved the
		// selection into the clipboard container.
		eventContext.setScrollState(scrollState);
		eventContext.setHtmlRange(selection.getRange());
	}

	@Override
	public boolean execCommand() {
		return area.executeCommand().copy();
	}

}
