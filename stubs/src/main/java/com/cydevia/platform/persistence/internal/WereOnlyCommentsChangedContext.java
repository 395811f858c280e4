// Stand-in for the host's marker that the current change touches only document comments.
package com.cydevia.platform.persistence.internal;

import com.cydevia.core.util.threads.ThreadBasicContext;

import java.util.Collection;

public class WereOnlyCommentsChangedContext extends ThreadBasicContext {

    private final Collection<?> changedComments;

    public WereOnlyCommentsChangedContext(Collection<?> changedComments) {
        this.changedComments = changedComments;
    }

    public static boolean isIn() {
        return isIn(WereOnlyCommentsChangedContext.class);
    }
}
