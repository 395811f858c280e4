/*
 * Selection inside a normal part: it forwards browser events and editability to the part and
 * builds a formatter factory from the part for the selected text.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;
import com.cydevia.alm.shared.rt.parts.impl.NormalPart;
import com.cydevia.alm.shared.rt.selection.SelectionInsideEditablePart;

import org.jetbrains.annotations.NotNull;

public final class SelectionInsideNormalPart extends RichTextSelectionBase implements SelectionInsideEditablePart {

	@NotNull
	private final NormalPart part;
	private FormatterFactory formatterFactory;

	public SelectionInsideNormalPart(@NotNull HtmlRange range, @NotNull NormalPart part) {
		super(range);
		this.part = part;
	}

	@Override
	public void detectChangeFromBrowserEvent(@NotNull AbstractEvent event, @NotNull PartsChangeDetector changesDetector) {
		this.part.detectChangeFromBrowserEvent(event, this.range, changesDetector);
	}

	@Override
	@NotNull
	public HtmlRange getRange() {
		return this.range;
	}

	@Override
	@NotNull
	public NormalPart getPart() {
		return this.part;
	}

	@Override
	@NotNull
	public FormatterFactory getFormatterFactory() {
		// Built on first use from the range shrunk to its text boundaries, then cached. The range
		// is final, so the cached factory matches it for the life of this selection.
		if (this.formatterFactory == null) {
			this.formatterFactory = this.part.getFormatterFactory(this.range.shrinkBoundariesToText());
		}
		return this.formatterFactory;
	}

	@Override
	public boolean isEditable() {
		return this.part.isEditable();
	}

}
