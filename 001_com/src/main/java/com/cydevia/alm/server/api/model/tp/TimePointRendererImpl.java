/*
 * Renders a time point as a decorated HTML label: its label text, optionally followed by its date
 * in parentheses, with a plain-text tooltip that repeats the same content. A time point the user
 * cannot read renders as a not-accessible marker instead. The date is included by default and can
 * be switched off through withTime(false) before htmlTo is called.
 */
package com.cydevia.alm.server.api.model.tp;

import com.cydevia.alm.server.api.model.ModelObjectRenderer;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.fields.DateOnlyField;
import com.cydevia.alm.shared.api.model.tp.TimePoint;
import com.cydevia.alm.shared.api.model.tp.TimePointRenderer;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlDecoratedLabelBuilder;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;

public class TimePointRendererImpl extends
		ModelObjectRenderer<TimePointRenderer>
		implements TimePointRenderer {
	@NotNull
	private final TimePoint timePoint;
	/**
	 * Defaults to true, so withTime() only restores the default after withTime(false).
	 */
	private boolean withTime = true;

	public TimePointRendererImpl(@NotNull UiContext context,
			@NotNull TimePoint timePoint) {
		// Renders against the revision the time point was requested at.
		super(context, timePoint.getReference().requestedRevision());
		this.timePoint = timePoint;
	}

	@NotNull
	@Override
	public TimePointRenderer withTime(boolean withTime) {
		this.withTime = withTime;
		return this;
	}

	@NotNull
	@Override
	public TimePointRenderer withTime() {
		return withTime(true);
	}

	@Override
	public void htmlTo(@NotNull HtmlContentBuilder builder) {
		// The cast gives access to can(); unreadable points stop here with the not-accessible
		// marker.
		if (!((ModelObject) timePoint).can().read()) {
			appendNotAccessible(builder, timePoint.getReferenceToCurrent());
			return;
		}
		HtmlDecoratedLabelBuilder op = builder.decoratedLabel();
		if (withIcon) {
			appendRevisionAndBaselineIcon(op);
		}

		// Content goes into the label's body while the same text is collected for the tooltip.
		String tooltip = buildContent(op.append());
		op.tooltip(tooltip);
	}

	@NotNull
	private String buildContent(@NotNull HtmlContentBuilder op) {
		StringBuilder tooltip = new StringBuilder();
		String label = timePoint.label();
		op.text(label);
		tooltip.append(label);

		DateOnlyField timeField = timePoint.fields().time();

		// The date part is dropped when the flag is off, the value is null, or its string form is
		// blank after trimming.
		if (withTime && timeField.getIfCan() != null) {
			String timeLabel = timeField.asString();
			if (!StringUtils.isEmptyTrimmed(timeLabel)) {
				op.text(" (");
				tooltip.append(" (");
				// The HTML gets the date field's own rendering while the tooltip gets asString, so
				// for a label "Release" the tooltip reads "Release (" plus that string plus ")".
				timeField.render().htmlTo(op);
				tooltip.append(timeLabel);
				op.text(")");
				tooltip.append(")");
			}
		}
		return tooltip.toString();
	}
}
