/*
 * Selection inside a heading part. Browser events and editability are delegated to the part, and
 * no formatting is offered, since the formatter factory is always FormatterFactory.FAKE.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.CommonHeadingPart;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;

import org.jetbrains.annotations.NotNull;

public final class SelectionInsideHeadingPart extends RichTextSelectionBase implements SelectionInsideEditablePart {

	@NotNull
	private final CommonHeadingPart part;

	public SelectionInsideHeadingPart(@NotNull HtmlRange range, @NotNull CommonHeadingPart part) {
		super(range);
		this.part = part;
	}

	@Override
	public void detectChangeFromBrowserEvent(@NotNull AbstractEvent event, @NotNull PartsChangeDetector changesDetector) {
		// The part receives the normalized range held by the base class.
		this.part.detectChangeFromBrowserEvent(event, this.range, changesDetector);
	}

	@Override
	@NotNull
	public HtmlRange getRange() {
		return this.range;
	}

	@Override
	@NotNull
	public CommonHeadingPart getPart() {
		return this.part;
	}

	@Override
	@NotNull
	public FormatterFactory getFormatterFactory() {
		return FormatterFactory.FAKE;
	}

	@Override
	public boolean isEditable() {
		return this.part.isEditable();
	}

}
