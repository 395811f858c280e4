/*
 * Base for form conditions: caches the result of computeResult as a "yes"/"no" string and tells
 * listeners when it may have flipped. getResult computes only while the cache is empty;
 * resultMightHaveChanged clears it and fires listeners unless the new result matches the last one
 * announced.
 */
package com.cydevia.portal.shared.forms.condition;

import java.util.ArrayList;
import java.util.Iterator;

public abstract class Condition implements ICondition {

    protected transient ArrayList listeners = new ArrayList();

    protected transient String computedResult;
    protected transient String lastComputedResult;

    @Override
    public void addListener(IConditionListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(IConditionListener listener) {
        listeners.remove(listener);
    }

    public void fireListeners() {
        for (Iterator iter = listeners.iterator(); iter.hasNext();) {
            IConditionListener listener = (IConditionListener) iter.next();
            listener.resultChanged();
        }
    }

    static final private String YES = "yes";

    final protected void resultMightHaveChanged() {
        computedResult = null;
        // With a stored last result, the comparison calls getResult, which refills computedResult
        // so the assignment below records it: a stored "no" with computeResult now true fires once
        // and stores "yes". With none stored, the comparison is skipped and computedResult stays
        // null unless a listener reads getResult.
        if (lastComputedResult == null || yesNoToboolean(lastComputedResult) != getResult()) {
            fireListeners();
            lastComputedResult = computedResult;
        }
    }

    static public boolean yesNoToboolean(String yesNo) {
        return YES.equalsIgnoreCase(yesNo);
    }

    /**
     * Computes result of the test - if condition succeeds or not.
     * 
     * @return <code>true</code> if the test passes.
     */
    @Override
    final public boolean getResult() {
        if (computedResult == null) {
            if (computeResult()) {
                computedResult = YES;
            } else {
                computedResult = "no";
            }
        }
        return yesNoToboolean(computedResult);
    }

    /**
     * Computes result of the test - if condition succeeds or not.
     * 
     * @return <code>true</code> if the test passes.
     */
    protected abstract boolean computeResult();
}
