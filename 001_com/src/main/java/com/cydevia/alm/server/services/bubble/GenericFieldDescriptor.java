/*
 * Builds a GenericBubble for the descriptor's field. The bubble carries the hint and input
 * validation set on the descriptor and the any/none flag fixed at construction. createBubble
 * ignores the context, the lazy flag and the transaction, and it creates the bubble through an
 * overridable factory.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.text.GenericBubble;
import com.cydevia.alm.shared.tracker.query.impl.text.InputValidation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class GenericFieldDescriptor extends FieldDescriptor {

    protected final boolean supportAnyNone;

    private String hint;
    private InputValidation validation;

    public GenericFieldDescriptor(boolean supportAnyNone) {
        this.supportAnyNone = supportAnyNone;
    }

    @Override
    @Nullable
    public Bubble createBubble(@NotNull BubbleQueryContext context, boolean lazy, @Nullable LuceneQueryPart initialQuery, @NotNull ReadOnlyTransaction transaction) {
        GenericBubble bubble = createBubble();
        bubble.setHint(hint);
        bubble.setValidation(validation);
        // With no initial query the bubble starts empty. If an initial query is given and
        // initializeFrom rejects it, the whole result is null, so callers must handle null.
        if (initialQuery != null && !bubble.initializeFrom(initialQuery)) {
            return null;
        }
        return bubble;
    }

    /**
     * Subclasses may return a GenericBubble subtype here, and createBubble still applies the hint
     * and validation to it.
     */
    protected GenericBubble createBubble() {
        return new GenericBubble(getFieldId(), getFieldLabel(), isCustom(), supportAnyNone);
    }

    public void setHint(String hint) {
        this.hint = hint;
    }

    public void setValidation(InputValidation validation) {
        this.validation = validation;
    }

}
