/*
 * Sidebar context for documents, adding an external URI lookup selected by a flag.
 */
package com.cydevia.alm.shared.tracker.sidebar;

import java.util.Set;

public interface DocumentSidebarPanelContext extends SidebarPanelContext {
    
    Set<String> getExternalUris(boolean onlyQuere);
    
}
