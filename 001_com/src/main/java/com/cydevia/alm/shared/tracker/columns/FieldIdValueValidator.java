/*
 * Checks a custom field id and remembers why it failed. A null value, a value that is empty after
 * trimming, or a value containing any character of EnumerationEditor.ID_INVALID_CHARS is rejected.
 * The result is kept in fields, so getInvalidSymbolValidationMessage describes the last validate
 * call and must follow it.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;
import com.cydevia.portal.js.editors.enumdesigner.EnumerationEditor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FieldIdValueValidator implements SharedInputValidation.ValueValidator {
    /**
     * Result of the last validate call; starts false, so the message method reports a failure
     * before any validation.
     */
    private boolean isValid;
    private boolean containsForbiddenChars;

    @Override
    public boolean validate(@Nullable final String value) {
        if (value == null) {
            isValid = false;
        } else {
            isValid = validateId(value);
        }
        return isValid;
    }

    private boolean validateId(@NotNull final String fieldId) {
        // Blank or whitespace-only ids fail without scanning characters.
        if (StringUtils.isEmptyTrimmed(fieldId)) {
            return false;
        }
        // Scans the forbidden set in its own order and stops at the first character found in the
        // id.
        for (int i = 0; i < EnumerationEditor.ID_INVALID_CHARS.length(); i++) {
            final char ch = EnumerationEditor.ID_INVALID_CHARS.charAt(i);
            if (fieldId.indexOf(ch) >= 0) {
                containsForbiddenChars = true;
                return false;
            }
        }
        containsForbiddenChars = false;
        return true;
    }

    /**
     * Returns the forbidden-characters message, with ID_INVALID_CHARS_UI as its argument, when the
     * last failure found a forbidden character; otherwise it returns the empty-value message. It
     * returns an empty string when the last value was valid.
     */
    @Override
    @NotNull
    public String getInvalidSymbolValidationMessage(@NotNull final UiContext context) {
        if (!isValid) {
            if (containsForbiddenChars) {
                return context.localization().getString("validation.fieldIdValidator.forbiddenCharsTabsSpacesLinefeed",
                    EnumerationEditor.ID_INVALID_CHARS_UI);
            } else {
                return context.localization().getString("validation.common.valueCannotBeEmpty");
            }
        } else {
            return "";
        }
    }

}
