/*
 * Declares a user ID, a permission string, and removed and project-role flags.
 */
package com.cydevia.portal.shared;

public interface IAccessRightsHolder {

    String getUserId();

    String getPerms();

    boolean isRemoved();

    boolean isProjectRole();
}
