package com.cydevia.portal.shared.forms.condition;

import java.util.Iterator;
import java.util.List;

/**
 * Passes when any child passes; with no children it fails.
 */
public class ConditionOR extends ConditionAgregate {

    private String failMessage;

    /**
     * Default constructor
     */
    public ConditionOR() {
        super();
    }

    /**
     * Creates condition - OR operator applied to list of conditions
     * 
     * @param conditions
     * @param failMessage
     */
    public ConditionOR(List<ICondition> conditions, String failMessage) {
        super(conditions);
        this.failMessage = failMessage;
    }

    public ConditionOR(ICondition condition, String failMessage) {
        super(condition);
        this.failMessage = failMessage;
    }

    /**
     * Computes result of the test - if condition succeeds or not.
     * 
     * @return <code>true</code> if some sub-condition passes.
     */
    @Override
    protected boolean computeResult() {
        for (Iterator i = conditions.iterator(); i.hasNext();) {
            ICondition cond = (ICondition) i.next();
            // Stops at the first passing child.
            if (cond.getResult()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String getFailMessage() {
        return (computeResult()) ? null : failMessage;
    }
}
