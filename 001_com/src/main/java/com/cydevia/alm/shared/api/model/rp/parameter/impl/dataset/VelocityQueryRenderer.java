/*
 * Renders a query string as a Velocity template and marks the current thread as rendering either a
 * Lucene or an SQL query while it runs. renderLucene and renderSql set their thread-local flag,
 * delegate to renderImpl, and remove the flag in a finally block. The static isIn… methods let
 * code running on the same thread during evaluation tell which kind of query is being built. Each
 * render gets a fresh engine and context from the rendering context. Velocity parse, invocation
 * and resource errors, plus writer IOExceptions, are logged together with the query and rethrown
 * as UserFriendlyRuntimeException.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.server.api.model.rp.widget.impl.RichPageRenderingContextImpl;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageRenderingContext;
import com.cydevia.alm.shared.api.transaction.ReadOnlyTransaction;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;

import java.io.IOException;
import java.io.StringWriter;

import org.apache.log4j.Logger;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.context.Context;
import org.apache.velocity.exception.MethodInvocationException;
import org.apache.velocity.exception.ParseErrorException;
import org.apache.velocity.exception.ResourceNotFoundException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VelocityQueryRenderer {

    @NotNull
    @GwtIncompatible
    private static final Logger logger = Logger.getLogger(VelocityQueryRenderer.class);

    /**
     * Set only for the duration of renderLucene. An unset value reads as false in
     * isInLuceneQueryRendering.
     */
    @GwtIncompatible
    private static ThreadLocal<Boolean> inLuceneQueryRendering = new ThreadLocal<Boolean>();

    @GwtIncompatible
    private static ThreadLocal<Boolean> inSqlQueryRendering = new ThreadLocal<Boolean>();

    @NotNull
    private final ReadOnlyTransaction transaction;

    @NotNull
    private final Scope scope;

    @NotNull
    private final String logTag;

    @NotNull
    private final RichPageRenderingContext renderingContext;

    public VelocityQueryRenderer(@NotNull ReadOnlyTransaction transaction, @NotNull Scope scope, @NotNull String logTag,
            @NotNull RichPageRenderingContext renderingContext) {
        this.transaction = transaction;
        this.scope = scope;
        this.logTag = logTag;
        this.renderingContext = renderingContext;
    }

    @NotNull
    @GwtIncompatible
    public String renderLucene(@NotNull String query) {
        try {
            // The flag is removed in finally rather than set to false, so a failing render leaves
            // nothing behind on a reused thread.
            inLuceneQueryRendering.set(true);
            return renderImpl(query);
        } finally {
            inLuceneQueryRendering.remove();
        }
    }

    @NotNull
    @GwtIncompatible
    public String renderSql(@NotNull String query) {
        try {
            inSqlQueryRendering.set(true);
            return renderImpl(query);
        } finally {
            inSqlQueryRendering.remove();
        }
    }

    @NotNull
    @GwtIncompatible
    private String renderImpl(@NotNull String query) {
        try {
            // 1000 is only the starting buffer size. The writer grows for longer output.
            try (StringWriter sw = new StringWriter(1000)) {
                VelocityEngine velocityEngine = createEngine();
                Context context = createVelocityContext();
                // logTag names the template in Velocity's log and error messages, so failures can
                // be traced to the query's source.
                velocityEngine.evaluate(context, sw, logTag, query);
                return sw.toString();
            }
        } catch (ParseErrorException | MethodInvocationException | ResourceNotFoundException | IOException ex) {
            logger.error("Exception while evaluating the query:\n" + query + "\n", ex);
            throw new UserFriendlyRuntimeException(ex.getMessage(), ex);
        }
    }

    @NotNull
    @GwtIncompatible
    private VelocityEngine createEngine() {
        // Requires the rendering context to be a RichPageRenderingContextImpl. Any other
        // implementation fails here with a ClassCastException.
        return ((RichPageRenderingContextImpl) renderingContext).createVelocityEngine(logger);
    }

    @NotNull
    @GwtIncompatible
    private Context createVelocityContext() {
        return ((RichPageRenderingContextImpl) renderingContext).createVelocityContext();
    }

    public static boolean isInLuceneQueryRendering() {
        // Boolean.TRUE.equals turns a null from the helper into false, so the method always
        // returns a plain boolean.
        return Boolean.TRUE.equals(new GwtIncompatibleHelper<Void, Boolean>() {
            @Override
            @Nullable
            @GwtIncompatible
            public Boolean runWithReturn() {
                return Boolean.TRUE.equals(inLuceneQueryRendering.get());
            }
        }.runWithReturn());
    }

    public static boolean isInSqlQueryRendering() {
        return Boolean.TRUE.equals(new GwtIncompatibleHelper<Void, Boolean>() {
            @Override
            @Nullable
            @GwtIncompatible
            public Boolean runWithReturn() {
                return Boolean.TRUE.equals(inSqlQueryRendering.get());
            }
        }.runWithReturn());
    }
}
