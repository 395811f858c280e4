/*
 * Marker type with no methods; sections keep one as a transient reference.
 */
package com.cydevia.alm.portal.web.shared.layouts;

public interface ISharedLayouter {
}
