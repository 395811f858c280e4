package com.cydevia.alm.shared.html.style;

import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values of the visibility property.
 */
public enum Visibility implements PropertyState {
    /**
     * Each constant's lower-cased name is the keyword that parseState accepts. Other input, such
     * as "inherit", gives null.
     */
    VISIBLE, HIDDEN, COLLAPSE;

    /**
     * Both names are "visibility" because the CSS property name has no hyphen to convert.
     */
    public static final String STRING_NAME = "visibility";
    public static final String STRING_DISPLAY_NAME = "visibility";

    public static final StateFactory<Visibility> FACTORY = new StateFactory<Visibility>() {
        @Override
        @Nullable
        public Visibility parseState(@Nullable String value) {
            // Blank and unknown values give null; matching ignores case.
            if (StringUtils.isEmptyTrimmed(value)) {
                return null;
            }
            for (Visibility state : Visibility.values()) {
                // The value is trimmed and compared without regard to case, so "HIDDEN " gives
                // HIDDEN.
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
        public Class<Visibility> getStateClass() {
            return Visibility.class;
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
