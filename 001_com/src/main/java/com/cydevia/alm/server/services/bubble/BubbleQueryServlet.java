/*
 * Exposes the bubble query service over RPC by delegating each method to a single
 * BubbleQueryServiceImpl. Each call is wrapped in a TransactionalExecuter: its executeImpl calls
 * the matching impl method, and execute returns that result to the client. Parameters are final so
 * that the anonymous executers can capture them.
 */
package com.cydevia.alm.server.services.bubble;

import com.cydevia.alm.shared.tracker.query.Bubble;
import com.cydevia.alm.shared.tracker.query.BubbleModel;
import com.cydevia.alm.shared.tracker.query.BubbleModelRequest;
import com.cydevia.alm.shared.tracker.query.BubbleParserRequest;
import com.cydevia.alm.shared.tracker.query.BubbleParserResponse;
import com.cydevia.alm.shared.tracker.query.BubbleQueryContext;
import com.cydevia.alm.shared.tracker.query.BubbleQueryService;
import com.cydevia.alm.shared.tracker.query.BubbleSelectorContent;
import com.cydevia.alm.shared.tracker.query.LuceneQueryPart;
import com.cydevia.alm.shared.tracker.query.impl.BubbleSelectorElements;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.portal.server.TransactionalExecuter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class BubbleQueryServlet extends RPCServlet implements BubbleQueryService {
    /**
     * One instance serves every request to this servlet. The impl class declares no instance
     * fields, so no request data is kept between calls.
     */
    private BubbleQueryServiceImpl impl = new BubbleQueryServiceImpl();
    
    @NotNull
    @Override
    public BubbleSelectorContent getSelectorContent(@NotNull final BubbleQueryContext context) {
        // Calling execute runs executeImpl inside the executer's transaction handling and returns
        // the impl's content unchanged.
        return new TransactionalExecuter<BubbleSelectorContent>() {
            @Override
            public BubbleSelectorContent executeImpl() {
                return impl.getSelectorContent(context);
            }
        }.execute();
    }
    
    @NotNull
    @Override
    public BubbleParserResponse parse(@NotNull final BubbleQueryContext context, @NotNull final BubbleParserRequest request) {
        return new TransactionalExecuter<BubbleParserResponse>() {
            @Override
            public BubbleParserResponse executeImpl() {
                return impl.parse(context, request);
            }
        }.execute();
    }

    @Override
    @NotNull
    public BubbleModel getBubbleModel(@NotNull final BubbleQueryContext context, @NotNull final BubbleModelRequest request) {
        return new TransactionalExecuter<BubbleModel>() {
            @Override
            public BubbleModel executeImpl() {
                return impl.getBubbleModel(context, request);
            }
        }.execute();
    }

    @Override
    @NotNull
    public BubbleSelectorElements rememberBubble(@NotNull final BubbleQueryContext context,
            @NotNull final String queryPart) {
        // Remembering a bubble changes the stored recent list, so this call writes data as well as
        // reading it, inside the same executer.
        return new TransactionalExecuter<BubbleSelectorElements>() {
            @Override
            public BubbleSelectorElements executeImpl() {
                return impl.rememberBubble(context, queryPart);
            }
        }.execute();
    }
    
    @Override
    @Nullable
    public Bubble loadPlanBubble(
            @NotNull final BubbleQueryContext context,
            @Nullable final LuceneQueryPart initialQuery
            ) {
        // The result can be null, because the impl's loadPlanBubble is declared nullable and its
        // value is returned as it is.
        return new TransactionalExecuter<Bubble>() {
            @Override
            public Bubble executeImpl() {
                return impl.loadPlanBubble(context, initialQuery);
            }
        }.execute();
    }
}
