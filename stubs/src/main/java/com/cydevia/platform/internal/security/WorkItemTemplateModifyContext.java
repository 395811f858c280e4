// Stand-in for the host's marker that a work item template (not yet saved) is being filled in.
package com.cydevia.platform.internal.security;

import com.cydevia.core.util.threads.ThreadBasicContext;

public class WorkItemTemplateModifyContext extends ThreadBasicContext {
}
