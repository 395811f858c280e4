package com.cydevia.portal.shared.forms.condition;

import com.cydevia.reina.web.shared.JSText;
import com.cydevia.reina.web.shared.localization.Localization;

/**
 * Condition to test a field if has not an empty value. If field has <code>JSText</code> type, then it is not empty if it has some text
 */
public class ConditionFieldNotEmpty extends ConditionOnField {

    /**
     * Passes only when the field holds text that is not blank after trimming.
     */
    public ConditionFieldNotEmpty() {
        super();
    }

    public ConditionFieldNotEmpty(String fieldName) {
        super(fieldName);
    }

    @Override
    protected void valueChanged() {
        resultMightHaveChanged();
    }

    @Override
    public String getFailMessage() {
        return (computeResult()) ? null : getMessagePrefix() + " " + Localization.getString("validation.mustBeFilled");
    }

    @Override
    protected boolean computeResult() {
        // Expects setFieldAccessorFactory to have set accesor; otherwise this fails with
        // NullPointerException.
        Object value = accesor.getValue();
        if (value == null) {
            return false;
        }
        // Text of "  " is blank after trim, so it fails like an empty value.
        if (value instanceof JSText) {
            return ((JSText) value).getText().trim().isEmpty() == false;
        }
        if (value instanceof String) {
            return ((String) value).trim().isEmpty() == false;
        }
        // Values that are neither JSText nor String are counted as empty.
        return false;
    }
}
