/*
 * Adds the categories field only as a hard-coded predefined descriptor, and only for work-item
 * prototypes. collect returns false for every field id, so the normal field scan contributes
 * nothing. createDescriptor returns a CategoryFieldDescriptor whatever id it is given.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.impl.category.CategoryBubbleRequest;
import com.cydevia.platform.persistence.model.IPrototype;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class CategoryFieldCollector extends FieldCollector.PredefinedFieldCollector {
    public CategoryFieldCollector(BubbleQueryContext context, IPrototype prototype) {
        super(context, prototype);
    }

    @Override
    protected boolean collect(@NotNull String fieldId) {
        // categories are only added as a predefined field
        return false;
    }

    @Override
    @NotNull
    protected FieldDescriptor createDescriptor(@NotNull String id) {
        return new CategoryFieldDescriptor();
    }

    @Override
    protected void collectAllPredefinedFields(List<FieldDescriptor> result) {
        if (isWorkItemPrototype()) {
            // CATEGORIES_ID is passed as the hard-coded field id, so the descriptor's id matches
            // the one used by CategoryBubbleRequest.
            result.add(createDescriptorForHardcodedFieldId(CategoryBubbleRequest.CATEGORIES_ID));
        }
    }
}
