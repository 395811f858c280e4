package com.cydevia.portal.shared.forms.condition;

import java.util.Iterator;
import java.util.List;

/**
 * Passes only when every child passes; with no children it passes.
 */
public class ConditionAND extends ConditionAgregate {

    /**
     * Default constructor
     */
    public ConditionAND() {
        super();
    }

    /**
     * Create condition - AND operator applied to list of conditions
     */
    public ConditionAND(List<ICondition> conditions) {
        super(conditions);
    }

    /**
     * Create condition - AND operator appalied to condition
     */
    public ConditionAND(ICondition condition) {
        super(condition);
    }

    @Override
    protected boolean computeResult() {
        for (Iterator i = conditions.iterator(); i.hasNext();) {
            ICondition cond = (ICondition) i.next();
            // Stops at the first failing child, so later children are not evaluated.
            if (cond.getResult() == false) {
                return false;
            }
        }
        return true;
    }

    /**
     * Has no message of its own; children report their own failures.
     */
    @Override
    public String getFailMessage() {
        return null;
    }
}
