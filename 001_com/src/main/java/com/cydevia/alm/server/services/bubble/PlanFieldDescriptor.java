/*
 * Provides the fixed "PLAN" field, not custom and with a localized label. It builds a
 * plan-specific bubble when it can and falls back to a generic text bubble otherwise.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.plan.PlanBubble;
import com.cydevia.alm.shared.tracker.query.impl.text.GenericBubble;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PlanFieldDescriptor extends FieldDescriptor {

    public PlanFieldDescriptor(@NotNull UiContext context) {
        super("PLAN", context.localization().getString("bubblePanel.planBubble.label"), false);
    }

    @Nullable
    @Override
    public Bubble createBubble(@NotNull BubbleQueryContext context, boolean lazy, @Nullable LuceneQueryPart initialQuery, @NotNull ReadOnlyTransaction transaction) {
        // A PlanBubble is tried only when the scope has a project. With no initial query it is
        // returned as is; with a query, it is returned only if it accepts that query.
        if (context.getScope().getProjectId() != null) {
            PlanBubble bubble = new PlanBubble(getFieldId(), getFieldLabel());
            if (initialQuery == null) {
                return bubble;
            }
            if (bubble.initializeFrom(initialQuery, context, transaction)) {
                return bubble;
            }
        }
        // Reached outside project scope, or when the PlanBubble rejects the query. If the generic
        // bubble cannot take the query either, no bubble is made and null is returned.
        GenericBubble genericBubble = new GenericBubble(getFieldId(), getFieldLabel(), false, false);
        if (initialQuery != null) {
            if (!genericBubble.initializeFrom(initialQuery)) {
                return null;
            }
        }
        return genericBubble;
    }
}
