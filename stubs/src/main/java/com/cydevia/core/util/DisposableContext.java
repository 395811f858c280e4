// Stand-in for the host's scope of the current thread whose end releases what was registered in it (open while not closed).
package com.cydevia.core.util;

import com.cydevia.core.util.threads.ThreadBasicContext;

public class DisposableContext extends ThreadBasicContext {
}
