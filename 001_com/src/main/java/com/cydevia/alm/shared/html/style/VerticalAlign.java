package com.cydevia.alm.shared.html.style;

import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values of the vertical-align property.
 */
public enum VerticalAlign implements PropertyState {
    /**
     * Only these four keywords parse. Any other vertical-align value, such as "text-top" or a
     * length, gives null.
     */
    TOP, MIDDLE, BOTTOM, BASELINE;

    public static final String STRING_NAME = "verticalAlign";
    public static final String STRING_DISPLAY_NAME = "vertical-align";

    public static final StateFactory<VerticalAlign> FACTORY = new StateFactory<VerticalAlign>() {
        @Override
        @Nullable
        public VerticalAlign parseState(@Nullable String value) {
            // Blank and unknown values give null; matching ignores case.
            if (StringUtils.isEmptyTrimmed(value)) {
                return null;
            }
            for (VerticalAlign state : VerticalAlign.values()) {
                // Matching uses toString(), so " Middle " gives MIDDLE. Blank input was turned
                // away before this loop.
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
        public Class<VerticalAlign> getStateClass() {
            return VerticalAlign.class;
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
