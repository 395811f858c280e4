/*
 * Read-only settings for variant management: the variant and feature type ids, the variation type
 * field, the feature-model structure role, the sort flag and a nullable per-context feature
 * selection key.
 */
package com.cydevia.alm.tracker.variantmanagement;

import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IVariantManagementConfiguration {
    @NotNull
    String getVariantType();

    @NotNull
    String getFeatureType();

    @NotNull
    String getVariationTypeField();

    @Nullable
    String getFeatureSelectionKey(@NotNull IContextId contextId, @Nullable ITypeOpt productTypeId);

    @NotNull
    String getFeatureModelStructureRole();

    boolean isSortByOutlineNumber();
}
