/*
 * Checks the 'id' field against a list of existing ids using the parent's equality test, replacing
 * the parent's list-style message with one fixed text built from the form object name at
 * construction.
 */
package com.cydevia.portal.shared.forms.condition;

import com.cydevia.reina.web.shared.localization.Localization;

import java.util.ArrayList;

public class ConditionNotDuplicateId extends ConditionNotOneOf {

    protected String message;

    public ConditionNotDuplicateId() {
        super();
    }

    public ConditionNotDuplicateId(String formObjectName, ArrayList<String> existingIds) {
        super("id", existingIds);
        message = formObjectName + " " + Localization.getString("validation.withThisIdAlreadyExists");
    }

    @Override
    public String getFailMessage() {
        if (computeResult()) {
            return null;
        }
        return message;
    }
}
