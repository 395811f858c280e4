// Stand-in for the host's calculated field evaluation that gives the largest of the source values.
package com.cydevia.platform.persistence.calcfields.eval;

import java.util.Collection;
import java.util.List;

public class MaxEvaluator extends AbstractEvaluator {

    public MaxEvaluator(Collection<String> fields, Collection<String> childFields) {
        super(fields, childFields);
    }

    @Override
    protected double combine(List<Double> values) {
        return java.util.Collections.max(values);
    }
}
