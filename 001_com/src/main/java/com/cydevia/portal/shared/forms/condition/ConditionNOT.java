/*
 * Negation wrapper that implements ICondition directly instead of extending Condition: it computes
 * nothing itself and forwards listeners and the accessor factory to the wrapped condition, so
 * listeners fire on the inner condition's changes.
 */
package com.cydevia.portal.shared.forms.condition;

public class ConditionNOT implements ICondition {

    protected ICondition condition;

    /**
     * Leaves condition null; every method dereferences it, so one must be assigned before use.
     */
    public ConditionNOT() {
    }

    /**
     * Create condition - negation of the condition
     */
    public ConditionNOT(ICondition in) {
        condition = in;
    }

    @Override
    public boolean getResult() {
        return condition.getResult() == false;
    }

    @Override
    public void addListener(IConditionListener listener) {
        condition.addListener(listener);
    }

    @Override
    public void removeListener(IConditionListener listener) {
        condition.removeListener(listener);
    }

    @Override
    public void setFieldAccessorFactory(IAccesorFactory factory) {
        condition.setFieldAccessorFactory(factory);
    }

    @Override
    public String getFailMessage() {
        throw new UnsupportedOperationException("not supported by NOT condition");
    }
}
