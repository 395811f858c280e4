package com.cydevia.reina.web.js.util;

/**
 * Visitor interface for visiting each element in an associative array.
 * 
 * 
 * @param <T>
 */
public interface IArrayVisitor<T> {
    /**
     * 
     * @param key
     *            the key of the current element
     * @param value
     *            the value of the current element
     * @return {@code true} to continue visiting elements or {@code false} to
     *         stop the visiting process
     */
    boolean visit(String key, T value);
}
