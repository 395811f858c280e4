package com.cydevia.reina.web.js.internal.core;

/**
 * Same sign contract as java.util.Comparator.
 */
public interface IJSComparator<T>
{
    /**
     * Compares its two objects for order. Returns a negative integer, zero, or
     * a positive integer as the first argument is less than, equal to, or
     * greater than the second.
     */
    int compare(T o1, T o2);
}
