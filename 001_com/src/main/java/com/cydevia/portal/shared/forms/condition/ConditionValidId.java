/*
 * Id check on the 'id' field combining the forbidden-character test with two more rules: the value
 * must be non-empty and must not start with '-' or '@'.
 */
package com.cydevia.portal.shared.forms.condition;

import com.cydevia.reina.web.shared.localization.Localization;

public class ConditionValidId extends ConditionNotContainsChars {

    public ConditionValidId() {
        super();
    }

    public ConditionValidId(String forbiddenCharacters) {
        super("id", forbiddenCharacters);
    }

    @Override
    protected boolean computeResult() {
        // The parent's check already fails for a missing accessor, so accesor is non-null below.
        if (super.computeResult() == false) {
            return false;
        }
        String value = (String) accesor.getValue();
        // A null value passes the parent but fails here, as does an empty string.
        if (value == null || value.length() <= 0) {
            return false;
        }
        if (value.startsWith("-") || value.startsWith("@")) {
            return false;
        }
        return true;
    }

    @Override
    public String getFailMessage() {
        if (accesor == null || computeResult()) {
            return null;
        }
        // Collects the forbidden-character message first, then appends a start-character message
        // on a new line, e.g. "@a/b" with '/' forbidden yields both.
        String result = null;
        if (!super.computeResult()) {
            result = super.getFailMessage();
        }
        if (result == null) {
            result = "";
        } else {
            result += "\n";
        }
        String value = (String) accesor.getValue();
        if (value != null) {
            if (value.startsWith("-")) {
                result += (getMessagePrefix() + " " + Localization.getString("validation.mustNotStartWith", "'-'"));
            } else if (value.startsWith("@")) {
                result += (getMessagePrefix() + " " + Localization.getString("validation.mustNotStartWith", "'@'"));
            }
        }
        return result;
    }
}
