/*
 * Builds an enumerated query bubble for a field. createBubble makes an empty trivial model and,
 * unless lazy, asks the subclass for the full initial model. It passes both models and the
 * starting query to the subclass's createRequest, then wraps the request in an EnumeratedBubble.
 * Subclasses supply createRequest and getInitialModel, and may override the protected createBubble
 * to return another bubble type.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.AbstractEnumeratedBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubble;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractEnumLikeFieldDescriptor extends FieldDescriptor {
    
    public AbstractEnumLikeFieldDescriptor() {
    }

    @Override
    public Bubble createBubble(@NotNull BubbleQueryContext context, boolean lazy, @Nullable LuceneQueryPart initialQuery, @NotNull ReadOnlyTransaction transaction) {
        final EnumeratedBubbleModel trivialModel = new EnumeratedBubbleModel(false);
        // When lazy, the trivial model also stands in as the initial model, so getInitialModel is
        // never called and no options are looked up at creation.
        final EnumeratedBubbleModel initialModel = lazy ? trivialModel : getInitialModel(context);
        final AbstractEnumeratedBubbleRequest modelRequest = createRequest(trivialModel, initialModel, initialQuery);
        // When the request reports that the initial query is not valid for this field, null is
        // returned and no bubble is shown.
        if (modelRequest.isInitialQueryValid()) {
            return createBubble(modelRequest);
        } else {
            return null;
        }
    }
    
    @NotNull
    protected EnumeratedBubble createBubble(@NotNull AbstractEnumeratedBubbleRequest modelRequest) {
        return new EnumeratedBubble(getFieldId(), getFieldLabel(), modelRequest);
    }
    
    @NotNull
    protected abstract AbstractEnumeratedBubbleRequest createRequest(@NotNull EnumeratedBubbleModel trivialModel, @Nullable EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery);
    @NotNull
    protected abstract EnumeratedBubbleModel getInitialModel(@NotNull BubbleQueryContext context);

}
