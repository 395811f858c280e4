/*
 * Defines validation rules for the generic bubble's numeric and time inputs. Each constant states
 * which field type name it serves, which characters are rejected, how a whole value is checked,
 * and the bounds and normalization used for interval queries. getValidationMessage scans the
 * characters with isInvalidKey and returns the invalid-symbol message at the first bad one.
 * Otherwise it returns getAdditionalValidationMessage, which is null, meaning valid, unless a
 * constant overrides it. textToQuery and queryToText map between typed text and query values; only
 * TIME changes them. getValidation returns the first constant, in declaration order, whose
 * isApplicable accepts the type name.
 */
package com.cydevia.alm.shared.tracker.query.impl.text;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.tracker.query.impl.common.IntervalValueConverter;
import com.cydevia.reina.web.shared.JSSharedUtil;

import org.jetbrains.annotations.NotNull;

public enum InputValidation {
    INTEGER {
        @Override
        protected boolean isInvalidKey(final char charCode) {
            if ((charCode > '\u001f') &&
                ((charCode < '0') || (charCode > '9')) &&
                (charCode != '-')) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String getInvalidSymbolValidationMessage(final UiContext context) {
            return context.localization().getString("administration.notifications.message.entriesAreNumbersOnly");
        }

        @Override
        protected String getAdditionalValidationMessage(final UiContext context, final String input) {
            try {
                // Integer.parseInt throws NumberFormatException for text that is not an int.
                // Inputs such as "-", "1-2" or "3000000000" pass the character scan but end in the
                // catch branch with the invalid message.
                final Integer data = Integer.parseInt(input);
                return data != null && data > Integer.MAX_VALUE || data != null && data < Integer.MIN_VALUE ? context
                        .localization().getString("bubblePanel.GenericBubble.Validation.Interger.outOfRange") : null;
            } catch (final Exception e) {
                return context.localization().getString("bubblePanel.GenericBubble.Validation.Interger.invalid");
            }
        }

        @Override
        public boolean isApplicable(final String typeName) {
            return typeName.equals(Integer.class.getName());
        }

        @Override
        public String getIntervalMinimum() {
            return "0";
        }

        @Override
        public String getIntervalMaximum() {
            return "2147483647";
        }

        @Override
        public String intervalTextToValue(final String value) {
            // The digit width is computed from Integer.MAX_VALUE, with no decimal digits.
            return new IntervalValueConverter(IntervalValueConverter.calculateNumberOfDigits(0x7fffffffL), 0).normalize(value);
        }
    },

    LONG {
        @Override
        protected boolean isInvalidKey(final char charCode) {
            if ((charCode > '\u001f') &&
                ((charCode < '0') || (charCode > '9')) &&
                (charCode != '-')) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String getInvalidSymbolValidationMessage(final UiContext context) {
            return context.localization().getString("administration.notifications.message.entriesAreNumbersOnly");
        }

        @Override
        protected String getAdditionalValidationMessage(final UiContext context, final String input) {
            try {
                // Only parseability is checked; for example, "1-2" and values outside the long
                // range are reported as invalid.
                Long.parseLong(input);
                return null; // no local checks
            } catch (final Exception e) {
                return context.localization().getString("bubblePanel.GenericBubble.Validation.Interger.invalid");
            }
        }

        @Override
        public boolean isApplicable(final String typeName) {
            return typeName.equals(Long.class.getName());
        }

        @Override
        public String getIntervalMinimum() {
            return "0";
        }

        @Override
        public String getIntervalMaximum() {
            return "9223372036854775807";
        }

        @Override
        public String intervalTextToValue(final String value) {
            // The digit width is taken from Long.MAX_VALUE, with no decimal digits.
            return new IntervalValueConverter(
                    IntervalValueConverter.calculateNumberOfDigits(Long.MAX_VALUE),
                    0).normalize(value);
        }

    },

    FLOAT {
        @Override
        protected boolean isInvalidKey(final char charCode) {
            // '-' and '.' are accepted anywhere. FLOAT adds no further check, so validity rests on
            // this character scan alone.
            if (charCode == '-') {
                return false;
            } else if (charCode == '.') {
                return false;
            } else if ((charCode > '\u001f') &&
                ((charCode < '0') || (charCode > '9'))) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String getInvalidSymbolValidationMessage(final UiContext context) {
            return context.localization().getString("form.message.editor.invalidFloatEditorValue");
        }

        @Override
        public boolean isApplicable(final String typeName) {
            return typeName.equals(Float.class.getName());
        }

        @Override
        public String getIntervalMinimum() {
            return "0";
        }

        @Override
        public String getIntervalMaximum() {
            // The maximum is built from the static strings: the integer part, a '.', then the
            // decimal part.
            return floatMaxIntPart + "." + floatMaxDecimalPart;
        }

        @Override
        public String intervalTextToValue(final String value) {
            // The widths come from the lengths of the zero strings, which have the same lengths as
            // the maximum strings.
            return new IntervalValueConverter(
                    floatIntPart.length(),
                    floatDecimalPart.length()).normalize(value);
        }

    },

    /*
     * currency is matched by its type id
     */
    CURRENCY {
        @Override
        protected boolean isInvalidKey(final char charCode) {
            // Same rule as INTEGER, with '.' also accepted for decimal amounts.
            if ((charCode > '\u001f') &&
                ((charCode < '0') || (charCode > '9')) &&
                (charCode != '.') &&
                (charCode != '-')) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String getInvalidSymbolValidationMessage(final UiContext context) {
            return context.localization().getString("core.import.errorMakeSureEntriesAreNumbers");
        }

        @Override
        public boolean isApplicable(final String typeName) {
            return typeName.equals("com.cydevia.core.util.types.Currency");
        }

        @Override
        public String getIntervalMinimum() {
            return "0";
        }

        @Override
        public String getIntervalMaximum() {
            return floatMaxIntPart + "." + floatMaxDecimalPart;
        }

        @Override
        public String intervalTextToValue(final String value) {
            return new IntervalValueConverter(
                    floatIntPart.length(),
                    floatDecimalPart.length()).normalize(value);
        }

    },

    TIME {
        @Override
        protected boolean isInvalidKey(final char charCode) {
            // Only digits and ':' are accepted, so "12:30" passes the scan and "12.30" does not.
            if ((charCode > '\u001f') &&
                ((charCode < '0') || (charCode > '9'))
                &&
                (charCode != ':')) {
                return true;
            } else {
                return false;
            }
        }

        @Override
        public String getInvalidSymbolValidationMessage(final UiContext context) {
            return context.localization().getString("form.message.editor.invalidTimeValuePlease");
        }

        @Override
        protected String getAdditionalValidationMessage(final UiContext context, final String input) {
            if (input != null && input.trim().length() > 0) {
                // Blank input is skipped, and anything JSSharedUtil.parseTime cannot parse is
                // reported as an invalid time.
                if (JSSharedUtil.parseTime(input) == null) {
                    return context.localization().getString("bubblePanel.GenericBubble.Validation.TimeOnly.invalid");
                }
            }
            return null;
        }

        @Override
        public boolean isApplicable(final String typeName) {
            return typeName.equals("com.cydevia.core.util.types.TimeOnly");
        }

        @Override
        public String textToQuery(String text) {
            // Example: "12:30" becomes "1230" and then "1230*", so any seconds value matches.
            // "12:30:15" becomes "123015" and is left at that.
            text = text.replaceAll(":", "");
            // hhmm without seconds
            if (text.length() == 4) {
                text = text + "*";
            }
            return text;
        }

        @Override
        @NotNull
        public String queryToText(@NotNull final String query) {
            // Drops the '*' and adds ':' after every second digit except the last. Example:
            // "1230*" becomes "1230", then "12:" after index 1, then "12:30"; "123015" becomes
            // "12:30:15".
            final String queryWithoutStar = query.replace("*", "");
            final StringBuilder result = new StringBuilder();

            for (int i = 0; i < queryWithoutStar.length(); i++) {
                final char c = queryWithoutStar.charAt(i);

                result.append(c);

                if ((i % 2) == 1 && (i != queryWithoutStar.length() - 1)) {
                    result.append(':');
                }
            }

            return result.toString();
        }

        @Override
        public String getIntervalMinimum() {
            return "00:00:00";
        }

        @Override
        public String getIntervalMaximum() {
            return "23:59:59";
        }

        @Override
        public String intervalTextToValue(String text) {
            // For intervals, a missing seconds part is filled with zeros instead of a wildcard:
            // "12:30" becomes "123000".
            text = text.replaceAll(":", "");
            // hhmm without seconds
            if (text.length() == 4) {
                text = text + "00";
            }
            return text;
        }

        @Override
        public String intervalValueToText(final String value) {
            // Interval values are formatted the same way as query values, instead of through
            // IntervalValueConverter.extractValue.
            return queryToText(value);
        }
    },

    // Not matched by any field type name.
    PRIORITY {
        // Accepts the same characters as FLOAT. Because getValidation never returns this constant,
        // code that wants it must pass it to setValidation directly.
        @Override
        protected boolean isInvalidKey(final char charCode) {
            if (charCode == '-') {
                return false;
            } else if (charCode == '.') {
                return false;
            } else if ((charCode > '\u001f') &&
                ((charCode < '0') || (charCode > '9'))) {
                return true;
            }
            return false;
        }

        @Override
        public String getInvalidSymbolValidationMessage(final UiContext context) {
            return context.localization().getString("form.message.editor.invalidFloatEditorValue");
        }

        @Override
        public boolean isApplicable(final String typeName) {
            return false;
        }

        @Override
        public String getIntervalMinimum() {
            return "000000.000";
        }

        @Override
        public String getIntervalMaximum() {
            return "100000.000";
        }

        @Override
        public String intervalTextToValue(final String value) {
            // Six integer digits and three decimals, the same widths as the bounds above.
            return new IntervalValueConverter(6, 3).normalize(value);
        }
    };

    /**
     * The maximum strings give the FLOAT and CURRENCY upper bound, and the lengths of the zero
     * strings give their normalization widths.
     */
    private static String floatMaxIntPart = "999999999999999999999999999999999999999";
    private static String floatMaxDecimalPart = "99999999999999999999";

    private static String floatIntPart = "000000000000000000000000000000000000000";
    private static String floatDecimalPart = "00000000000000000000";

    public abstract boolean isApplicable(final String typeName);

    protected abstract String getInvalidSymbolValidationMessage(final UiContext context);

    protected abstract boolean isInvalidKey(final char charCode);

    public abstract String getIntervalMinimum();

    public abstract String getIntervalMaximum();

    public abstract String intervalTextToValue(final String value);

    /**
     * Default conversion of a stored interval value back to text; TIME overrides it.
     */
    public String intervalValueToText(final String text) {
        return IntervalValueConverter.extractValue(text);
    }

    public String getValidationMessage(final UiContext context, final String input) {
        // Example with TIME: for "1a:30", the scan stops at 'a' and returns the
        // invalid-time-symbol message without running the parse check.
        for (int i = 0, n = input.length(); i < n; i++) {
            final char currentChar = input.charAt(i);
            if (isInvalidKey(currentChar)) {
                return getInvalidSymbolValidationMessage(context);
            }
        }
        return getAdditionalValidationMessage(context, input);
    }

    @NotNull
    public String queryToText(@NotNull final String query) {
        return query;
    }

    public String textToQuery(final String text) {
        return text;
    }

    protected String getAdditionalValidationMessage(final UiContext context, final String input) {
        return null;
    }

    /**
     * Returns null when no constant matches, and GenericBubble then treats the field as plain
     * text. A null type name throws NullPointerException at the first constant's equals call.
     */
    public static InputValidation getValidation(final String typeName) {
        for (final InputValidation inputValidation : InputValidation.values()) {
            if (inputValidation.isApplicable(typeName)) {
                return inputValidation;
            }
        }
        return null;
    }
}
