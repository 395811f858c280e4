/*
 * Reads the connector autoconfiguration settings through a SharedConfigProperties instance. It
 * answers whether an attribute name is excluded and which type and link role to use by default.
 * The exclude set is parsed from the property on first use and cached in this instance, so later
 * property changes are not picked up. connectors() builds a new instance on each call.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictCollection;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SharedConnectorsConfiguration {
    @NotNull
    public static final String AUTOCONFIGURATION_EXCLUDES = "com.cydevia.connectors.autoconfigurationExcludes";
    @NotNull
    public static final String AUTOCONFIGURATION_DEFAULT_TYPE = "com.cydevia.connectors.autoconfigurationDefaultType";
    @NotNull
    public static final String AUTOCONFIGURATION_DEFAULT_LINK_ROLE = "com.cydevia.connectors.autoconfigurationDefaultLinkRole";

    /**
     * Used only when the excludes property is absent, that is when getPropertyValue returns null.
     */
    @NotNull
    private static final ReadOnlyStrictCollection<String> DEFAULT_AUTOCONFIGURATION_EXCLUDES = new StrictHashSet<String>(new String[] {
            "TableBottomBorder",
            "TableCellAlign",
            "TableCellWidth",
            "TableChangeBars",
            "TableLeftBorder",
            "TableLinkIndicators",
            "TableRightBorder",
            "TableShowAttrs",
            "TableShowBookform",
            "TableShowWide",
            "TableTopBorder",
            "TableType",
            "Type",
            "OLE",
            "OLEIconic",
            "Picture",
            "PictureName",
            "PictureNum",
            "Using Object Heading",
            "Using Object Text",
            "Relations"
    });

    /**
     * Stays null until the first lookup fills it, and is never reset afterwards.
     */
    @Nullable
    private ReadOnlyStrictCollection<String> autoconfigurationExcludes;

    @NotNull
    private final SharedConfigProperties configProperties;

    public SharedConnectorsConfiguration(@NotNull final SharedConfigProperties configProperties) {
        this.configProperties = configProperties;
    }

    public boolean isExcludedFromAutoconfiguration(@NotNull final String attributeName) {
        return getAutoconfigurationExcludes().contains(attributeName);
    }

    @NotNull
    public String getAutoconfigurationDefaultType() {
        return configProperties.getString(AUTOCONFIGURATION_DEFAULT_TYPE, "Requirement");
    }

    @NotNull
    public String getAutoconfigurationDefaultLinkRole() {
        return configProperties.getString(AUTOCONFIGURATION_DEFAULT_LINK_ROLE, "relates to");
    }

    /**
     * Only a null property value selects the defaults. A blank value is split instead, so "" gives
     * a set holding just the empty string and excludes nothing real.
     */
    @NotNull
    private ReadOnlyStrictCollection<String> getAutoconfigurationExcludes() {
        if (autoconfigurationExcludes == null) {
            final String excludesString = configProperties.getPropertyValue(AUTOCONFIGURATION_EXCLUDES);
            if (excludesString == null) {
                autoconfigurationExcludes = DEFAULT_AUTOCONFIGURATION_EXCLUDES;
            } else {
                // Splits on a comma followed by at most one space. So "A, B,C" gives A, B and C,
                // while "A,  B" leaves " B" with a leading space. Names must match exactly.
                autoconfigurationExcludes = new StrictHashSet<String>(excludesString.split(",( )?"));
            }
        }
        return ObjectUtils.notNull(autoconfigurationExcludes);
    }
}
