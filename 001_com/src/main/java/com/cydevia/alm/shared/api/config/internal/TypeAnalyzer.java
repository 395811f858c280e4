/*
 * Checks a type string for the "enum:" prefix and extracts the enumeration id that follows it.
 */
package com.cydevia.alm.shared.api.config.internal;

import org.jetbrains.annotations.NotNull;

public class TypeAnalyzer {
    private static final String ENUM_TYPE_PREFIX = "enum:";

    @NotNull private String type;

    public TypeAnalyzer(@NotNull String type) {
        this.type = type;
    }

    public boolean isEnumType(){
        return type.startsWith(ENUM_TYPE_PREFIX);
    }

    @NotNull
    public String getEnumId(){
        if (!isEnumType())
            throw new IllegalArgumentException("Type '"+type+"' is not valid enum");
        // Strips the prefix, e.g. "enum:status" gives "status"; a type without it throws
        // IllegalArgumentException above.
        return type.substring(ENUM_TYPE_PREFIX.length());
    }
}
