package com.cydevia.alm.shared.html.style;

import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values of the font-weight property.
 */
public enum FontWeight implements PropertyState {
    NORMAL, BOLD;

    public static final String STRING_NAME = "fontWeight";
    public static final String STRING_DISPLAY_NAME = "font-weight";

    public static final StateFactory<FontWeight> FACTORY = new StateFactory<FontWeight>() {
        @Override
        @Nullable
        public FontWeight parseState(@Nullable String value) {
            // Blank and unknown values give null; matching ignores case.
            if (StringUtils.isEmptyTrimmed(value)) {
                return null;
            }
            for (FontWeight state : FontWeight.values()) {
                if (state.toString().equalsIgnoreCase(value.trim())) {
                    return state;
                }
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
        public Class<FontWeight> getStateClass() {
            return FontWeight.class;
        }
    };

    /**
     * The CSS keyword: the constant's name in lower case with '-' for '_'.
     */
    @NotNull
    @Override
    public String toString() {
        return super.toString().toLowerCase().replace('_', '-');
    }
}
