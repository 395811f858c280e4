// Stand-in for the host's mapping between the options of two enumerations (id, name, from- and to-enumeration ids, value pairs).
package com.cydevia.platform.persistence.internal;

import com.cydevia.platform.persistence.IEnumOption;
import com.cydevia.platform.persistence.spi.EnumOption;
import com.cydevia.subterra.base.data.model.IRelationMapping;
import com.cydevia.subterra.base.data.model.IType;
import com.cydevia.subterra.base.data.model.TypeFactory;
import com.cydevia.subterra.base.location.ILocation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EnumerationMapping implements IRelationMapping {

    private final String id;
    private String name;
    private String from;
    private String to;
    private ILocation location;
    private final List<ValueMapping> items = new ArrayList<ValueMapping>();

    /** from and to are enumeration ids; an empty id is not set yet. */
    public EnumerationMapping(String id, String name, String from, String to) {
        this.id = id;
        this.name = name;
        this.from = from;
        this.to = to;
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFromEnumerationId() {
        return from;
    }

    public String getToEnumerationId() {
        return to;
    }

    public void setFrom(String fromEnumId) {
        this.from = fromEnumId;
    }

    public void setTo(String toEnumId) {
        this.to = toEnumId;
    }

    @Override
    public IType getFrom() {
        return isEmpty(from) ? null : TypeFactory.getInstance().getEnumType(from);
    }

    @Override
    public IType getTo() {
        return isEmpty(to) ? null : TypeFactory.getInstance().getEnumType(to);
    }

    @Override
    public ILocation getLocation() {
        return location;
    }

    void setLocation(ILocation location) {
        this.location = location;
    }

    @Override
    public List<ValueMapping> getValueMappings() {
        return Collections.unmodifiableList(items);
    }

    /** The options of the to-enumeration that the from-option with the id maps to (for null: every mapped option). */
    @Override
    public List<IEnumOption> getFilteredValues(String filter) {
        List<IEnumOption> result = new ArrayList<IEnumOption>();
        for (ValueMapping item : items) {
            if (filter == null || filter.equals(item.getFrom())) {
                result.add(new EnumOption(to, item.getTo()));
            }
        }
        return result;
    }

    public void addItem(ValueMapping item) {
        items.add(item);
    }

    public void clearItems() {
        items.clear();
    }

    /** A mapping is valid with an id and both enumeration ids, and every pair naming both values. */
    public boolean isValid() {
        if (isEmpty(id) || isEmpty(from) || isEmpty(to)) {
            return false;
        }
        for (ValueMapping item : items) {
            if (isEmpty(item.getFrom()) || isEmpty(item.getTo())) {
                return false;
            }
        }
        return true;
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    @Override
    public String toString() {
        return "EnumerationMapping[id=" + id + ", name=" + name + ", from=" + from + ", to=" + to + ", items=" + items + "]";
    }
}
