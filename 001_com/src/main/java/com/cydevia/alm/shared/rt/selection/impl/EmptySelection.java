/*
 * Stands for having no selection at all: it has no range, is neither a cursor nor editable,
 * ignores browser events and hands out FormatterFactory.FAKE.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.actions.FormatterFactory;
import com.cydevia.alm.shared.rt.events.AbstractEvent;
import com.cydevia.alm.shared.rt.parts.PartsChangeDetector;
import com.cydevia.alm.shared.rt.selection.CommonSelectionWithParts;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class EmptySelection implements CommonSelectionWithParts {

	@Override
	public boolean isOnlyCursor() {
		return false;
	}

	/**
	 * Nothing is selected, so there is no change to report.
	 */
	@Override
	public void detectChangeFromBrowserEvent(@NotNull AbstractEvent event, @NotNull PartsChangeDetector changesDetector) {
	}

	@Override
	@NotNull
	public FormatterFactory getFormatterFactory() {
		return FormatterFactory.FAKE;
	}

	@Override
	@Nullable
	public HtmlRange getRange() {
		return null;
	}

	@Override
	public boolean isEditable() {
		return false;
	}

}
