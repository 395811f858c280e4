/*
 * Dense SimpleList held in a single ArrayList, where null slots are stored as real entries. extend
 * pads the list with nulls up to the requested length. Lookup and removal by instance pass the
 * position hint to CollectionUtils.indexOfInstance. executeOnNotNull walks a snapshot, so the
 * callback may change the list while it runs.
 */
package com.cydevia.alm.shared.util.colections;

import com.cydevia.alm.shared.api.utils.collections.CollectionUtils;

import java.util.ArrayList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class SimpleSmallList<E extends Object> implements SimpleList<E> {

    private final ArrayList<E> list = new ArrayList<E>();

    @Override
    public int size() {
        return list.size();
    }

    @Override
    public boolean isEmpty() {
        return list.isEmpty();
    }

    @Override
    @Nullable
    public E get(int index) {
        return list.get(index);
    }

    @Override
    public void extend(int desiredSize) {
        // Does nothing when desiredSize is at or below the current size; this method never shrinks
        // the list.
        for(int i=list.size(); i<desiredSize; i++) {
            list.add(null);
        }
    }

    @Override
    public void add(@Nullable E element) {
        list.add(element);
    }

    @Override
    public void add(int index, @Nullable E element) {
        list.add(index, element);
    }

    @Override
    public void set(int index, @Nullable E element) {
        list.set(index, element);
    }

    @Override
    public boolean remove(@NotNull E element, int lastKnownIndex) {
        // Uses the same helper as indexOfInstance, so both methods agree on which position
        // matches, and only that one position is removed.
        int index = CollectionUtils.indexOfInstance(list, element, lastKnownIndex);
        if(index < 0) {
            return false;
        } else {
            list.remove(index);
            return true;
        }
    }

    @Override
    public int indexOfInstance(@NotNull E element, int lastKnownIndex) {
        return CollectionUtils.indexOfInstance(list, element, lastKnownIndex);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void executeOnNotNull(@NotNull ElementOperation<E> operation) {
        if(list.isEmpty()) {
            return;
        }

        if(list.size() != 1) {
            // Iterating over an array copy lets the operation add or remove elements without
            // causing ConcurrentModificationException; the single-element branch skips the copy.
            for(Object element : list.toArray()) {
                if(element == null) {
                    continue;
                }
                operation.execute((E) element);
            }
        } else {
            E element = list.get(0);
            if(element == null) {
                return;
            }
            operation.execute(element);
        }
    }

}
