/*
 * Cut handler that creates a new CommonCutEventProcessor for each event and passes it, together
 * with the basic event and its context, to the shared helper.
 */
package com.cydevia.alm.shared.rt.clipboard;

import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.widget.input.SharedRichTextArea;

import org.jetbrains.annotations.NotNull;

public class CommonCutHandler<C extends CommonEventContextWithParts> extends CommonPartClipboardHandler<C> {

	public CommonCutHandler(@NotNull CommonModel model, @NotNull RichTextClipboardHandlerHelper helper, @NotNull SharedRichTextArea area) {
		super(model, helper, area);
	}

	/**
	 * Runs the same cut flow for a given context when there is no browser event.
	 */
	public void handleWithoutEvent(@NotNull C eventContext) {
		helper.handleWithoutEvent(eventContext, createProcessor(eventContext));
	}

	@Override
	protected void handle(@NotNull AbstractEvent<C> event) {
		helper.handle(event.getBasicEvent(), event.getEventContext(), createProcessor(event.getEventContext()));
	}

	/**
	 * Protected so that subclasses can supply their own cut processor.
	 */
	@NotNull
	protected ClipboardEventProcessor createProcessor(@NotNull C eventContext) {
		return new CommonCutEventProcessor<C>(area, eventContext);
	}

}
