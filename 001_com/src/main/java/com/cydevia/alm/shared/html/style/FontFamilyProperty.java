package com.cydevia.alm.shared.html.style;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.util.StringUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The font-family property: a comma separated list of font names.
 */
public class FontFamilyProperty extends StyleProperty {

    public static final String NAME = "fontFamily";
    public static final String DISPLAY_NAME = "font-family";

    public FontFamilyProperty(@NotNull HtmlStyleProxy proxy) {
        super(NAME, DISPLAY_NAME, proxy);
    }

    private FontFamilyProperty(@Nullable String value) {
        super(NAME, DISPLAY_NAME, value);
    }

    public void setValue(@Nullable String value) {
        setRawValue(value);
    }

    /**
     * The font names without quotes, in lower case.
     */
    @NotNull
    public StrictHashSet<String> getValues() {
        StrictHashSet<String> result = new StrictHashSet<String>();
        String value = getValue();
        if (value != null) {
            for (String item : value.split(",")) {
                String name = trimQuotes(item);
                if (name != null && !StringUtils.isEmptyTrimmed(name)) {
                    result.add(name.trim().toLowerCase());
                }
            }
        }
        return result;
    }

    /**
     * The name without surrounding spaces and single or double quotes; null when nothing is left.
     */
    @Nullable
    public static String trimQuotes(@Nullable String name) {
        if (name == null) {
            return null;
        }
        String result = name.trim();
        while (result.length() > 0 && (result.charAt(0) == '\'' || result.charAt(0) == '"')) {
            result = result.substring(1);
        }
        while (result.length() > 0 && (result.charAt(result.length() - 1) == '\'' || result.charAt(result.length() - 1) == '"')) {
            result = result.substring(0, result.length() - 1);
        }
        return result.length() == 0 ? null : result;
    }

    /**
     * The value for a list of names: names with spaces are quoted, e.g. "'Times New Roman', serif".
     */
    @NotNull
    public static String createStyleString(@NotNull ImmutableStrictList<String> names) {
        StringBuilder builder = new StringBuilder();
        for (String name : names) {
            if (builder.length() > 0) {
                builder.append(", ");
            }
            builder.append(name.indexOf(' ') >= 0 ? "'" + name + "'" : name);
        }
        return builder.toString();
    }

    @NotNull
    @Override
    public StyleProperty cloneWithoutProxy() {
        return new FontFamilyProperty(getValue());
    }
}
