/*
 * Tells which field and composite conditions can be offered in the context of a given condition
 * and whether a negation can be, and creates NOT and string field conditions.
 */
package com.cydevia.portal.shared.condition;

import java.util.List;

public interface IConditionFactory {
    public List getAvailableFieldConditions(ICondition condition);

    public List getAvailableCompositeConditions(ICondition condition);

    public boolean isNotConditionAvailable(ICondition condition);

    public INotCondition createNotCondition();

    public IStringFieldCondition createStringFieldCondition(String fieldId, String fieldLabel, String operator);
}
