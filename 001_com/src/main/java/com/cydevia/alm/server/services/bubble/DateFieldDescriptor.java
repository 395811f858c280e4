/*
 * Builds the query bubble for a date field: a date bubble is tried first, then a generic bubble
 * for the same field, and null is returned when neither can take the initial query part.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.date.DateBubble;
import com.cydevia.alm.shared.tracker.query.impl.date.DateBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.text.GenericBubble;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DateFieldDescriptor extends FieldDescriptor {

	public DateFieldDescriptor(String fieldId, String fieldLabel, boolean isCustom) {
		super(fieldId, fieldLabel, isCustom);
	}

	public DateFieldDescriptor() {
	}

	@Override
	public Bubble createBubble(@NotNull BubbleQueryContext context, boolean lazy, @Nullable LuceneQueryPart initialQuery, @NotNull ReadOnlyTransaction transaction) {
		String fieldId = getFieldId();
		DateBubble bubble = new DateBubble(fieldId, getFieldLabel(), new DateBubbleModel());
		// The any/none choices are hidden only for the "created" and "updated" fields. Every other
		// date field shows them.
		bubble.showAnyNone(!("created".equals(fieldId) || "updated".equals(fieldId)));
		// With no initial query, the empty date bubble is the result, and no fallback is needed.
		if (initialQuery == null) {
			return bubble;
		}
		if (bubble.initializeFrom(initialQuery)) {
			return bubble;
		}
		// This is the fallback for query parts the date bubble rejected. The generic bubble is
		// built with the field's custom flag and true as its last argument.
		GenericBubble genericBubble = new GenericBubble(fieldId, getFieldLabel(), isCustom(), true);
		if (genericBubble.initializeFrom(initialQuery)) {
			return genericBubble;
		}
		return null;
	}

}
