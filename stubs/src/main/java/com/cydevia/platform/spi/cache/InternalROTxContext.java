// Stand-in for the host's marker that the current thread only reads (an internal read-only transaction).
package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.threads.ThreadBasicContext;

public class InternalROTxContext extends ThreadBasicContext {

    public InternalROTxContext() {
    }

    /**
     * @param cachePermissions whether permission answers may be kept for the rest of the context
     *        (callers pass true when no per-field read security applies)
     */
    public InternalROTxContext(boolean cachePermissions) {
    }
}
