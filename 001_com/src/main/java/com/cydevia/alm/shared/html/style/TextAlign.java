package com.cydevia.alm.shared.html.style;

import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values of the text-align property.
 */
public enum TextAlign implements PropertyState {
    /**
     * The lower-cased names are the CSS keywords parseState accepts and toString writes, so
     * renaming a constant changes both what parses and what is emitted.
     */
    LEFT, CENTER, RIGHT, JUSTIFY;

    public static final String STRING_NAME = "textAlign";
    public static final String STRING_DISPLAY_NAME = "text-align";

    public static final StateFactory<TextAlign> FACTORY = new StateFactory<TextAlign>() {
        @Override
        @Nullable
        public TextAlign parseState(@Nullable String value) {
            // Blank and unknown values give null; matching ignores case.
            if (StringUtils.isEmptyTrimmed(value)) {
                return null;
            }
            for (TextAlign state : TextAlign.values()) {
                // Compared with toString(), not name(), so " Center " and "CENTER" both give
                // CENTER. The value is trimmed again for each constant tried.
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
        public Class<TextAlign> getStateClass() {
            return TextAlign.class;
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
