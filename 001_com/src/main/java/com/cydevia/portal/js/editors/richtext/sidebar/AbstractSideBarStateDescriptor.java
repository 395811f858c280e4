/*
 * Abstract base for a sidebar's saved state: it holds whether the sidebar is visible and requires
 * subclasses to name the panel.
 */
package com.cydevia.portal.js.editors.richtext.sidebar;

public abstract class AbstractSideBarStateDescriptor {
    protected boolean state_sidebarVisible;
    
    public AbstractSideBarStateDescriptor(boolean sidebarVisible) {
        state_sidebarVisible = sidebarVisible;
    }
    
    public abstract String getPanelID();
    
    public boolean isSidebarVisible() {
        return state_sidebarVisible;
    }
    
}
