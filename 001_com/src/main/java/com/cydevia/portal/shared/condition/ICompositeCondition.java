/*
 * Describes a condition that joins an ordered list of child conditions under one operator, AND or
 * OR by the constants here.
 */
package com.cydevia.portal.shared.condition;

import java.util.List;

public interface ICompositeCondition extends ICondition {
    public final static String OPERATOR_AND = "AND";
    public final static String OPERATOR_OR = "OR";

    public String getOperator();

    public void addCondition(ICondition condition);

    /**
     * Replaces the child at the given position of the list.
     */
    public void setCondition(int index, ICondition condition);

    public void removeCondition(ICondition condition);

    public void removeAllConditions();

    public List getConditions();
}
