/*
 * Contract for a list addressed by index that accepts null slots, grows through extend, finds and
 * removes elements by instance starting from a position hint, and applies an ElementOperation to
 * each non-null element.
 */
package com.cydevia.alm.shared.util.colections;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SimpleList<E extends Object> {

    int size();

    boolean isEmpty();

    @Nullable
    E get(int index);

    void extend(int desiredSize);

    void add(@Nullable E element);

    void add(int index, @Nullable E element);

    void set(int index, @Nullable E element);

    /**
     * @return true when element removed, false otherwise
     */
    boolean remove(@NotNull E element, int lastKnownIndex);

    int indexOfInstance(@NotNull E element, int lastKnownIndex);

    void executeOnNotNull(@NotNull ElementOperation<E> operation);

}
