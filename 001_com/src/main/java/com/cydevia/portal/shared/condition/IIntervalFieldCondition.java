/*
 * Simple field condition with a 'between' operator, holding a lower and an upper bound as untyped
 * objects.
 */
package com.cydevia.portal.shared.condition;

public interface IIntervalFieldCondition extends ISimpleFieldCondition {
    public final static String OPERATOR_BETWEEN = "between";

    public Object getFromValue();

    public void setFromValue(Object value);

    public Object getToValue();

    public void setToValue(Object value);
}
