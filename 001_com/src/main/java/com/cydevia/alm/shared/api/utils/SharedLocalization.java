package com.cydevia.alm.shared.api.utils;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Localized texts, field labels and date and number formatting; the format methods take null and
 * still return a non-null string.
 */
public interface SharedLocalization {
    /**
     * Retrieves localized text for the given key.
     *
     * @param key a key for which to return localized text
     * @return localized text
     */
    @NotNull
    String getString(@NotNull String key);

    /**
     * Retrieves localized text for the given key.
     *
     * @param key     a key for which to return localized text
     * @param nParams a param pairs - for ${param-name} ${param-value}
     * @return localized text
     */
    @NotNull
    String getString(@NotNull String key, @NotNull String... nParams);

    /**
     * Retrieves localized text for the given key.
     *
     * @param key     a key for which to return localized text
     * @param nParams parameters of the localized text
     * @return localized text
     */
    @NotNull
    String getString(@NotNull String key, @NotNull Object... nParams);

    /**
     * Returns the localized label for the given field name for the specified
     * type.
     *
     * @param fieldName field name
     * @param type type
     * @return the localized label for the given field name
     */
    @NotNull
    String getFieldLabel(@NotNull String fieldName, @NotNull String type);

    /**
     * Returns the localized tooltip for the field with given <code>fieldName</code> for the provided
     * type.
     *
     * @param fieldName field name
     * @param type type
     * @return the localized tooltip for the given field name
     */
    @NotNull
    String getFieldTooltip(@NotNull String fieldName, @NotNull String type);

    /**
     * Tests whether the given key is defined at all, regardless whether the
     * value is an empty string or not.
     *
     * @param key to test
     * @return true if key exists or false otherwise
     */
    boolean keyExists(@NotNull String key);

    /**
     * Formats only the date portion of the date.
     *
     * @param date date to format; may be <code>null</code>
     * @return formatted date
     */
    @NotNull
    String formatDateOnly(@Nullable Date date);

    /**
     * Formats date and time.
     *
     * @param date date to format; may be <code>null</code>
     * @return formatted date
     */
    @NotNull
    String formatDateAndTime(@Nullable Date date);

    /**
     * Formats only the time portion of the date.
     *
     * @param date date whose time portion to format; may be <code>null</code>
     * @return formatted time
     */
    @NotNull
    String formatTimeOnly(@Nullable Date date);

    /**
     * Parses a date in the date-only format.
     *
     * @param stringDate a string representing the date; may be <code>null</code>
     * @return parsed <code>Date</code> or <code>null</code> if the date was not parsed
     */
    @Nullable
    Date parseDateOnly(@Nullable String stringDate);

    /**
     * Formats month and year of the date.
     *
     * @param date date with required month and year to format; may be <code>null</code>
     * @return formatted month and year
     */
    @NotNull
    String formatMonthAndYear(@Nullable Date date);

    /**
     * Formats a number using the given pattern.
     *
     * @param n actual number to format; may be <code>null</code>
     * @param pattern pattern used for number formatting
     * @return formatted number
     */
    @NotNull
    String formatNumber(@Nullable Number n, @NotNull String pattern);

    /**
     * Unlike the other methods, this one carries no NotNull guarantee on its result.
     */
    String getPlatformCtrlLabel();
}
