/*
 * Generates a new module for a variant from a source module, placed at the target location under
 * the given title, and exposes the variant management configuration.
 */
package com.cydevia.alm.tracker.variantmanagement;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.subterra.base.location.ILocation;

import org.jetbrains.annotations.NotNull;

public interface IVariantManagementService {
    @NotNull
    IModule generateSpecificationsForVariant(@NotNull IModule module, @NotNull IWorkItem variant, @NotNull ILocation targetLocation, @NotNull String title);

    @NotNull
    IVariantManagementConfiguration getConfiguration();
}
