/*
 * Scope selector whose results are Enumeration values; it adds no methods of its own.
 */
package com.cydevia.alm.shared.api.model;

import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.model.eo.Enumeration;

public interface TypesAccessor extends ScopeSelector<Enumeration> {
}
