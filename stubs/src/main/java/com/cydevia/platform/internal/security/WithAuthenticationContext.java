// Stand-in for the host platform's marker of the kind of authentication under way (web services, e-signatures) in this thread.
package com.cydevia.platform.internal.security;

import java.util.EnumSet;
import java.util.Set;

public final class WithAuthenticationContext implements AutoCloseable {

    public enum Context {
        webservices, eSignatures;

        public boolean isIn() {
            return ACTIVE.get().contains(this);
        }
    }

    private static final ThreadLocal<Set<Context>> ACTIVE = ThreadLocal.withInitial(() -> EnumSet.noneOf(Context.class));

    private final Context context;
    private final boolean entered;

    public WithAuthenticationContext(Context context) {
        this.context = context;
        this.entered = ACTIVE.get().add(context);
    }

    @Override
    public void close() {
        if (entered) {
            ACTIVE.get().remove(context);
        }
    }
}
