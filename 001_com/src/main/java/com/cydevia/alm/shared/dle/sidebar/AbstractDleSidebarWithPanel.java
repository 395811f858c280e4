/*
 * Sidebar base whose change tracking is handed to an AbstractSidebarPanel once one exists, falling
 * back to CommonComponentWithChanges.NONE while the panel is null.
 */
package com.cydevia.alm.shared.dle.sidebar;

import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.tracker.sidebar.AbstractSidebarPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract implementation of {@link DleSidebar}.
 */
public abstract class AbstractDleSidebarWithPanel implements DleSidebar {

    /**
     * Transient, so a deserialized sidebar has no panel and falls back to NONE until one is
     * assigned.
     */
    protected transient AbstractSidebarPanel panel;

    /**
     * {@inheritDoc}
     */
    @NotNull
    @Override
    public CommonComponentWithChanges getComponentWithChanges() {
        // Check if panel is initialized.
        return panel == null ? CommonComponentWithChanges.NONE : panel;
    }

}
