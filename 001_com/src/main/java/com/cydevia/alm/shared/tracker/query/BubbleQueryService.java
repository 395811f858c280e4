/*
 * GWT RPC service, reached at the relative path "BubbleQueryService", behind the bubble query
 * editor. Every call takes a BubbleQueryContext. It supplies selector content, parses query text
 * into bubbles, loads bubble models and records remembered bubbles, and it may return null when
 * loading a plan bubble.
 */
package com.cydevia.alm.shared.tracker.query;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.shared.tracker.query.impl.BubbleSelectorElements;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@RemoteServiceRelativePath("BubbleQueryService")
public interface BubbleQueryService extends RemoteService {

	@NotNull
	BubbleSelectorContent getSelectorContent(@NotNull final BubbleQueryContext context);

	BubbleParserResponse parse(@NotNull final BubbleQueryContext context, @NotNull final BubbleParserRequest string);

	BubbleModel getBubbleModel(@NotNull final BubbleQueryContext context, @NotNull final BubbleModelRequest bubble);

	@NotNull
	BubbleSelectorElements rememberBubble(final @NotNull BubbleQueryContext context, final @NotNull String query);

	@Nullable
	Bubble loadPlanBubble(@NotNull final BubbleQueryContext context, @Nullable final LuceneQueryPart part);
}
