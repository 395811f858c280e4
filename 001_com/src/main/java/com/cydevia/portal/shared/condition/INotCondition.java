/*
 * Wraps one inner condition, set and read through the two accessors.
 */
package com.cydevia.portal.shared.condition;

public interface INotCondition extends ICondition {
    public void setCondition(ICondition condition);

    public ICondition getCondition();
}
