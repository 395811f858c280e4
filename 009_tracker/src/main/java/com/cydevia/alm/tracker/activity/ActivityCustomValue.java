package com.cydevia.alm.tracker.activity;

import com.cydevia.core.util.collection.CollectionsUtil;

import java.util.Collections;
import java.util.List;

/**
 * Represents custom value of an activity.
 * 
 */
public final class ActivityCustomValue {
    /**
     * Constructor that creates custom value with only one value
     */
    public ActivityCustomValue(String value) {
        this(value != null ? Collections.singletonList(value) : Collections.EMPTY_LIST);
    }

    /**
     * Constructor. Multi value by default.
     * 
     * @param values Values of the field
     */
    public ActivityCustomValue(List<String> values) {
        // The list is wrapped read-only but not copied; null becomes an empty list.
        this.values = values != null ? Collections.unmodifiableList(values) : Collections.EMPTY_LIST;
    }

    public List<String> getValues() {
        return values;
    }

    /**
     * Single value 
     * 
     * @throws IllegalArgumentException if there is more than one value 
     */
    public String getValue() {
        if (values.size() > 1) {
            throw new IllegalArgumentException("There is more than one value.");
        }
        return (String) CollectionsUtil.getFirst(values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj instanceof ActivityCustomValue
                && ((ActivityCustomValue) obj).values.equals(values)) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public String toString() {
        return new StringBuilder("ActivityCustomValue [values=").append(values).append("]").toString();
    }

    private final List<String> values;
}
