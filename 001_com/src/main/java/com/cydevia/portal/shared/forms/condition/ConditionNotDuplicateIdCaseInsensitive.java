/*
 * Duplicate id check that compares without regard to case, so "Main" clashes with an existing
 * "main"; null values pass and a missing accessor fails.
 */
package com.cydevia.portal.shared.forms.condition;

import java.util.ArrayList;

public class ConditionNotDuplicateIdCaseInsensitive extends ConditionNotDuplicateId {

    public ConditionNotDuplicateIdCaseInsensitive() {
        super();
    }

    public ConditionNotDuplicateIdCaseInsensitive(String formObjectName, ArrayList<String> values) {
        super(formObjectName, values);
    }

    @Override
    public String getFailMessage() {
        if (computeResult()) {
            return null;
        }
        return message;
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
        // Uses equalsIgnoreCase instead of the parent's equality helper; values holds the existing
        // ids passed to the constructor.
        for (String element : values) {
            if (value.equalsIgnoreCase(element)) {
                return false;
            }
        }
        return true;
    }
}
