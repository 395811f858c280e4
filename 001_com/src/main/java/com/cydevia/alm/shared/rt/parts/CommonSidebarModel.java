/*
 * Marker interface, with no members, for sidebar models.
 */
package com.cydevia.alm.shared.rt.parts;

public interface CommonSidebarModel {

}
