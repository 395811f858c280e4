/*
 * Declares an empty marker interface for sidebar listeners, with no methods.
 */
package com.cydevia.alm.shared.tracker.sidebar;

public interface SidebarListener {
    
}
