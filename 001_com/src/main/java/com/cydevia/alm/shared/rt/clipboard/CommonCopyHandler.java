/*
 * Copy handler that creates a new CommonCopyEventProcessor for each event and passes it, together
 * with the basic event and its context, to the shared helper.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;

public class CommonCopyHandler<C extends CommonEventContextWithParts> extends CommonPartClipboardHandler<C> {

	public CommonCopyHandler(@NotNull CommonModel<C> model, @NotNull RichTextClipboardHandlerHelper helper, @NotNull SharedRichTextArea area) {
		super(model, helper, area);
	}

	/**
	 * Runs the same copy flow for a given context when no browser event is available.
	 */
	public void handleWithoutEvent(@NotNull C eventContext) {
		helper.handleWithoutEvent(eventContext, createProcessor(eventContext));
	}

	@Override
	protected void handle(@NotNull AbstractEvent<C> event) {
		helper.handle(event.getBasicEvent(), event.getEventContext(), createProcessor(event.getEventContext()));
	}

	/**
	 * Protected factory so that subclasses can plug in their own copy processor.
	 */
	@NotNull
	protected ClipboardEventProcessor createProcessor(@NotNull C eventContext) {
		return new CommonCopyEventProcessor<C>(area, eventContext);
	}

}
