// Stand-in for the host's marker that the permission to create a work item is checked for a template (a work item not yet saved).
package com.cydevia.platform.internal.security;

import com.cydevia.core.util.threads.ThreadBasicContext;

public class WorkItemTemplateCreateContext extends ThreadBasicContext {
}
