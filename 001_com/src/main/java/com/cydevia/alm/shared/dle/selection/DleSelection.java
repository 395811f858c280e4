/*
 * Empty interface marked deprecated; it declares no methods.
 */
package com.cydevia.alm.shared.dle.selection;

@Deprecated
public interface DleSelection {}
