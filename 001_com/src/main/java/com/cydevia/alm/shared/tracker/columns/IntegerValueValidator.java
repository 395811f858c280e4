/*
 * Checks that a text entry is an integer within an inclusive range, optionally accepting empty or
 * null input, and builds a localized message when the check fails. validate stores the raw text
 * and the parsed number in fields that getInvalidSymbolValidationMessage reads, so the message
 * reflects only the latest validate call and must come after it.
 */
package com.cydevia.alm.shared.tracker.columns;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.alm.shared.widget.button.SharedInputValidation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class IntegerValueValidator implements SharedInputValidation.ValueValidator {

	public IntegerValueValidator(boolean allowsEmptyValue) {
		this.allowsEmptyValue = allowsEmptyValue;
	}

	public IntegerValueValidator(int minValue, boolean allowsEmptyValue) {
		this(allowsEmptyValue);
		this.minValue = minValue;
	}

	public IntegerValueValidator(int minValue, int maxValue, boolean allowsEmptyValue) {
		this(minValue, allowsEmptyValue);
		this.maxValue = maxValue;
	}

	@Override
	public boolean validate(@Nullable String value) {
		this.value = value;
		// Reset so that a failed parse leaves null rather than the previous call's number; the
		// message method uses null to tell non-numeric input from out-of-range input.
		this.parsedInteger = null;
		try {
			this.parsedInteger = tryParseIntFromValue(value);
			return isParsedIntegerInRange(parsedInteger);
		} catch (Exception e) {
			return isValueEmptyAndAllowed();
		}
	}

	/**
	 * Strips a leading minus, parses the rest and negates the result: "-42" parses "42" and
	 * returns -42.
	 */
	private Integer tryParseIntFromValue(@Nullable String value) throws Exception {
		boolean minus = false;
		String correctedValue = value.toString();
		if (value.startsWith("-")) {
			minus = true;
			correctedValue = value.substring(1);
		}
		Integer parsedInteger = Integer.parseInt(correctedValue);
		if (minus) {
			parsedInteger *= -1;
		}
		return parsedInteger;
	}

	private boolean isParsedIntegerInRange(Integer parsedInt) {
		if (parsedInt == null || parsedInt < minValue || parsedInt > maxValue) {
			return false;
		}
		return true;
	}

	@Override
	@NotNull
	public String getInvalidSymbolValidationMessage(@NotNull UiContext context) {
		// With range 1 to 10, "abc" leaves parsedInteger null and gets the numbers-only message,
		// and "15" gets the between message filled with "1" and "10"; a value that passed gets "".
		if (!isValueEmptyAndAllowed() && !isParsedIntegerInRange(parsedInteger)) {
			if (isValueEmpty()) {
				return context.localization().getString("validation.common.valueCannotBeEmpty");
			} else {
				if (parsedInteger == null) {
					return context.localization().getString("validation.integerValidator.makeSureEntriesAreNumbersOnly");
				}
				if (!isParsedIntegerInRange(parsedInteger)) {
					return context.localization().getString("validation.integerValidator.onlyValuesBetween", new String[] { minValue + "", maxValue + "" });
				}
			}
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

	/**
	 * Defaults span the whole int range, so a constructor that omits a bound leaves that side
	 * unchecked.
	 */
	private int minValue = Integer.MIN_VALUE;
	private int maxValue = Integer.MAX_VALUE;
	@Nullable
	private Integer parsedInteger;
	private String value;
	private final boolean allowsEmptyValue;

}
