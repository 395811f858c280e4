package com.cydevia.alm.shared.html.style;

import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values of the font-style property.
 */
public enum FontStyle implements PropertyState {
    NORMAL, ITALIC, OBLIQUE;

    public static final String STRING_NAME = "fontStyle";
    public static final String STRING_DISPLAY_NAME = "font-style";

    public static final StateFactory<FontStyle> FACTORY = new StateFactory<FontStyle>() {
        @Override
        @Nullable
        public FontStyle parseState(@Nullable String value) {
            // Blank and unknown values give null; matching ignores case.
            if (StringUtils.isEmptyTrimmed(value)) {
                return null;
            }
            for (FontStyle state : FontStyle.values()) {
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
        public Class<FontStyle> getStateClass() {
            return FontStyle.class;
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
