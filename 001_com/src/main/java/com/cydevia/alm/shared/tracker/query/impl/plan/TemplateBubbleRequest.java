/*
 * An enumerated bubble request whose values are the templates for one prototype, fetched from the
 * BubbleModelProvider. Cloning rebuilds the request with clones of the trivial and initial models,
 * while passing on the same prototype string and initial query.
 */
package com.cydevia.alm.shared.tracker.query.impl.plan;

import com.cydevia.alm.shared.tracker.query.BubbleModelProvider;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.AbstractEnumeratedBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TemplateBubbleRequest extends AbstractEnumeratedBubbleRequest {

    public static String ID = "template.id";

    private String prototype;

    @SuppressWarnings("unused")
    private TemplateBubbleRequest() {
    }

    public TemplateBubbleRequest(@NotNull String prototype, @NotNull EnumeratedBubbleModel trivialModel, @Nullable EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery) {
        super(trivialModel, initialModel, initialQuery);
        this.prototype = prototype;
    }

    @Override
    @NotNull
    public BubbleModelRequest myClone() {
        // Both models are cloned so the copy's models can change without touching this request's
        // models. The initial query object is passed through unchanged.
        return new TemplateBubbleRequest(this.prototype, (EnumeratedBubbleModel) getTrivialModel().myClone(), (EnumeratedBubbleModel) getInitialModel().myClone(), this.initialQuery);
    }

    @Override
    @NotNull
    protected EnumeratedBubbleModel getModelFromProvider(@NotNull BubbleModelProvider provider) {
        // The stored prototype decides which template model the provider returns.
        return provider.getTemplates(this.prototype);
    }

}
