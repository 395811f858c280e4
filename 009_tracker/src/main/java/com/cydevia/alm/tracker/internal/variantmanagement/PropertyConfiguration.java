/*
 * Supplies variant management settings from JVM system properties, falling back to a built-in
 * default for each property that is not set. The property values are read by field initializers,
 * so each new instance reads them again and then keeps them for its lifetime. The getters return
 * those stored values, except the feature selection key, which is delegated to
 * FeatureSelectionUtils.
 */
package com.cydevia.alm.tracker.internal.variantmanagement;

import com.cydevia.alm.tracker.internal.FeatureSelectionUtils;
import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.variantmanagement.IVariantManagementConfiguration;
import com.cydevia.core.util.variables.ObjectHelper;
import com.cydevia.subterra.base.data.identification.IContextId;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads configuration properties for Variant Management
 */
public class PropertyConfiguration implements IVariantManagementConfiguration {

    /**
     * Property names passed to System.getProperty; changing a constant changes which JVM property
     * a deployment must set.
     */
    public static final String FEATURE_MODEL_TYPE = "com.cydevia.variants.featureModelType";
    public static final String VARIATION_TYPE_FIELD = "com.cydevia.variants.variationTypeField";
    public static final String FEATURE_TYPE = "com.cydevia.variants.featureType";
    public static final String VARIANT_TYPE = "com.cydevia.variants.variantType";
    public static final String FEATURE_MODULE_STRUCT_ROLE = "com.cydevia.variants.featureModelStructureRole";
    public static final String SORT_BY_OUTLINENUMBER = "com.cydevia.variants.featureSelection.sortByOutlineNumber";

    @NotNull
    private final String variationTypeField = System.getProperty(VARIATION_TYPE_FIELD, "variationType");
    @NotNull
    private final String featureType = System.getProperty(FEATURE_TYPE, "feature");
    @NotNull
    private final String variantType = System.getProperty(VARIANT_TYPE, "variant");
    /**
     * The structure role defaults to "parent" when the property is absent.
     */
    @NotNull
    private final String featureModelStructRole = System.getProperty(FEATURE_MODULE_STRUCT_ROLE, "parent");
    /**
     * The raw property string, which is null when the property is not set, is parsed by
     * ObjectHelper.getPBoolean with false passed as the fallback.
     */
    private final boolean sortByOutlineNumber = ObjectHelper.getPBoolean(System.getProperty(SORT_BY_OUTLINENUMBER), false);

    /*implements IVariantManagementConfiguration*/

    /**
     * Returns work item type defining variants.
     * Default is "variant".
     */
    @Override
    @NotNull
    public String getVariantType() {
        return variantType;
    }

    /**
     * Returns work item type defining features.
     * Default is "feature".
     */
    @Override
    @NotNull
    public String getFeatureType() {
        return featureType;
    }

    /**
     * Returns custom field id containing type of variation.
     * Default is "variationType".
     */
    @Override
    @NotNull
    public String getVariationTypeField() {
        return variationTypeField;
    }

    @Override
    @Nullable
    public String getFeatureSelectionKey(@NotNull IContextId ctxId, @Nullable ITypeOpt wiType) {
        // Not read from system properties; the key is computed per context and optional work item
        // type, and may be null.
        return FeatureSelectionUtils.getFeatureSelectionKey(ctxId, wiType);
    }

    @Override
    @NotNull
    public String getFeatureModelStructureRole() {
        return featureModelStructRole;
    }

    @Override
    public boolean isSortByOutlineNumber() {
        return sortByOutlineNumber;
    }
}
