/*
 * Checks a text entry against an optional float range and keeps the result so a matching message
 * can be built later. validate stores the raw text and the parsed number in fields, and
 * getInvalidSymbolValidationMessage reads those fields, so it must be called after validate for
 * the same input. Text that is empty or cannot be parsed passes only when the constructor allowed
 * empty values.
 */
package com.cydevia.alm.shared.tracker.sidebar.prioritization.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class FloatValueValidator implements SharedInputValidation.ValueValidator
{
    /**
     * With the default bounds every finite float is in range, so only NaN and the infinities fail.
     */
    private float minValue = -Float.MAX_VALUE;
    private float maxValue = Float.MAX_VALUE;
    
    @Nullable
    private Float parsedFloat;
    @Nullable
    private String value;
    private final boolean allowsEmptyValue;
    
    
    public FloatValueValidator(boolean allowsEmptyValue) {
        this.allowsEmptyValue = allowsEmptyValue;
    }

    public FloatValueValidator(float minValue, boolean allowsEmptyValue) {
        this(allowsEmptyValue);
        this.minValue = minValue;
    }
    
    public FloatValueValidator(float minValue, float maxValue, boolean allowsEmptyValue) {
        this(minValue, allowsEmptyValue);
        this.maxValue = maxValue;
    }

    @Override
    public boolean validate(@Nullable String value) {
        this.value = value;
        // Reset before parsing, so a failed parse leaves parsedFloat null instead of the previous
        // number.
        parsedFloat = null;

        if (value == null) {
            return isValueEmptyAndAllowed();
        }
        try {
            parsedFloat = tryParseFloatFromValue(value);
            
            return isParsedFloatInRange(parsedFloat);
        } catch(Exception e) {
            // Any parse failure, such as an empty string, passes only when the text counts as
            // empty and empty values are allowed; text like "abc" always fails here.
            return isValueEmptyAndAllowed();
        }
        
    }

    private Float tryParseFloatFromValue(@Nullable String value) throws Exception
    {
        Float parsedFloat = Float.parseFloat(value);
        return parsedFloat;
    }

    private boolean isParsedFloatInRange(Float parsedFloat) {
        // Both bounds are inclusive: with min 0 and max 10, "10" passes and "10.5" fails.
        if (parsedFloat != null && parsedFloat >= minValue && parsedFloat <= maxValue) {
            return true;
        }
        return false;
    }

    @Override
    @NotNull
    public String getInvalidSymbolValidationMessage(final @NotNull UiContext context) {                
        // Checks run in this order: accepted input gives no message, then empty text, then
        // unparseable text, then out-of-range values.
        if (isValueEmptyAndAllowed() || isParsedFloatInRange(parsedFloat)) {
            return "";
        }
        if (isValueEmpty()) {
            return context.localization().getString("validation.common.valueCannotBeEmpty");
        }
        if (parsedFloat == null) {
            return context.localization().getString("validation.integerValidator.makeSureEntriesAreNumbersOnly");
        } 
        if (!isParsedFloatInRange(parsedFloat)) {
            // The bounds are turned into text by float concatenation, so a range of 0 to 10 is
            // shown as "0.0" and "10.0".
            return context.localization().getString("validation.integerValidator.onlyValuesBetween", new String[] {minValue + "", maxValue + ""});
        }
        
        return "";
    }

    private boolean isValueEmptyAndAllowed() {
        if (isValueEmpty() && allowsEmptyValue) {
            return true;
        }
        return false;
    }
    
    private boolean isValueEmpty() {
        return StringUtils.isEmpty(value);
    }
}
