// Stand-in for the host's base of calculated field evaluations: the source fields of the item and of its children.
package com.cydevia.platform.persistence.calcfields.eval;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public abstract class AbstractEvaluator implements IEvaluator {

    private final Set<String> fields = new LinkedHashSet<String>();
    private final Set<String> childFields = new LinkedHashSet<String>();

    protected AbstractEvaluator(Collection<String> fields, Collection<String> childFields) {
        this.fields.addAll(fields);
        this.childFields.addAll(childFields);
    }

    @Override
    public Set<String> getFields() {
        return Collections.unmodifiableSet(fields);
    }

    @Override
    public Set<String> getChildFields() {
        return Collections.unmodifiableSet(childFields);
    }

    @Override
    public Double evaluate(List<Double> values) {
        if (values.isEmpty()) {
            return null;
        }
        return combine(values);
    }

    /** The value of a non-empty list of numbers. */
    protected abstract double combine(List<Double> values);
}
