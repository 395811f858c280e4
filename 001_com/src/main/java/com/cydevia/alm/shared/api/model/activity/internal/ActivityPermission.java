/*
 * Two permission flags an activity reports, reached through InternalActivity.can.
 */
package com.cydevia.alm.shared.api.model.activity.internal;

public interface ActivityPermission {

    boolean comment();

    boolean currentUserAddComment();
}
