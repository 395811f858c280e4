package com.cydevia.alm.shared.html.style;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Unit of a CSS length.
 */
public enum Unit {
    PX("px"),
    PT("pt"),
    PCT("%"),
    EM("em"),
    REM("rem"),
    EX("ex"),
    CM("cm"),
    MM("mm"),
    IN("in"),
    PC("pc");

    @NotNull
    private final String type;

    Unit(@NotNull String type) {
        this.type = type;
    }

    /**
     * The CSS suffix, e.g. "px" or "%".
     */
    @NotNull
    public String getType() {
        return type;
    }

    /**
     * The unit a length such as "12px" ends with, or null when it ends with none of them.
     */
    @Nullable
    public static Unit extractUnit(@Nullable String value) {
        if (value == null) {
            return null;
        }
        // Only the suffix is checked and the number before it is not, so "abcpx" gives PX. A
        // unitless "0" or "12" gives null.
        String trimmed = value.trim().toLowerCase();
        Unit result = null;
        for (Unit unit : values()) {
            // "rem" also ends with "em", so the longest matching suffix wins.
            if (trimmed.endsWith(unit.type) && (result == null || unit.type.length() > result.type.length())) {
                result = unit;
            }
        }
        return result;
    }
}
