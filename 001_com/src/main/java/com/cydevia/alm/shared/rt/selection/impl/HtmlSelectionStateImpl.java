/*
 * Snapshots a selection range as start and end point states, later rebuilds it in a body and
 * applies it to one of three kinds of event context. The document flag picks the top-level-child
 * strategy over the plain path strategy. A collapsed range stores only the start, and restoring
 * then yields a collapsed range at that point.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import com.google.gwt.core.client.JavaScriptException;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;
import com.cydevia.alm.shared.rt.CommonEventContextWithParts;
import com.cydevia.alm.shared.rte.RteEventContext;
import com.cydevia.alm.shared.widget.input.HtmlEventContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HtmlSelectionStateImpl {

	private HtmlRangePointState start;
	private HtmlRangePointState end;

	public HtmlSelectionStateImpl(@NotNull HtmlElement body, @Nullable HtmlRange range, boolean document) {
		if (range != null) {
			// Any exception while saving is swallowed: fields not yet set stay null, and if only
			// the end failed, restoring gives a collapsed range at the start.
			try {
				this.start = document
						? new DocumentHtmlRangePointState(body, range.getStart())
						: new HtmlRangePointStateImpl(body, range.getStart());
				if (!range.isCollapsed()) {
					this.end = document
							? new DocumentHtmlRangePointState(body, range.getEnd())
							: new HtmlRangePointStateImpl(body, range.getEnd());
				}
			} catch (Exception e) {
			}
		}
	}

	/**
	 * The selection is changed only when a range could be rebuilt.
	 */
	public void restore(@NotNull HtmlEventContext eventContext, boolean documentLazyLoad) {
		HtmlRange restoredRange = getRestoredRange(eventContext.getBody(), documentLazyLoad);
		if (restoredRange != null) {
			eventContext.getSelection().setSingleRange(restoredRange);
		}
	}

	public void restore(@NotNull RteEventContext eventContext) {
		HtmlRange restoredRange = getRestoredRange(eventContext.getBody());
		if (restoredRange != null) {
			eventContext.setSelection(restoredRange);
		}
	}

	public void restore(@NotNull CommonEventContextWithParts eventContext, @NotNull HtmlElement body) {
		HtmlRange restoredRange = getRestoredRange(body);
		// Unlike the other overloads, this one passes a null result on as well.
		eventContext.setHtmlRange(restoredRange);
	}

	@Nullable
	private HtmlRange getRestoredRange(@NotNull HtmlElement body) {
		return getRestoredRange(body, false);
	}

	@Nullable
	private HtmlRange getRestoredRange(@NotNull HtmlElement body, boolean documentLazyLoad) {
		if (this.start != null) {
			try {
				HtmlRangePoint startPoint = this.start.getRestoredPoint(body);
				if (startPoint == null) {
					return null;
				}
				// With documentLazyLoad, only the start is restored, as a collapsed range.
				if (this.end == null || documentLazyLoad) {
					return startPoint.toRange();
				}
				HtmlRangePoint endPoint = this.end.getRestoredPoint(body);
				// If the end can't be rebuilt, the range falls back to the start point alone.
				if (endPoint == null) {
					return startPoint.toRange();
				}
				return HtmlRange.atPoint(startPoint).atPoint(endPoint);
			} catch (JavaScriptException e) {
				return null;
			}
		}
		return null;
	}

}
