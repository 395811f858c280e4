/*
 * Lists the border-collapse states and supplies a factory that turns style text into a state. The
 * factory also reports the property's camelCase name and hyphenated display name.
 */
package com.cydevia.alm.shared.html.style;

import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
* Specifies whether cells inside the table have shared or separate borders
*/
public enum BorderCollapse implements PropertyState {
    /**
     * Cells inside the table have shared borders
     */
    COLLAPSE,
    /**
     * Cells inside the table have separate borders
     */
    SEPARATE,
    /**
     * Inherits from father table
     */
    INHERIT;
    
    /**
     * STRING_NAME is the camelCase key, and STRING_DISPLAY_NAME is the hyphenated style-sheet
     * name.
     */
    public static final String STRING_NAME = "borderCollapse";
    public static final String STRING_DISPLAY_NAME = "border-collapse";

    public static final String STRING_COLLAPSE_VALUE = "collapse";
    public static final String STRING_SEPARATE_VALUE = "separate";
    public static final String STRING_INHERIT_VALUE = "inherit";
    
    /**
     * parseState matches case-insensitively but does not trim. "Separate" gives SEPARATE, while
     * "separate " with a trailing space matches nothing and gives null. Blank or unknown text
     * yields null rather than an exception, so callers must treat null as "no state".
     */
    public static final StateFactory<BorderCollapse> FACTORY = new StateFactory<BorderCollapse>() {
        @Override
        @Nullable
        public BorderCollapse parseState(@Nullable String value) {
            if (StringUtils.isEmptyTrimmed(value)) {
                return null;
            }
            if (STRING_COLLAPSE_VALUE.equalsIgnoreCase(value)) {
                return COLLAPSE;
            }
            if (STRING_SEPARATE_VALUE.equalsIgnoreCase(value)) {
                return SEPARATE;
            }
            if (STRING_INHERIT_VALUE.equalsIgnoreCase(value)) {
                return INHERIT;
            }
            return null;
        }
        
        @NotNull
        @Override
        public String getName() {
            return STRING_NAME;
        }
        
        @NotNull
        @Override
        public String getDisplayName() {
            return STRING_DISPLAY_NAME;
        }
        
        @NotNull
        @Override
        public Class<BorderCollapse> getStateClass() {
            return BorderCollapse.class;
        }
    };

    @NotNull
    @Override
    public String toString() {
        // Lowercasing makes COLLAPSE print as "collapse", which equals STRING_COLLAPSE_VALUE. So a
        // state written out with toString parses back to the same constant.
        return super.toString().toLowerCase();
    }
}
