/*
 * Field check that passes only when the field's value is non-null, re-checking on every value
 * change and giving a localized 'must be filled' message on failure.
 */
package com.cydevia.portal.shared.forms.condition;

import com.cydevia.reina.web.shared.localization.Localization;

/**
 * Test field value. If value is <code>null</code>, then returns failure.
 */
public class ConditionFieldNotNull extends ConditionOnField {

    public ConditionFieldNotNull() {
        super();
    }

    public ConditionFieldNotNull(String fieldName) {
        super(fieldName);
    }

    @Override
    protected void valueChanged() {
        resultMightHaveChanged();
    }

    @Override
    protected boolean computeResult() {
        return (accesor.getValue() != null) ? true : false;
    }

    @Override
    public String getFailMessage() {
        // Calls computeResult directly, bypassing the cached result, so the message follows the
        // current value.
        return (computeResult()) ? null : getMessagePrefix() + " " + Localization.getString("validation.mustBeFilled");
    }
}
