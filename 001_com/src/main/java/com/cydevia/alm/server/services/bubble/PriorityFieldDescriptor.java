/*
 * Describes the built-in "priority" field, labelled with the "WorkItem" field label, and builds
 * its PriorityBubble. createBubble pairs an empty trivial model with an initial model; unless
 * creation is lazy, the initial model is the full priority model fetched through
 * BubbleModelProviderImpl. The PriorityBubbleRequest then decides whether the initial query fits,
 * and a query that does not fit yields no bubble.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.AbstractEnumeratedBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.priority.PriorityBubble;
import com.cydevia.alm.shared.tracker.query.impl.priority.PriorityBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.priority.PriorityBubbleRequest;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PriorityFieldDescriptor extends FieldDescriptor {

    public PriorityFieldDescriptor() {
        setFieldId("priority");
        setFieldLabel(JSSharedUtil.getFieldLabel("WorkItem", getFieldId()));
    }

    @Nullable
    @Override
    public Bubble createBubble(@NotNull BubbleQueryContext context, boolean lazy, @Nullable LuceneQueryPart initialQuery, @NotNull ReadOnlyTransaction transaction) {
        PriorityBubbleModel trivialModel = getTrivialModel();
        // Lazy creation reuses the trivial model as the initial one and skips the provider lookup.
        PriorityBubbleModel initialModel = lazy ? trivialModel : getInitialModel(context);
        AbstractEnumeratedBubbleRequest modelRequest = new PriorityBubbleRequest(trivialModel, initialModel, initialQuery);
        if (modelRequest.isInitialQueryValid()) {
            return new PriorityBubble(getFieldId(), getFieldLabel(), modelRequest);
        }
        return null;
    }

    private PriorityBubbleModel getTrivialModel() {
        return new PriorityBubbleModel();
    }

    private PriorityBubbleModel getInitialModel(BubbleQueryContext context) {
        // A throwaway request with no initial model and no query is used only to fetch the full
        // model from the provider. The cast relies on that model being a PriorityBubbleModel.
        return (PriorityBubbleModel) new PriorityBubbleRequest(getTrivialModel(), null, null).getFullModel(new BubbleModelProviderImpl(context));
    }

    @Override
    public boolean isForQueryPart(@NotNull LuceneQueryPart queryPart) {
        // Besides the superclass's matches, query parts on "priority.1" are also claimed.
        if (!super.isForQueryPart(queryPart)) {
            if (!StringUtils.areEqual(getFieldId() + ".1", queryPart.getFieldId())) {
                return false;
            }
        }
        return true;
    }

}
