/*
 * Marks a thread context for work item templates: isIn asks ThreadBasicContext whether the context
 * keyed by this class is active.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

public class WorkItemTemplateContext extends ThreadBasicContext {

    @NotNull
    private static final Class CTX_ID = WorkItemTemplateContext.class;
    
    public static boolean isIn()
    {
        return isIn(CTX_ID);
    }

}
