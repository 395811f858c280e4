/*
 * Implements the shared localization contract in the browser. String lookups go to Localization
 * and field labels go to JSSharedUtil, while dates and numbers are formatted with GWT's
 * DateTimeFormat and NumberFormat. Dates and times use fixed patterns, not locale patterns. Every
 * formatter returns an empty string for null input, and parseDateOnly returns null for blank or
 * malformed text.
 */
package com.cydevia.alm.client;

import com.google.gwt.i18n.client.DateTimeFormat;
import com.google.gwt.i18n.client.NumberFormat;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.reina.web.js.util.JSUtil;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientLocalization implements SharedLocalization {

    public ClientLocalization() {
    }

    @Override
    @NotNull
    public String getFieldLabel(@NotNull String prototype, @NotNull String fieldId) {
        return JSSharedUtil.getFieldLabel(prototype, fieldId);
    }

    @Override
    @NotNull
    public String getFieldTooltip(@NotNull String prototype, @NotNull String fieldId) {
        // Tooltips come from a derived message key: prototype "WorkItem" and fieldId "status" give
        // the key "field.WorkItem.status.tooltip".
        return getString("field." + prototype + "." + fieldId + ".tooltip");
    }

    @Override
    @NotNull
    public String getString(@NotNull String key) {
        return Localization.getString(key);
    }

    @Override
    @NotNull
    public String getString(@NotNull String key, @NotNull String... arguments) {
        return Localization.getString(key, arguments);
    }

    @Override
    @NotNull
    public String getString(@NotNull String key, @NotNull Object... arguments) {
        return Localization.getString(key, arguments);
    }

    @Override
    public boolean keyExists(@NotNull String key) {
        return Localization.keyExists(key);
    }

    @Override
    @NotNull
    public String formatDateOnly(@Nullable Date date) {
        if (date == null) {
            return "";
        }
        return getDateOnlyFormat().format(date);
    }

    /**
     * Shared by formatDateOnly and parseDateOnly, so text produced by one is read back by the
     * other with the same year-month-day pattern.
     */
    @NotNull
    private DateTimeFormat getDateOnlyFormat() {
        return DateTimeFormat.getFormat("yyyy-MM-dd");
    }

    @Override
    @Nullable
    public Date parseDateOnly(@Nullable String string) {
        // Input that StringUtils.isEmptyTrimmed reports as empty gives null without any parse
        // attempt.
        if (StringUtils.isEmptyTrimmed(string)) {
            return null;
        }
        try {
            // parseStrict throws IllegalArgumentException when the text does not fit the pattern;
            // the exception is caught below, so malformed input yields null just as blank input
            // does.
            return getDateOnlyFormat().parseStrict(string);
        } catch (IllegalArgumentException e) {
            // fail
        }
        return null;
    }

    @Override
    @NotNull
    public String formatDateAndTime(@Nullable Date date) {
        if (date == null) {
            return "";
        }
        return DateTimeFormat.getFormat("yyyy-MM-dd HH:mm").format(date);
    }

    @Override
    @NotNull
    public String formatTimeOnly(@Nullable Date date) {
        if (date == null) {
            return "";
        }
        return DateTimeFormat.getFormat("HH:mm").format(date);
    }

    @Override
    @NotNull
    public String formatMonthAndYear(@Nullable Date date) {
        if (date == null) {
            return "";
        }
        return DateTimeFormat.getFormat("MMMM yyyy").format(date);
    }

    @Override
    @NotNull
    public String formatNumber(@Nullable Number number, @NotNull String pattern) {
        if (number == null) {
            return "";
        }
        // The caller supplies the pattern; for example "0.00" turns 3.14159 into "3.14" where the
        // locale uses a dot as the decimal separator.
        return NumberFormat.getFormat(pattern).format(number);
    }

    @Override
    public String getPlatformCtrlLabel() {
        // Mac users see the Cmd key label and everyone else sees the Ctrl label; both are looked
        // up as message keys.
        if (JSUtil.isMacPlatform) {
            return Localization.getString("definition.key.cmd");
        } else {
            return Localization.getString("definition.key.ctrl");
        }
    }
}
