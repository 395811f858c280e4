/*
 * Marker interface for portlet data; it declares no methods.
 */
package com.cydevia.portal.shared.portlet;

public interface IPortletData {
}
