/*
 * Base for a field collection made of a fixed array of accessors plus an optional set of custom
 * field ids. The views toArray, addAllTo, toArrayList and iterator are all built on toArray. It
 * fills the standard fields first by calling each accessor with this object, then the custom
 * fields through get(id) in the set's iteration order. Subclasses supply get and may override
 * customFieldIds.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldAccessor;
import com.cydevia.alm.shared.api.model.fields.Fields;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractFields implements Fields {

    @NotNull
    private final FieldAccessor[] accessors;

    protected AbstractFields(@NotNull FieldAccessor[] accessors) {
        this.accessors = accessors;
    }

    /**
     * The default is a new empty set, so size equals the number of accessors. size and toArray
     * each call this separately, so an override must return the same ids every time, or the length
     * check and the filling can disagree.
     */
    @NotNull
    protected StrictHashSet<String> customFieldIds() {
        return new StrictHashSet<String>();
    }

    /**
     * Fixed to false, even when there are no accessors and no custom ids.
     */
    @Override
    final public boolean isEmpty() {
        return false;
    }

    @Override
    final public int size() {
        return accessors.length + customFieldIds().size();
    }

    @NotNull
    @Override
    final public Field[] toArray(@NotNull Field[] a) {
        // Only an array of exactly size() is accepted. For example, with 2 accessors and 1 custom
        // id, only length 3 passes.
        if (a.length != size()) {
            throw new IllegalArgumentException("Array has different size: " + a.length + " needed size: " + this.size());
        }
        for (int i = 0; i < accessors.length; i++) {
            a[i] = accessors[i].get(this);
        }
        // Custom fields fill the slots right after the accessor slots.
        int i = accessors.length;
        for (String id : customFieldIds()) {
            a[i++] = get(id);
        }
        return a;
    }

    @Override
    final public void addAllTo(@NotNull Collection<? super Field> collection) {
        for (Field field : toArray(new Field[this.size()])) {
            collection.add(field);
        }
    }

    @NotNull
    @Override
    final public ArrayList<Field> toArrayList() {
        ArrayList<Field> list = new ArrayList<>(this.size());
        addAllTo(list);
        return list;
    }

    @Override
    final public Iterator<Field> iterator() {
        return new Iterator<Field>() {

            // The fields are captured once, when the iterator is created, so later changes to
            // custom ids are not seen during iteration.
            Field[] fields = AbstractFields.this.toArray(new Field[AbstractFields.this.size()]);

            int i = 0;

            @Override
            public boolean hasNext() {
                if (i < fields.length) {
                    return true;
                }
                return false;
            }

            @Override
            public Field next() {
                return fields[i++];
            }

            @Override
            public void remove() {
                throw new UnsupportedOperationException();
            }

        };
    }

}
