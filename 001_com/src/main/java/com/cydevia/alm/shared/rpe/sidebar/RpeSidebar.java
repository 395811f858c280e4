/*
 * Contract for each sidebar that RpeSidebarModel manages, used for its menu entry, showing it,
 * shown state and selection updates; serializable through GWT RPC and Java serialization.
 */
package com.cydevia.alm.shared.rpe.sidebar;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rpe.RpeEventContext;
import com.cydevia.alm.shared.widget.button.SharedMenuItem;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;

public interface RpeSidebar extends IsSerializable, Serializable {
    /**
     * The model uses this id as its map key and stores it as the remembered tab.
     */
    @NotNull
    String getId();
    
    @NotNull
    SharedMenuItem createMenuItem(@NotNull UiContext context);

    void show(@NotNull UiContext context);
    
    boolean isShown();
    
    void updateForChangedSelection(@NotNull RpeEventContext eventContext);
}
