/*
 * Describes the categories field as an enum-like field. Its requests are CategoryBubbleRequest
 * objects built from the trivial model, the initial model and the initial query. The initial model
 * lists the categories that BubbleModelProviderImpl finds for the context.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.category.CategoryBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.AbstractEnumeratedBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CategoryFieldDescriptor extends AbstractEnumLikeFieldDescriptor {

    @NotNull
    @Override
    protected AbstractEnumeratedBubbleRequest createRequest(
            @NotNull EnumeratedBubbleModel trivialModel,
            @Nullable EnumeratedBubbleModel initialModel,
            @Nullable LuceneQueryPart initialQuery) {
        return new CategoryBubbleRequest(trivialModel, initialModel, initialQuery);
    } 
    @NotNull
    @Override
    protected EnumeratedBubbleModel getInitialModel(@NotNull BubbleQueryContext context) {
        // A new provider is built on each call, so the category list is read fresh every time.
        return new BubbleModelProviderImpl(context).getCategories();
    }

}
