/*
 * Adapts the user-field bubble to the approvals field, so that work items can be filtered by
 * approving users. The trivial model holds the fixed list from
 * HardcodedBubbleFavourites.getUsersListMe. The initial model is built from the users named in the
 * initial query. Requests, bubbles and every model returned here are the approval-specific types,
 * so the approvals bubble receives approvals models rather than plain user models.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.BubbleModelProvider;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.user.ApprovalsBubble;
import com.cydevia.alm.shared.tracker.query.impl.user.ApprovalsBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.user.ApprovalsBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.user.UserBubbleRequest;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ApprovalsFieldDescriptor extends UserFieldDescriptor {

    public ApprovalsFieldDescriptor() {
        super("approvals");
        setFieldLabel(JSSharedUtil.getFieldLabel("WorkItem", "approvals"));
    }

    @Override
    protected ApprovalsBubble createBubble(UserBubbleRequest modelRequest) {
        return new ApprovalsBubble(getFieldId(), getFieldLabel(), modelRequest);
    }

    @Override
    protected ApprovalsBubbleRequest createRequest(@NotNull EnumeratedBubbleModel trivialModel, @Nullable EnumeratedBubbleModel initialModel, @Nullable LuceneQueryPart initialQuery) {
        return new ApprovalsBubbleRequest(trivialModel, initialModel, initialQuery);
    }
    
    @Override
    protected ApprovalsBubbleModel getInitialModel(BubbleQueryContext context, @Nullable LuceneQueryPart initialQuery) {
        // Builds a provider for the context and gets a user model for the user ids taken from the
        // initial query. It then converts that model with tranform into an approvals model.
        final BubbleModelProvider bubbleModelProvider = new BubbleModelProviderImpl(context);
        return bubbleModelProvider.tranform(bubbleModelProvider.getUserModel(getListOfUserIds(initialQuery)));
    }

    @Override
    protected EnumeratedBubbleModel getTrivialModel() {
        return new ApprovalsBubbleModel(HardcodedBubbleFavourites.getUsersListMe());
    }

    @Override
    protected EnumeratedBubbleModel createEmptyModel() {
        // Gives the parent an approvals model with no users where it needs an empty model.
        return new ApprovalsBubbleModel();
    }

}
