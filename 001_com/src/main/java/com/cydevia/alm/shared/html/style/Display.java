package com.cydevia.alm.shared.html.style;

import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Values of the display property.
 */
public enum Display implements PropertyState {
    BLOCK, INLINE, INLINE_BLOCK, TABLE, TABLE_CELL, LIST_ITEM, NONE;

    public static final String STRING_NAME = "display";
    public static final String STRING_DISPLAY_NAME = "display";

    public static final StateFactory<Display> FACTORY = new StateFactory<Display>() {
        @Override
        @Nullable
        public Display parseState(@Nullable String value) {
            // Blank and unknown values give null; matching ignores case.
            if (StringUtils.isEmptyTrimmed(value)) {
                return null;
            }
            for (Display state : Display.values()) {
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
        public Class<Display> getStateClass() {
            return Display.class;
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
