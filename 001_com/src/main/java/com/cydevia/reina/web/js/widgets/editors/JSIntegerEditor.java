/*
 * Text editor for Integer values that filters typed keys to digits, minus and control characters,
 * and turns text into an Integer, restoring the text box from the model's data when the text can't
 * be parsed.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.cydevia.reina.web.shared.localization.Localization;

public class JSIntegerEditor extends JSAbstractTextEditor<Integer> {
	@Override
	protected boolean useKeyFilter() {
		return true;
	}

	@Override
	protected String getInvalidKeyMessage() {
		return Localization.getString("administration.notifications.message.entriesAreNumbersOnly");
	}
	
	@Override
	protected String convertValueToString(Integer value) {
		if (value != null) {
			return "" + value;
		} else {
			return null;
		}
	}

	@Override
	protected boolean isInvalidKey(int charCode) {
		// control characters (below 32) are always allowed
		if (charCode > 31 
			&& (charCode < '0' || charCode > '9')
			&& charCode != '-') {
			return true;
		}
		return false;
	}

	@Override
	protected Integer covertValueFromString(String value) {
		if (value==null || value.length()==0) {
			return null;
		}

		value=value.trim();

		// A lone "-" gives null; a minus that is not first removes all minus signs, e.g. "12-3"
		// becomes "123", while "-1-2" keeps them and then fails to parse.
		if (value.indexOf("-")!=-1) {
			if (value.length()==1) {
				return null;
			}

			if (value.indexOf('-')!=0) {
				value=value.replaceAll("\\-", "");
			}		
		}

		Integer parseInt=null;
		try {
			parseInt = Integer.parseInt(value);
		} catch (Exception e) {
			// On a parse failure the model's current value wins and is written back into the text
			// box.
			Integer data = model.getData();

			parseInt= data;
			textbox.setValue(data != null ? "" + data : "");
			
		} finally {

			// When the model holds data and the text differs from the parsed number, e.g. "007"
			// giving 7, the box is rewritten to the normalized form.
			if (model.getData()!=null && !value.equals(""+parseInt)) {
				textbox.setValue("null".equals(""+parseInt) ? null : ""+parseInt);
			}
		}
		return parseInt;
	}
	
	@Override
	public String validate(){
		Integer data = model.getData();
		if(data != null && (data > Integer.MAX_VALUE || data < Integer.MIN_VALUE)){
			return Localization.getString("administration.notifications.message.integerValueOutOfRange", model.getFieldLabel());
		}
		return null;
	};
}
