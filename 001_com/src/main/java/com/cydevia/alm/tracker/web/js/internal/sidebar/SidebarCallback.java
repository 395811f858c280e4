/*
 * Callback a sidebar panel uses to report opening, closing or filtering.
 */
package com.cydevia.alm.tracker.web.js.internal.sidebar;

public interface SidebarCallback {

    boolean closed();

    void opened();

    void filtered(String query);

}
