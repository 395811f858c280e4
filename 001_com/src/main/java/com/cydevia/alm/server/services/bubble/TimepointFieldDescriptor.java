/*
 * Builds the timepoint bubble from two models. The trivial model holds the nearest timepoint, if
 * there is one, already selected. Unless creation is lazy, the initial model is built from the
 * timepoint ids named in the initial query, looked up through BubbleModelProviderImpl. A
 * TimepointBubbleRequest combines both models with the query, and null is returned when the query
 * is not valid for it.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubleItem;
import com.cydevia.alm.shared.tracker.query.impl.timepoint.TimepointBubble;
import com.cydevia.alm.shared.tracker.query.impl.timepoint.TimepointBubbleRequest;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TimepointFieldDescriptor extends FieldDescriptor {

    public TimepointFieldDescriptor() {
        super();
    }

    public TimepointFieldDescriptor(String fieldId, String fieldLabel, boolean isCustom) {
        super(fieldId, fieldLabel, isCustom);
    }

    @Nullable
    @Override
    public Bubble createBubble(@NotNull BubbleQueryContext context, boolean lazy, @Nullable LuceneQueryPart initialQuery, @NotNull ReadOnlyTransaction transaction) {
        EnumeratedBubbleModel trivialModel = getTrivialModel(context);
        // Lazy creation reuses the trivial model and skips the lookup of nearby timepoints.
        EnumeratedBubbleModel initialModel = lazy ? trivialModel : getInitialModel(context, initialQuery);
        TimepointBubbleRequest modelRequest = createRequest(trivialModel, initialModel, initialQuery);
        if (modelRequest.isInitialQueryValid()) {
            return new TimepointBubble(getFieldId(), getFieldLabel(), modelRequest);
        }
        return null;
    }

    private EnumeratedBubbleModel getTrivialModel(BubbleQueryContext context) {
        List<EnumeratedBubleItem> items = new ArrayList<>();
        EnumeratedBubleItem nearestTimepoint = (new BubbleModelProviderImpl(context)).getNearestTimepoint();
        // With no nearest timepoint, the trivial model is empty and has an empty selection.
        if (nearestTimepoint != null) {
            items.add(nearestTimepoint);
        }
        EnumeratedBubbleModel model = new EnumeratedBubbleModel(items);
        // The nearest timepoint starts out as the model's selection.
        model.setSelection(items);
        return model;
    }

    @NotNull
    private TimepointBubbleRequest createRequest(@NotNull EnumeratedBubbleModel trivialModel, @Nullable EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery) {
        return new TimepointBubbleRequest(trivialModel, initialModel, initialQuery);
    }

    @NotNull
    private EnumeratedBubbleModel getInitialModel(@NotNull BubbleQueryContext context, @Nullable LuceneQueryPart initialQuery) {
        // A throwaway request over an empty model is used only to pull the timepoint ids out of
        // the initial query. Those ids then drive getNearTimepointsModel.
        StrictListImpl<String> ids = createRequest(new EnumeratedBubbleModel(false), null, initialQuery).getListOfIds();
        return (new BubbleModelProviderImpl(context)).getNearTimepointsModel(ids);
    }

}
