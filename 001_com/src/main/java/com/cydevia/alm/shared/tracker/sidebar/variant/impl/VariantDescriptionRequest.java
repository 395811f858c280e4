/*
 * Carries a variant reference to the server, where initialize fills in the variant's description
 * model through the transaction's variant management. The client then reads the result with
 * getVariantDescription; before initialize has run, the description is null.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.variant.internal.VariantDescriptionModel;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class VariantDescriptionRequest implements CanBeInitializedOnServer {

    private static final long serialVersionUID = 1L;

    private WorkItemReference variant;
    
    @Nullable
    private VariantDescriptionModel variantDescription;
    
    private VariantDescriptionRequest() {
        // For gwt serialization
    }
    
    public VariantDescriptionRequest(@NotNull WorkItemReference variant) {
        this.variant= variant;
    }
    
    /**
     * Server-only, so it is left out of GWT client compilation.
     */
    @GwtIncompatible
    @Override
    public void initialize(@NotNull InternalReadOnlyTransaction transaction) {
        variantDescription= transaction.variantManagement().variant(variant);
    }
    
    public VariantDescriptionModel getVariantDescription() {
        return variantDescription;
    }
}
