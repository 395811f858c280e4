/*
 * Resolves the identifiers that variant management uses, such as type ids, a field id, a link role
 * and a sort flag. Each value is read once when the class initializes, from a property map in the
 * workbench init data, and falls back to a hard-coded default. Outside the GWT client the map is
 * null, so every value is its default.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import com.google.gwt.core.shared.GWT;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.portal.js.internal.Workbench;

import org.jetbrains.annotations.NotNull;

public final class VariantConstants {

    /**
     * Declared before the constants that call getProperty because static fields initialize in
     * textual order; placed later, it would still be null while they are computed.
     */
    private static final StrictMap<String, String> properties= GWT.isClient() ? 
                                                               Workbench.getInstance().getInitData().variantManagementProperties : 
                                                               null;
                                                               
    @NotNull
    public static final String VARIANT= getProperty("com.cydevia.variants.variantType", "variant");
    
    @NotNull
    public static final String FEATURE= getProperty("com.cydevia.variants.featureType", "feature");

    @NotNull
    public static final String INCLUDED= "included";
    
    @NotNull
    public static final String EXCLUDED= "excluded";
    
    @NotNull
    public static final String VARIATION_TYPE= getProperty("com.cydevia.variants.variationTypeField", "variationType");
    
    @NotNull
    public static final String FEATURE_MODEL_LINK_TYPE= getProperty("com.cydevia.variants.featureModelStructureRole", "parent");
    
    @NotNull
    public static final String DEFINITION_PRJ_FIELD_ID= "definitionProject";
    
    /**
     * Boolean.valueOf yields true only for the text "true", ignoring case; any other configured
     * text gives false.
     */
    @NotNull
    public static final Boolean SORT_BY_OUTLINENUMBER= Boolean.valueOf(
          getProperty("com.cydevia.variants.featureSelection.sortByOutlineNumber", "false"));
    
    private VariantConstants() {
    }
    
    /**
     * Returns the value of the specified property or defaultValue if the property was not
     * defined.
     */
    @NotNull
    public static String getProperty(@NotNull String propertyId, @NotNull String defaultValue) {
        String value;
        if (properties != null) {
            value= properties.get(propertyId);
            // An empty configured value is treated like a missing one, so the default is returned.
            if ((value != null) && !value.isEmpty()) {
                return value;
            }
        } 
        return defaultValue;
    }
        
}
