// Stand-in for the host's calculated field evaluation that gives the smallest of the source values.
package com.cydevia.platform.persistence.calcfields.eval;

import java.util.Collection;
import java.util.List;

public class MinEvaluator extends AbstractEvaluator {

    public MinEvaluator(Collection<String> fields, Collection<String> childFields) {
        super(fields, childFields);
    }

    @Override
    protected double combine(List<Double> values) {
        return java.util.Collections.min(values);
    }
}
