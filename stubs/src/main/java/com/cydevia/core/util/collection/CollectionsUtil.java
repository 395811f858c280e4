// Stand-in for the host's collection helpers.
package com.cydevia.core.util.collection;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.ArrayList;
import java.util.List;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.HashSet;

public final class CollectionsUtil {

    /** A map that callers may write to and that is dropped afterwards (a fresh one each class load). */
    public static final Map WRITABLE_EMPTY_MAP = new HashMap();

    private CollectionsUtil() {
    }

    /** "a, b, c". */
    public static String toString(Collection c) {
        StringBuilder sb = new StringBuilder();
        for (Object o : c) {
            if (sb.length() > 0) {
                sb.append(", ");
            }
            sb.append(o);
        }
        return sb.toString();
    }

    /** The list cut into consecutive sublists of at most size elements (e.g. 120 by 50: 50, 50, 20). */
    public static <T> List<List<T>> splitList(List<T> list, int size) {
        List<List<T>> result = new ArrayList<>();
        for (int i = 0; i < list.size(); i += size) {
            result.add(new ArrayList<>(list.subList(i, Math.min(list.size(), i + size))));
        }
        return result;
    }

    /** The first element the collection iterates, or null for an empty one. */
    public static <T> T getFirst(Collection<T> c) {
        java.util.Iterator<T> it = c.iterator();
        return it.hasNext() ? it.next() : null;
    }

    /** An unmodifiable set of the items, in their order. */
    @SafeVarargs
    public static <T> Set<T> unmodifiableSet(T... items) {
        return Collections.unmodifiableSet(new LinkedHashSet<>(Arrays.asList(items)));
    }

    /** A set that callers may write to and that is dropped afterwards (a fresh one each class load). */
    public static final Set WRITABLE_EMPTY_SET = new HashSet();

    /** The items of a comma-separated text ("a, b, c"), trimmed, empty ones left out; null gives an empty list. */
    public static List<String> fromString(String text) {
        List<String> result = new ArrayList<>();
        if (text != null) {
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    result.add(item.trim());
                }
            }
        }
        return result;
    }

    /** The last element, or null for an empty or null list. */
    public static <T> T getLast(List<T> list) {
        return list == null || list.isEmpty() ? null : list.get(list.size() - 1);
    }

    /** The items as text, separated by the separator. */
    public static String toString(Collection c, String separator) {
        StringBuilder sb = new StringBuilder();
        for (Object o : c) {
            if (sb.length() > 0) {
                sb.append(separator);
            }
            sb.append(o);
        }
        return sb.toString();
    }

    /** Turns one value into another. */
    public interface Function<F, T> {
        T apply(F from);
    }

    /** The values the function makes of the items, in their order. */
    public static <F, T> List<T> map(Iterable<? extends F> items, Function<? super F, ? extends T> function) {
        List<T> result = new java.util.ArrayList<T>();
        for (F item : items) {
            result.add(function.apply(item));
        }
        return result;
    }

    /** The keys of the map in their natural order. */
    public static <K extends Comparable<? super K>> List<K> sortedKeys(Map<K, ?> map) {
        List<K> keys = new java.util.ArrayList<K>(map.keySet());
        java.util.Collections.sort(keys);
        return keys;
    }

    /** True for null and for an empty collection. */
    public static boolean isEmptyOrNull(Collection<?> c) {
        return c == null || c.isEmpty();
    }
}
