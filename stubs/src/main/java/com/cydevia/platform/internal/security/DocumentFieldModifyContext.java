// Stand-in for the host's marker that a field of a work item in a document is being changed.
package com.cydevia.platform.internal.security;

import com.cydevia.core.util.threads.ThreadBasicContext;

public class DocumentFieldModifyContext extends ThreadBasicContext {
}
