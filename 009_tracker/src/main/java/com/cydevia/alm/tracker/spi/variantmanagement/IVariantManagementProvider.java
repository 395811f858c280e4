/*
 * Contract for variant management: fetch a variant's description model by project and variant ID,
 * possibly null, and derive specification IDs from a source document.
 */
package com.cydevia.alm.tracker.spi.variantmanagement;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IVariantManagementProvider {

    @Nullable
    IVariantDescriptionModel getVariantDefinitionModel(@NotNull String projectId, @NotNull String variantId);

    @NotNull
    Collection<String> generateSpecificationsForVariant(@NotNull IModule sourceDocument, @NotNull IWorkItem variant);

}
