/*
 * Maps a built-in field id to a default icon path. "status" gets one image, while "priority",
 * "severity" and "type" share another; any other id gets null.
 */
package com.cydevia.portal.shared;

import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DefaultIconProvider {

    @NotNull
    public static final String RECTANGLE = "/cydevia/ria/images/enums/type_generic.gif";
    @NotNull
    public static final String MAN = "/cydevia/ria/images/enums/status_generic.gif";

    @Nullable
    public static String getDefaultIcon(@NotNull String fieldId) {
        // fieldId must not be null, since a switch on a null string throws.
        switch (fieldId) {
            case "status":
                return MAN;
            case "priority":
            case "severity":
            case "type":
                return RECTANGLE;
            default:
                return null;
        }
    }

    @NotNull
    public static String getNonNullDefaultIcon(@NotNull String fieldId) {
        // For ids other than the four above, this passes null to ObjectUtils.notNull.
        return ObjectUtils.notNull(getDefaultIcon(fieldId));
    }
}
