/*
 * Field check that passes only for strings whose character codes all lie from 32 through 127; null
 * values pass and a missing accessor fails.
 */
package com.cydevia.portal.shared.forms.condition;

import com.cydevia.reina.web.shared.localization.Localization;

public class ConditionNotContainsForeignChars extends ConditionOnField {

    public ConditionNotContainsForeignChars() {
        super();
    }

    public ConditionNotContainsForeignChars(String fieldId) {
        super(fieldId);
    }

    @Override
    protected boolean computeResult() {
        if (accesor == null) {
            return false;
        }
        String value = (String) accesor.getValue();
        if (value == null) {
            return true;
        }
        for (int i = 0; i < value.length(); ++i) {
            char c = value.charAt(i);
            // Control characters below 32, such as tab or newline, fail too, as does an accented
            // letter like 'é' (233).
            if (c < 32 || c > 127) {
                return false;
            }
        }
        return true;
    }

    @Override
    public String getFailMessage() {
        if (computeResult()) {
            return null;
        }
        return Localization.getString("validation.foreignCharacters", getMessagePrefix());
    }
}
