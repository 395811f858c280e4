// Stand-in for the host's evaluation of a calculated field: an operation over fields of the item and of its children.
package com.cydevia.platform.persistence.calcfields.eval;

import java.util.List;
import java.util.Set;

public interface IEvaluator {

    /** The fields of the item itself that the value is computed from. */
    Set<String> getFields();

    /** The fields of the item's children that the value is computed from. */
    Set<String> getChildFields();

    /** The value computed from the numbers read from those fields; null where there are none. */
    Double evaluate(List<Double> values);
}
