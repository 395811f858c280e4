// Stand-in for the host's comparison of the values of one field; null where they do not differ.
package com.cydevia.platform.persistence.diff;

import com.cydevia.platform.persistence.model.IPrototype;

public interface IDiffGenerator {

    IFieldDiff generateDiff(String field, IPrototype prototype, Object firstValue, Object secondValue);
}
