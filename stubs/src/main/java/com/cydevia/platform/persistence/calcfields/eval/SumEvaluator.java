// Stand-in for the host's calculated field evaluation that gives the sum of the source values.
package com.cydevia.platform.persistence.calcfields.eval;

import java.util.Collection;
import java.util.List;

public class SumEvaluator extends AbstractEvaluator {

    public SumEvaluator(Collection<String> fields, Collection<String> childFields) {
        super(fields, childFields);
    }

    @Override
    protected double combine(List<Double> values) {
        double r = 0;
        for (Double v : values) {
            r += v;
        }
        return r;
    }
}
