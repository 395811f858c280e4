/*
 * Builds the specification tree model from a project node hierarchy. The public entry point loads
 * the project's spaces once and then walks the hierarchy depth-first. Module nodes become leaves
 * that share that space list, and other nodes become SpecificationTreeNode items. Each recursive
 * call attaches the items it created to its parent item, so the entry point returns only the first
 * level and deeper items hang off their parents' module items.
 */
package com.cydevia.alm.shared.doors;

import com.cydevia.alm.shared.api.model.space.Space;
import com.cydevia.alm.shared.api.model.space.SpaceReference;
import com.cydevia.alm.shared.api.model.space.internal.InternalSpace;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.widget.item.SharedModelEntityItem;
import com.cydevia.synchronizer.proxy.doors.ProjectNode;

import java.util.ArrayList;
import java.util.Collection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SpecificationTreeConverter
{
    @NotNull
    public StrictList<SpecificationTreeItem> convert(@NotNull InternalReadOnlyTransaction transaction, @NotNull String projectId, @NotNull ProjectNode projectNode)
    {
        ImmutableStrictList<SharedModelEntityItem<SpaceReference>> spaces = getSpaces(projectId, transaction);
        // A null parent item means nothing is attached, and the result holds only the first level.
        return convert(projectNode, null, spaces);
    }
    
    @NotNull
    public StrictList<SpecificationTreeItem> convert(@NotNull ProjectNode parentProjectNode, @Nullable SpecificationTreeItem parentTreeItem, @NotNull ImmutableStrictList<SharedModelEntityItem<SpaceReference>> spaces)
    {
        StrictList<SpecificationTreeItem> treeItems = new StrictListImpl<SpecificationTreeItem>();
        for (ProjectNode node : parentProjectNode.getChildNodes())
        {
            SpecificationTreeItem item;
            if (node.isModule())
            {
                // All items are created with an initial select state of true.
                item = new SpecificationTreeLeaf(node.getId(), node.getName(), true, spaces);
            }
            else
            {
                item = new SpecificationTreeNode(node.getId(), node.getName(), true);
            }
            // The recursive call fills this item's module items before it is added, so the subtree
            // is complete when the caller receives it.
            convert(node, item, spaces);
            treeItems.add(item);
        }
        if (parentTreeItem != null)
        {
            parentTreeItem.getModuleItems().addAll(treeItems);
        }
        return treeItems;
    }
    
    @NotNull
    private ImmutableStrictList<SharedModelEntityItem<SpaceReference>> getSpaces(@NotNull String projectId, @NotNull InternalReadOnlyTransaction transaction)
    {
        Collection<SharedModelEntityItem<SpaceReference>> spaces = new ArrayList<SharedModelEntityItem<SpaceReference>>();
        // Only spaces returned by the project query for the given path are offered; the cast
        // relies on each returned space being an InternalSpace.
        for (Space space : transaction.spaces().getSpaces().project(projectId).path(""))
        {
            spaces.add(((InternalSpace) space).asSharedItem());
        }
        // Wrapped once and shared by every leaf built in this conversion.
        return new ImmutableStrictList<SharedModelEntityItem<SpaceReference>>(spaces);
    }
}
