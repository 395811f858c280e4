/*
 * Base for conditions combining child conditions: it keeps them in order, subscribes one shared
 * listener to each so a child's change makes this condition re-check and possibly notify its own
 * listeners, and passes the field accessor factory down to every child.
 */
package com.cydevia.portal.shared.forms.condition;

import java.util.ArrayList;
import java.util.List;

public abstract class ConditionAgregate extends Condition {

    /**
     * array of conditional aggreaated by this one.
     */
    protected ArrayList<ICondition> conditions = new ArrayList<ICondition>();

    /**
     * One instance shared by all children, so removeCondition can unsubscribe exactly the listener
     * that was added.
     */
    private transient IConditionListener listener = new IConditionListener() {
        @Override
        public void resultChanged() {
            resultMightHaveChanged();
        }
    };

    private transient IAccesorFactory factory;

    protected ConditionAgregate() {
    }

    protected ConditionAgregate(List<ICondition> conditions) {
        this();
        this.conditions.addAll(conditions);
        for (ICondition cond : conditions) {
            cond.addListener(listener);
        }
    }

    /**
     * Create condition aggregating a single condition
     */
    protected ConditionAgregate(ICondition condition) {
        this();
        conditions.add(condition);
        condition.addListener(listener);
    }

    public void addCondition(ICondition condition) {
        conditions.add(condition);
        condition.addListener(listener);
        // A factory set earlier is handed to children added later so they get their accessor too;
        // with none set, the child waits for setFieldAccessorFactory.
        if (factory != null) {
            condition.setFieldAccessorFactory(factory);
        }
        resultMightHaveChanged();
    }

    public void removeCondition(ICondition condition) {
        conditions.remove(condition);
        condition.removeListener(listener);
        resultMightHaveChanged();
    }

    @Override
    public void setFieldAccessorFactory(IAccesorFactory factory) {
        this.factory = factory;
        for (ICondition cond : conditions) {
            cond.setFieldAccessorFactory(factory);
        }
    }

    public boolean isEmpty() {
        return (conditions == null || conditions.size() == 0) ? true : false;
    }
}
