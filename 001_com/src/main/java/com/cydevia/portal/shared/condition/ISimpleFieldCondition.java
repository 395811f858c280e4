/*
 * Field condition made of an operator string and a list of values; the available operators are
 * listed, and each operator's details say how many values it takes and how they are edited.
 */
package com.cydevia.portal.shared.condition;

import java.util.List;

public interface ISimpleFieldCondition extends IFieldCondition {
    public final static String OPERATOR_EQUALS = "equals";
    public final static String OPERATOR_NOT_EQUALS = "not equals";
    public final static String OPERATOR_NULL = "not specified";
    public final static String OPERATOR_NOT_NULL = "specified";

    public List getValues();

    public void setValues(List values);

    public String getOperator();

    public void setOperator(String operator);

    public List getAvailableOperators();

    public ISimpleOperatorDetails getOperatorDetails(String operator);
}
