package com.cydevia.reina.web.js.util;

/**
 * Interface for a Javascript function.
 * 
 * <p>
 * A function is implemented via a JSNI method. This interface serves mainly for
 * explicitly indicating that we work with JSNI function.
 * </p>
 * 
 */
public interface IFunction {
}
