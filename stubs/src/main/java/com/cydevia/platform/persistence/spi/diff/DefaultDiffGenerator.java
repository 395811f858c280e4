// Stand-in for the host's plain comparison of two values of a field: collections by the items added and removed, other values by equality.
package com.cydevia.platform.persistence.spi.diff;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IDiffGenerator;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPrototype;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Objects;

public class DefaultDiffGenerator implements IDiffGenerator {

    private final IDataService dataService;

    public DefaultDiffGenerator(IDataService dataService) {
        this.dataService = dataService;
    }

    /** Null where the values do not differ. */
    @Override
    public IFieldDiff generateDiff(String field, IPrototype prototype, Object firstValue, Object secondValue) {
        if (firstValue instanceof Collection || secondValue instanceof Collection) {
            Collection<?> first = firstValue instanceof Collection ? (Collection<?>) firstValue : new ArrayList<Object>();
            Collection<?> second = secondValue instanceof Collection ? (Collection<?>) secondValue : new ArrayList<Object>();
            List<Object> added = new ArrayList<Object>(second);
            List<Object> removed = new ArrayList<Object>(first);
            added.removeAll(first);
            removed.removeAll(second);
            return added.isEmpty() && removed.isEmpty() ? null : new FieldDiff(field, added, removed);
        }
        return Objects.equals(firstValue, secondValue) ? null : new FieldDiff(field, firstValue, secondValue);
    }
}
