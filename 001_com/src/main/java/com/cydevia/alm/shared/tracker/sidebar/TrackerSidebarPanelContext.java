package com.cydevia.alm.shared.tracker.sidebar;

import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.tracker.decorators.DecoratorReference;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.alm.tracker.web.js.internal.forms.SecureActionsDelegate;
import com.cydevia.portal.shared.navigation.IScope;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sidebar context for tracker tables and trees, exposing table operations that sidebar panels can
 * trigger.
 */
public interface TrackerSidebarPanelContext extends SidebarPanelContext {

    boolean isTree();

    boolean isDocumentTree();

    @Nullable
    IScope getScope();

    /**
     * The secure runnable is handed over together with both the work items and the selected
     * references.
     */
    void handleSecureActions(@NotNull List<JSWorkItem> workItemImpls, @NotNull StrictList<WorkItemReference> selectedWorkItems, @NotNull SecureActionsDelegate.SecureRunnable secureRunnable);

    /**
     * @return URIs of the root work items
     */
    @NotNull
    List<String> getRootUris();

    /**
     * Triggers loading of all table items.
     */
    void triggerTableLoadAll();

    /**
     * Start drag
     * @param decoratorReference ref to dragged decorator
     * @return <b>true</b> if drag has been started, <b>false</b> otherwise
     */
    boolean startDrag(@NotNull DecoratorReference decoratorReference);

    /**
     * Start drag without changing the table order
     * @param decoratorReference ref to dragged decorator
     * @return <b>true</b> if drag has been started, <b>false</b> otherwise
     */
    boolean startDragWithoutChangingTableOrder(@NotNull DecoratorReference decoratorReference);

    /**
     * Moves selected nodes to top.
     */
    void moveSelectedItemsTop();

    /**
     * Moves selected nodes up.
     */
    void moveSelectedItemsUp();

    /**
     * Moves selected nodes down.
     */
    void moveSelectedItemsDown();

    /**
     * Moves selected nodes to bottom.
     */
    void moveSelectedItemsBottom();

    /**
     * Applies the data to the table items, optionally under the parent given by parentId.
     */
    void updateItemsData(@NotNull Map<String, Object> data, @Nullable String parentId);

    /**
     * Locations identify the selected work items. The target is given as one combined
     * parent-and-position string, which may be null.
     */
    void updateSelectedNodesPosition(@NotNull List<String> selectedWorkItemsLocations, @Nullable String parentAndPosition);

    void refreshTable();

    void updateTableParameters();
}
