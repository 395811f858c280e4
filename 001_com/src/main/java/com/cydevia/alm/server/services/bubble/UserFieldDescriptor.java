/*
 * Builds the query bubble for a user field. createBubble picks an initial model: the trivial "me"
 * favourites model when createEmpty is set, or otherwise a model built from user ids parsed out of
 * the initial query. It wraps both models in an author or assignable request chosen by field id.
 * It returns a UserBubble only when that request accepts the initial query, and null otherwise.
 * User ids are read by building a throwaway request over an empty model.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.server.ServerLocalization;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.enumerated.EnumeratedBubbleModel;
import com.cydevia.alm.shared.tracker.query.impl.user.AssignableBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.user.AuthorBubbleRequest;
import com.cydevia.alm.shared.tracker.query.impl.user.UserBubble;
import com.cydevia.alm.shared.tracker.query.impl.user.UserBubbleRequest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class UserFieldDescriptor extends FieldDescriptor {

    public UserFieldDescriptor(@NotNull final String fieldId) {
        super(fieldId, null, false);
    }

    @Override
    public Bubble createBubble(@NotNull final BubbleQueryContext context, final boolean createEmpty, @Nullable final LuceneQueryPart initialQuery,
            @NotNull final ReadOnlyTransaction tx) {
        final EnumeratedBubbleModel trivialModel = getTrivialModel();
        // With createEmpty the query is never parsed for users, and the same trivial instance
        // serves as both the trivial and the initial model.
        final EnumeratedBubbleModel initialModel = createEmpty ? trivialModel : getInitialModel(context, initialQuery);
        final UserBubbleRequest request = createRequest(trivialModel, initialModel, initialQuery);

        // An initial query the request rejects yields null instead of a bubble, so callers must
        // handle a missing bubble.
        if (request.isInitialQueryValid()) {
            return createBubble(request);
        }
        return null;
    }

    protected UserBubble createBubble(final UserBubbleRequest request) {
        return new UserBubble(getFieldId(), getFieldLabel(), request);
    }

    protected EnumeratedBubbleModel getTrivialModel() {
        return new EnumeratedBubbleModel(HardcodedBubbleFavourites.getUsersListMe());
    }

    public static SharedLocalization localization() {
        return new ServerLocalization();
    }

    protected UserBubbleRequest createRequest(@NotNull final EnumeratedBubbleModel trivialModel, @Nullable final EnumeratedBubbleModel initialModel,
            @Nullable final LuceneQueryPart initialQuery) {
        // Only field ids that isAuthor accepts get an AuthorBubbleRequest; every other user field
        // gets an AssignableBubbleRequest.
        return UserBubbleRequest.isAuthor(getFieldId()) ? new AuthorBubbleRequest(trivialModel, initialModel, initialQuery)
                : new AssignableBubbleRequest(trivialModel, initialModel, initialQuery);
    }

    protected EnumeratedBubbleModel getInitialModel(final BubbleQueryContext context, @Nullable final LuceneQueryPart initialQuery) {
        // The user ids come from the initial query, and the provider bound to the context resolves
        // them into the model the bubble starts with.
        return new BubbleModelProviderImpl(context).getUserModel(getListOfUserIds(initialQuery));
    }

    protected final StrictList<String> getListOfUserIds(@Nullable final LuceneQueryPart initialQuery) {
        // The request exists only to parse ids from initialQuery. It goes through the same
        // createRequest dispatch, so author and assignable fields parse the query the same way
        // they will when the real bubble is built.
        return createRequest(createEmptyModel(), null, initialQuery).getListOfIds();
    }

    protected EnumeratedBubbleModel createEmptyModel() {
        return new EnumeratedBubbleModel(false);
    }

}
