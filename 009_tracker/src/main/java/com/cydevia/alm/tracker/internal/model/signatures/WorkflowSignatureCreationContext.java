/*
 * Marker context keyed by its own class; isIn() asks the ThreadBasicContext base whether one is
 * active, as it is while WorkflowSignaturesManager sets a new signature's target status.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

public class WorkflowSignatureCreationContext extends ThreadBasicContext {

    @NotNull
    private static final Class<?> CTX_ID = WorkflowSignatureCreationContext.class;

    public static boolean isIn() {
        return isIn(CTX_ID);
    }

}
