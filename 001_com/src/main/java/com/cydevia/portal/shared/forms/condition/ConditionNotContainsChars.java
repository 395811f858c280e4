/*
 * Field check that fails when the string value contains any character from forbiddenCharacters; a
 * null value passes and a missing accessor fails.
 */
package com.cydevia.portal.shared.forms.condition;

import com.cydevia.reina.web.shared.localization.Localization;

public class ConditionNotContainsChars extends ConditionOnField {

    protected String forbiddenCharacters;

    public ConditionNotContainsChars() {
        super();
    }

    public ConditionNotContainsChars(String fieldId, String forbiddenCharacters) {
        super(fieldId);
        this.forbiddenCharacters = forbiddenCharacters;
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
        // Each forbidden character is searched in the value, e.g. forbidden "/:" and value "a:b"
        // fails at ':'.
        for (int i = 0; i < forbiddenCharacters.length(); ++i) {
            if (value.indexOf(forbiddenCharacters.charAt(i)) >= 0) {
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
        // Tab characters in the list are shown as 'Tab' so the message stays readable.
        return Localization.getString("administration.workItems.categories.category.mustNotContain", getMessagePrefix(),
                forbiddenCharacters.replace("\t", "'Tab'"));
    }
}
