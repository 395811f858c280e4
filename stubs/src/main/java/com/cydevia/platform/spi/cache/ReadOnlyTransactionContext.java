// Stand-in for the host's marker that the current thread runs a read-only transaction (open while not closed).
package com.cydevia.platform.spi.cache;

import com.cydevia.core.util.threads.ThreadBasicContext;

public class ReadOnlyTransactionContext extends ThreadBasicContext {
}
