/*
 * Edits a time-of-day value (JSTimeOnly) in the shared text editor base. Typed keys are limited to
 * control characters, digits and the colon, with a localized message for rejected keys. Text
 * becomes a JSTimeOnly only when JSSharedUtil.parseTime accepts it and is null otherwise. validate
 * reports an error when the text box holds non-blank text but the model data is null.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.cydevia.portal.shared.JSTimeOnly;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;

public class JSTimeEditor extends JSAbstractTextEditor<JSTimeOnly> {

    public JSTimeEditor() {
    }

    @Override
    protected String convertValueToString(JSTimeOnly value) {
        // A null time is shown as null rather than as an empty label.
        if (value != null) {
            return value.getLabel();
        }
        return null;
    }

    @Override
    protected String getInvalidKeyMessage() {
        return Localization.getString("form.message.editor.invalidTimeValuePlease");
    }

    @Override
    protected boolean isInvalidKey(int charCode) {
        // only control characters, digits and ':' are allowed
        if (!(charCode <= 31 || (charCode >= 48 && charCode <= 57) || charCode == 58)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    protected JSTimeOnly covertValueFromString(String value) {
        // The JSTimeOnly is built from the original text once the parse succeeds; text that
        // parseTime rejects becomes null.
        if (value != null && JSSharedUtil.parseTime(value)!= null) {
            return new JSTimeOnly(value);
        } else {
            return null;
        }
    }

    @Override
    protected boolean useKeyFilter() {
        return true;
    }

    @Override
    public String validate() {
        String value = textbox.getValue();
        // Empty or whitespace-only text counts as no time and is not an error.
        if (value != null && value.trim().length() > 0) {
            JSTimeOnly parsedValue = model.getData();
            if (parsedValue == null) {
                // The field label is passed to the localized message as its argument.
                return Localization.getString("form.message.editor.invalidTimeValue", model.getFieldLabel());
            }
        }
        return null;
    }

}
