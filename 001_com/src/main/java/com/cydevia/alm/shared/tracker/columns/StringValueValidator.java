/*
 * Accepts or rejects a text value depending on whether empty input is allowed, and supplies the
 * message for the last verdict. The message method reads the result stored by the most recent
 * validate call, so validate must run first.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Validates string values, allows strings that represent empty values depending on constructor param.
 */
public class StringValueValidator implements SharedInputValidation.ValueValidator {

    private boolean allowsEmptyString;
    /**
     * Holds the result of the last validate call. It starts false, so until validate has run the
     * message method returns the empty-value text.
     */
    private boolean isValid;

    public StringValueValidator(boolean allowsEmptyString) {
        this.allowsEmptyString = allowsEmptyString;
    }

    @Override
    public boolean validate(@Nullable String valueString) {
        if (!allowsEmptyString) {
            isValid = !StringUtils.isEmptyTrimmed(valueString);
        } else {
            isValid = true;
        }

        return isValid;
    }

    @Override
    @NotNull
    public String getInvalidSymbolValidationMessage(@NotNull UiContext context) {

        if (!isValid) {
            return context.localization().getString("validation.common.valueCannotBeEmpty");
        }
        return "";

    }
}
