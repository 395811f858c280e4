// Stand-in for the host's calculated field evaluation that gives the product of the source values.
package com.cydevia.platform.persistence.calcfields.eval;

import java.util.Collection;
import java.util.List;

public class MultiplyEvaluator extends AbstractEvaluator {

    public MultiplyEvaluator(Collection<String> fields, Collection<String> childFields) {
        super(fields, childFields);
    }

    @Override
    protected double combine(List<Double> values) {
        double r = 1;
        for (Double v : values) {
            r *= v;
        }
        return r;
    }
}
