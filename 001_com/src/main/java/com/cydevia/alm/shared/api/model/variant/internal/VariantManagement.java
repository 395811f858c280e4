/*
 * Looks up a VariantDescriptionModel for a work item reference, returning null when there is none,
 * and offers a call to stop the variants server.
 */
package com.cydevia.alm.shared.api.model.variant.internal;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface VariantManagement {
    
    @Nullable
    public VariantDescriptionModel variant(@NotNull WorkItemReference reference);
    
    public void stopVariantsServer();

}
