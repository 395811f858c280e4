/*
 * Contract for a sidebar panel that combines decoration, navigation, UI proxy and change tracking
 * and takes a callback. The host tells it, by work item URI, when instances are selected, updated,
 * deleted, created, loaded, dropped or moved. AbstractSidebarPanel gives empty defaults for
 * created and loaded.
 */
package com.cydevia.alm.shared.tracker.sidebar;

import com.cydevia.alm.shared.HasUiProxy;
import com.cydevia.alm.shared.html.HtmlNode;
import com.cydevia.alm.shared.rt.CommonComponentWithChanges;
import com.cydevia.alm.shared.tracker.decorators.Decorator;
import com.cydevia.alm.tracker.web.js.internal.sidebar.SidebarCallback;
import com.cydevia.portal.js.navigation.INavigationAwareWidget;

import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SidebarPanel extends Decorator, INavigationAwareWidget, HasUiProxy, CommonComponentWithChanges {
    
    void setCallback(@Nullable SidebarCallback callback);
    
    void instancesSelected(@NotNull Set<String> uris);
    
    void instancesUpdated(@NotNull Set<String> uris);
    
    void instancesDeleted(@NotNull Set<String> uris);
    
    void instancesCreated(@NotNull Set<String> uris);
    
    void instancesLoaded(@NotNull Set<String> uris);
    
    void instancesDropped(@NotNull List<String> uris, @Nullable HtmlNode parent);
    
    /**
     * Unlike the other instance events, this one returns a map; AbstractSidebarPanel's default
     * returns a new empty map.
     */
    @NotNull Map<String, Object> instancesMoved(@NotNull List<String> uris, @Nullable String id);
    
    boolean hasDecoration();
    
    void clearUnsavedChanges();
    
    /**
     * close takes no arguments and returns nothing.
     */
    void close();
    
    boolean loadAllLimitUsed();
}
