/*
 * Edits a currency value kept as a plain string, unconverted in both directions, with key
 * filtering on and no validation.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.cydevia.reina.web.shared.localization.Localization;

public class JSCurencyEditor extends JSAbstractTextEditor<String> {

	@Override
	protected String convertValueToString(String value) {
		return value;
	}

	@Override
	protected String getInvalidKeyMessage() {
		return Localization.getString("core.import.errorMakeSureEntriesAreNumbers");
	}

	@Override
	protected boolean isInvalidKey(int charCode) {
		// Only ASCII digits, '.', '-' and control codes below 32 pass; for example 'A' (65) is
		// rejected.
		return (charCode > 31 && (charCode < 48 || charCode > 57) && charCode != 46 && charCode!=45);
	}

	@Override
	protected String covertValueFromString(String value) {
		return value;
	}

	@Override
	protected boolean useKeyFilter() {
		return true;
	}

	@Override
	public String validate() {
		return null;
	}
}
