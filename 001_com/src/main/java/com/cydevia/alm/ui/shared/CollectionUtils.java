package com.cydevia.alm.ui.shared;

import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Small helpers for collections used by client and server code.
 */
public final class CollectionUtils {

    /**
     * Static helpers only; no instances.
     */
    private CollectionUtils() {
    }

    /**
     * Null counts as empty.
     */
    public static boolean isEmpty(@Nullable Collection<?> collection) {
        return collection == null || collection.isEmpty();
    }

    /**
     * Whether the collection holds at least one of the elements.
     */
    @SafeVarargs
    public static <E> boolean containsOneOf(@Nullable Collection<E> collection, @NotNull E... elements) {
        // A null collection or no elements gives false.
        if (collection != null) {
            for (E element : elements) {
                if (collection.contains(element)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * All elements of the given sets in one set; null sets are skipped.
     */
    @SafeVarargs
    @NotNull
    public static <E> StrictHashSet<E> concatIgnoreNulls(@Nullable StrictHashSet<E>... sets) {
        // Always a new set, even when only one set is given.
        StrictHashSet<E> result = new StrictHashSet<E>();
        if (sets != null) {
            for (StrictHashSet<E> set : sets) {
                if (set != null) {
                    result.addAll(set);
                }
            }
        }
        return result;
    }

    /**
     * The elements reordered from the middle outwards: the middle one first, then alternately the
     * next one after and before it. For [a, b, c, d, e] that is [c, d, b, e, a].
     */
    @NotNull
    public static <E> StrictList<E> sortFromMiddle(@NotNull StrictList<E> list) {
        StrictList<E> result = new StrictListImpl<E>();
        int size = list.size();
        if (size == 0) {
            return result;
        }
        // For an even size the middle is the upper of the two centre elements, so [a, b, c, d]
        // gives [c, d, b, a].
        int middle = size / 2;
        result.add(list.get(middle));
        // Runs until every element is placed; once one side runs out, only the other side adds.
        for (int distance = 1; result.size() < size; distance++) {
            if (middle + distance < size) {
                result.add(list.get(middle + distance));
            }
            if (middle - distance >= 0) {
                result.add(list.get(middle - distance));
            }
        }
        return result;
    }
}
