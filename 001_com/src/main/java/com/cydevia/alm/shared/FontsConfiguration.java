/*
 * Parses a font configuration string once in the constructor into groups keyed by their first
 * name, then answers lookups against those groups. Each group becomes a CSS font-family value
 * through FontFamilyProperty.createStyleString, while names that are not configured either pass
 * through (getStyleValueFor) or yield null (normalizeStyleValue).
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.html.style.FontFamilyProperty;

import java.util.Iterator;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Font families configured as groups separated by ';', each group in format:
 * {first_choice_font}, {alternative}[, {alternative}]*
 * <p>
 * The first choice (primary) name identifies the group.
 */
public class FontsConfiguration {

    @NotNull
    private final StrictMap<String, ImmutableStrictList<String>> fonts = new StrictMapImpl<String, ImmutableStrictList<String>>();

    public FontsConfiguration(@NotNull String value) {
        // E.g. "Arial, Helvetica; Courier, monospace" gives groups keyed Arial and Courier; groups
        // that parse to no names are skipped.
        String[] items = value.split(";");
        for (String item : items) {
            StrictListImpl<String> family = parseFontFamily(item);
            if (!family.isEmpty()) {
                fonts.put(family.get(0), family.toImmutable());
            }
        }
    }

    /**
     * Returns the unquoted names, starting with the primary one.
     */
    @NotNull
    private static StrictListImpl<String> parseFontFamily(@NotNull String value) {
        String[] items = value.split(",");
        StrictListImpl<String> family = new StrictListImpl<String>();
        for (String item : items) {
            // Quotes are removed before trimming, and any item for which trimQuotes returns null
            // is dropped.
            String primary = FontFamilyProperty.trimQuotes(item);
            if (primary != null) {
                family.add(primary.trim());
            }
        }
        return family;
    }

    @NotNull
    public ImmutableStrictList<String> getPrimaryNames() {
        return new ImmutableStrictList<String>(fonts.keySet());
    }

    @NotNull
    public String getStyleValueFor(@NotNull String primaryName) {
        ImmutableStrictList<String> names = fonts.get(primaryName);
        // An unconfigured name is returned unchanged so it can still serve as a style value.
        if (names == null) {
            return primaryName;
        }
        return FontFamilyProperty.createStyleString(names);
    }

    @Nullable
    public String normalizeStyleValue(@NotNull String value) {
        // Only the first name of the given value is used for the lookup.
        StrictListImpl<String> family = parseFontFamily(value);
        if (family.isEmpty()) {
            return null;
        }
        String primaryName = family.get(0);
        ImmutableStrictList<String> names = fonts.get(primaryName);
        if (names != null) {
            return FontFamilyProperty.createStyleString(names);
        }
        // If primaryName is not found, then search names among alternative
        for (ImmutableStrictList<String> alternatives : fonts.values()) {
            for (String alternative : alternatives) {
                if (alternative.equalsIgnoreCase(primaryName)) {
                    return FontFamilyProperty.createStyleString(alternatives);
                }
            }
        }
        return null;
    }

    @Nullable
    public String getFirstStyleValue(@NotNull String value) {
        // No configuration lookup happens here: the first parsed name is returned as is.
        StrictListImpl<String> family = parseFontFamily(value);
        if (family.isEmpty()) {
            return null;
        }
        return family.get(0);
    }
}
