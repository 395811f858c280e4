/*
 * Field predicate where true means the field is dropped from the layout.
 */
package com.cydevia.alm.portal.web.shared.layouts;

public interface ILayoutFilter {
    boolean isFilteredOut(String fieldId);
}
