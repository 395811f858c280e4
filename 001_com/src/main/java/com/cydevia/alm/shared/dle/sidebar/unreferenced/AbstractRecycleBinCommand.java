/*
 * Base for commands that act on the recycle-bin sidebar: each subclass keeps the sidebar passed at
 * construction, reads the sidebar's model through getRecycleBinSidebarModel and can bring the
 * sidebar up with showSidebar.
 */
package com.cydevia.alm.shared.dle.sidebar.unreferenced;

import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractRecycleBinCommand
{
    protected final DleRecycleBinSidebar dleRecycleBinSidebar;

    public AbstractRecycleBinCommand(@NotNull DleRecycleBinSidebar sidebar)
    {
        dleRecycleBinSidebar = sidebar;
    }

    @NotNull
    protected DleRecycleBinModel getRecycleBinSidebarModel()
    {
        return ObjectUtils.notNull(dleRecycleBinSidebar.getModel());
    }

    protected void showSidebar()
    {
        dleRecycleBinSidebar.showSidebar();
    }

}
