/*
 * Defines the two operator strings a boolean field condition can carry.
 */
package com.cydevia.portal.shared.condition;

public interface IBooleanFieldCondition extends ISimpleFieldCondition {
    public final static String OPERATOR_TRUE = "true";
    public final static String OPERATOR_FALSE = "false";
}
