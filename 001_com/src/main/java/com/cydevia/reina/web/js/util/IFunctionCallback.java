package com.cydevia.reina.web.js.util;

/**
 * Interface for a JSNI callback function.
 * 
 * <p>
 * This one must return a value.
 * </p>
 * 
 */
public interface IFunctionCallback {
    /**
     * Receives the script call's arguments as an array; the result goes back to the caller.
     */
    public Object callback(Object[] args);
}
