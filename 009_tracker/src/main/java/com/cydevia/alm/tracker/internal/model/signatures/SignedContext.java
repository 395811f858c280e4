/*
 * Marks the current thread as being inside a signed operation, so that code further down the call
 * chain can check for it. execute runs a callback either inside such a context or plainly, and
 * checkIsIn and createNotSignedException let callers reject work done outside one.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.threads.ThreadBasicContext;
import com.cydevia.platform.i18n.Localization;

import lombok.SneakyThrows;

import org.jetbrains.annotations.NotNull;

public class SignedContext extends ThreadBasicContext {

    @NotNull
    private static final Class<?> CTX_ID = SignedContext.class;

    /**
     * SneakyThrows lets checked exceptions from runWRet pass through without being declared.
     */
    @SneakyThrows
    public static <T> T execute(boolean sign, @NotNull RunnableWEx<T> r) {
        if (sign) {
            // try-with-resources closes the context when the callback returns or throws.
            try (SignedContext signedContext = new SignedContext()) {
                return r.runWRet();
            }
        } else {
            return r.runWRet();
        }
    }

    public static boolean isIn() {
        return isIn(CTX_ID);
    }

    public static void checkIsIn(@NotNull String operation) {
        if (!isIn()) {
            // The operation text is placed into the localized "signature missing" message.
            throw createNotSignedException(operation);
        }
    }

    @NotNull
    public static UserFriendlyRuntimeException createNotSignedException(@NotNull String operation) {
        return new UserFriendlyRuntimeException(Localization.getString("core.signatures.signatureMissing", new String[] { operation }));
    }

}
