/*
 * A request for the priority bubble model, which takes the provider's priority model. When the
 * initial query targets field "priority.1", it is treated as a range: its from and to bounds and
 * its negation are written into the PriorityBubbleModel. Any other initial query, or no query at
 * all, goes through the base class's enumerated initialization.
 */
package com.cydevia.alm.shared.tracker.query.impl.priority;

import com.cydevia.alm.shared.tracker.query.BubbleModelProvider;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.AbstractEnumeratedBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PriorityBubbleRequest extends AbstractEnumeratedBubbleRequest {

    @SuppressWarnings("unused")
    private PriorityBubbleRequest() {
    }

    public PriorityBubbleRequest(@NotNull EnumeratedBubbleModel trivialModel, @Nullable EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery) {
        super(trivialModel, initialModel, initialQuery);
    }

    @Override
    @NotNull
    public BubbleModelRequest myClone() {
        // Both models are cloned, and the same initial query object is passed to the new request.
        return new PriorityBubbleRequest((EnumeratedBubbleModel) getTrivialModel().myClone(), (EnumeratedBubbleModel) getInitialModel().myClone(), this.initialQuery);
    }

    @Override
    @NotNull
    protected EnumeratedBubbleModel getModelFromProvider(@NotNull BubbleModelProvider provider) {
        return provider.getPriorityModel();
    }

    @Override
    protected void initiliaze(@NotNull EnumeratedBubbleModel model) {
        // The null check comes first, so getFieldId is never called on a missing query.
        if (this.initialQuery == null || !"priority.1".equals(this.initialQuery.getFieldId())) {
            super.initiliaze(model);
        } else {
            // The model is cast to PriorityBubbleModel. Each bound goes through the model's
            // query-value setter, which drops a bound equal to the interval extreme, and then the
            // query's negation sets the not flag.
            PriorityBubbleModel priorityModel = (PriorityBubbleModel) model;
            priorityModel.setFromQueryValue(this.initialQuery.getFrom());
            priorityModel.setToQueryValue(this.initialQuery.getTo());
            priorityModel.not(this.initialQuery.isNegative());
        }
    }
}
