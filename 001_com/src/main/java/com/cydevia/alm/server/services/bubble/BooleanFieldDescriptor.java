/*
 * Creates the bubble for a boolean field, falling back to a generic bubble when the starting query
 * cannot be shown as a boolean condition.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.bool.BooleanBubble;
import com.cydevia.alm.shared.tracker.query.impl.text.GenericBubble;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BooleanFieldDescriptor extends FieldDescriptor {

    public BooleanFieldDescriptor(String fieldId, String fieldLabel, boolean isCustom) {
        super(fieldId, fieldLabel, isCustom);
    }

    public BooleanFieldDescriptor() {
        super();
    }

    @Override
    public Bubble createBubble(@NotNull BubbleQueryContext context, boolean lazy, @Nullable LuceneQueryPart initialQuery, @NotNull ReadOnlyTransaction transaction) {
        BooleanBubble bubble = new BooleanBubble(getFieldId(), getFieldLabel(), isCustom());
        // With no initial query, an uninitialised BooleanBubble is returned.
        if (initialQuery == null) {
            return bubble;
        }
        if (bubble.initializeFrom(initialQuery)) {
            return bubble;
        }
        // When the query does not fit a BooleanBubble, a GenericBubble for the same field is
        // tried. Null means neither bubble could represent the query.
        GenericBubble genericBubble = new GenericBubble(getFieldId(), getFieldLabel(), isCustom(), false);
        if (genericBubble.initializeFrom(initialQuery)) {
            return genericBubble;
        }
        return null;
    }
}
