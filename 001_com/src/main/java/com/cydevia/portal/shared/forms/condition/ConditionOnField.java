/*
 * Base for conditions on one field: setFieldAccessorFactory looks up the accessor for fieldId and
 * subscribes a listener so value changes call valueChanged, which by default re-checks the result.
 */
package com.cydevia.portal.shared.forms.condition;

public abstract class ConditionOnField extends Condition {

    protected String fieldId;
    protected transient IFieldAccesorRead accesor;
    private transient IFieldAccessorListener listener;

    public ConditionOnField() {
    }

    public ConditionOnField(String fieldId) {
        this.fieldId = fieldId;
    }

    protected void valueChanged() {
        resultMightHaveChanged();
    }

    @Override
    public void setFieldAccessorFactory(IAccesorFactory factory) {
        // Unsubscribing from the old accessor first keeps a replaced or cleared accessor from
        // still triggering this condition.
        if (accesor != null) {
            accesor.removeListener(listener);
            accesor = null;
        }
        if (factory != null) {
            accesor = factory.getAccesor(fieldId);
            if (listener == null) {
                listener = new IFieldAccessorListener() {
                    @Override
                    public void valueChanged() {
                        ConditionOnField.this.valueChanged();
                    }
                };
            }
            accesor.addListener(listener);
        } else {
            // A null factory leaves the condition with no accessor.
            listener = null;
        }
    }

    public String getFiledLabel() {
        if (accesor != null) {
            return accesor.getFieldLabel();
        } else {
            // Without an accessor the field id is shown as the label.
            return fieldId;
        }
    }

    protected String getMessagePrefix() {
        return "'" + getFiledLabel() + "' ";
    }
}
