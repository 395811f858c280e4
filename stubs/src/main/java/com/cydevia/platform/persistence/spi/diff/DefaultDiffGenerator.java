// Stand-in for the host's plain comparison of two values of a field: collections by the items added and removed, other values by equality;
// structures compare by their stored values, objects by their ids whatever revision they were read in.
package com.cydevia.platform.persistence.spi.diff;

import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.diff.IDiffGenerator;
import com.cydevia.platform.persistence.diff.IFieldDiff;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.persistence.spi.ValueHelper;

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
            List<Object> added = without(second, first);
            List<Object> removed = without(first, second);
            return added.isEmpty() && removed.isEmpty() ? null : new FieldDiff(field, added, removed);
        }
        return Objects.equals(stored(firstValue), stored(secondValue)) ? null : new FieldDiff(field, firstValue, secondValue);
    }

    /** The items that are not among the others. */
    private static List<Object> without(Collection<?> items, Collection<?> others) {
        List<Object> storedOthers = new ArrayList<Object>();
        for (Object other : others) {
            storedOthers.add(stored(other));
        }
        List<Object> result = new ArrayList<Object>();
        for (Object item : items) {
            if (!storedOthers.contains(stored(item))) {
                result.add(item);
            }
        }
        return result;
    }

    /** A structure as the map of its stored values, an object as its id in any revision, another value as it is. */
    private static Object stored(Object value) {
        if (value instanceof IPObject && ((IPObject) value).getObjectId() != null) {
            return ((IPObject) value).getObjectId().removeRevision();
        }
        return value instanceof IStructure ? ValueHelper.unwrap(null, null, value) : value;
    }
}
