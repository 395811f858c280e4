/*
 * Marker context keyed by its own class; isIn asks ThreadBasicContext whether one is currently
 * open, and VariantManagementService opens it around module branching.
 */
package com.cydevia.alm.tracker.internal.variantmanagement;

import com.cydevia.core.util.threads.ThreadBasicContext;

import org.jetbrains.annotations.NotNull;

public class VariantManagementContext extends ThreadBasicContext {

    @NotNull
    private static final Class CTX_ID = VariantManagementContext.class;

    public static boolean isIn() {
        return isIn(CTX_ID);
    }
}
