/*
 * Runs a callback under the optimization contexts selected by an Optimizations object, or directly
 * when that object is null. Otherwise three chained methods each open their context only when its
 * flag is set: the read-only transaction context outermost, then object reuse, then ignoring
 * attachment names innermost. Try-with-resources closes the open contexts in reverse order whether
 * the callback returns or throws.
 */
package com.cydevia.alm.server.api.utils;

import com.cydevia.alm.shared.api.utils.internal.Optimizations;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.platform.persistence.model.PObjectReuseContext;
import com.cydevia.platform.spi.cache.IgnoreAttachmentNameContext;
import com.cydevia.platform.spi.cache.InternalROTxContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class OptimizationsExecuter {

    /**
     * Any combination of the three flags is accepted, eight in all; with every flag false the
     * callback runs with no context, just as for null.
     */
    public static <T> T execute(@Nullable Optimizations optimizations, @NotNull RunnableWEx<T> runnable) {
        if (optimizations == null) {
            return runnable.runWRet();
        } else {
            return executeInReadOnlyContext(optimizations, runnable);
        }
    }

    private static <T> T executeInReadOnlyContext(@NotNull Optimizations optimizations, @NotNull RunnableWEx<T> runnable) {
        if (optimizations.isReadOnly()) {
            try (InternalROTxContext iROTxC = new InternalROTxContext(false)) {
                return executeInPObjectReuseContext(optimizations, runnable);
            }
        } else {
            return executeInPObjectReuseContext(optimizations, runnable);
        }
    }

    private static <T> T executeInPObjectReuseContext(@NotNull Optimizations optimizations, @NotNull RunnableWEx<T> runnable) {
        if (optimizations.isPObjectReuse()) {
            try (PObjectReuseContext iPORC = new PObjectReuseContext()) {
                return executeNotInterestedInAttachmentName(optimizations, runnable);
            }
        } else {
            return executeNotInterestedInAttachmentName(optimizations, runnable);
        }
    }

    private static <T> T executeNotInterestedInAttachmentName(@NotNull Optimizations optimizations, @NotNull RunnableWEx<T> runnable) {
        if (optimizations.isNotInterestedInAttachmentName()) {
            try (IgnoreAttachmentNameContext iAC = new IgnoreAttachmentNameContext()) {
                return runnable.runWRet();
            }
        } else {
            return runnable.runWRet();
        }
    }

}
