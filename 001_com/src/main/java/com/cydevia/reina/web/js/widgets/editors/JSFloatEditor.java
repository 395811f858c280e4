/*
 * Text editor for decimal numbers that keeps the value as a String in both directions and filters
 * keystrokes, letting digits, minus and point through and rejecting any other printable character.
 */
package com.cydevia.reina.web.js.widgets.editors;

import com.cydevia.reina.web.shared.localization.Localization;

public class JSFloatEditor extends JSAbstractTextEditor<String> {

    @Override
    protected String convertValueToString(String value) {
        return value;
    }

    @Override
    protected String getInvalidKeyMessage() {
        return Localization.getString("form.message.editor.invalidFloatEditorValue");
    }

    @Override
    protected boolean isInvalidKey(int charCode) {
        if (charCode == 45) // minus sign
            return false;

        if (charCode == 46) { // point sign
            return false;
        }

        // Codes up to 31 are control characters and pass; among printable codes only 48 to 57, '0'
        // to '9', pass, so 'a' (97) is rejected.
        if (charCode > 31) {
            if ((charCode < 48 || charCode > 57)) {
                // any printable character other than a digit
                return true;
            }
        }

        return false;
    }

    @Override
    protected String covertValueFromString(String value) {
        return value;
    }

    @Override
    protected boolean useKeyFilter() {
        return true;
    }

    /**
     * Returns null without parsing the text.
     */
    public String validate() {
        return null;
    }
}
