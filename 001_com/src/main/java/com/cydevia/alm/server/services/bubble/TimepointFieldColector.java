/*
 * Collects the single timepoint field, only for work item prototypes. collect rejects every field
 * id, so the TimepointFieldDescriptor comes only from the hardcoded predefined field.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.impl.timepoint.TimepointBubbleRequest;
import com.cydevia.platform.persistence.model.IPrototype;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public final class TimepointFieldColector extends FieldCollector.PredefinedFieldCollector {

    public TimepointFieldColector(@NotNull BubbleQueryContext context, @NotNull IPrototype prototype) {
        super(context, prototype);
    }

    @Override
    protected boolean collect(@NotNull String fieldId) {
        return false;
    }

    @NotNull
    @Override
    protected FieldDescriptor createDescriptor(@NotNull String id) {
        // The id argument is not passed on; the no-argument descriptor is returned.
        return new TimepointFieldDescriptor();
    }

    @Override
    protected void collectAllPredefinedFields(List<FieldDescriptor> result) {
        if (isWorkItemPrototype()) {
            result.add(createDescriptorForHardcodedFieldId(TimepointBubbleRequest.TIMEPOINT_ID));
        }
    }
}
