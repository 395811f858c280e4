/*
 * Asynchronous twin of BubbleQueryService for GWT clients: each method mirrors the synchronous one
 * with the same arguments and a trailing AsyncCallback. Results arrive later through that
 * callback, typed as the synchronous return value, so a null plan bubble reaches onSuccess as
 * null.
 */
package com.cydevia.alm.shared.tracker.query;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.shared.tracker.query.impl.BubbleSelectorElements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface BubbleQueryServiceAsync {

	void getSelectorContent(@NotNull final BubbleQueryContext context, @NotNull AsyncCallback<BubbleSelectorContent> callback);

	void parse(@NotNull final BubbleQueryContext context, @NotNull final BubbleParserRequest string, @NotNull AsyncCallback<BubbleParserResponse> callback);

	void getBubbleModel(@NotNull final BubbleQueryContext context, @NotNull final BubbleModelRequest bubble, @NotNull AsyncCallback<BubbleModel> callback);

	void rememberBubble(@NotNull final BubbleQueryContext context, @NotNull final String query, @NotNull AsyncCallback<BubbleSelectorElements> callback);
	
	void loadPlanBubble(@NotNull final BubbleQueryContext context, @Nullable final LuceneQueryPart part, @NotNull AsyncCallback<Bubble> callback);
}
