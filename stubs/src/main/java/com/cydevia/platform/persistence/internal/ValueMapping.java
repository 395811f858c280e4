// Stand-in for the host's stored value pair of an enumeration mapping.
package com.cydevia.platform.persistence.internal;

import com.cydevia.subterra.base.data.model.IValueMapping;

public class ValueMapping implements IValueMapping {

    private final String from;
    private final String to;

    public ValueMapping(String from, String to) {
        this.from = from;
        this.to = to;
    }

    @Override
    public String getFrom() {
        return from;
    }

    @Override
    public String getTo() {
        return to;
    }

    @Override
    public String toString() {
        return from + "->" + to;
    }
}
